/*
 * Drives Sqlite over a borrowed groovy.sql.Sql connection. The test creates a new database file,
 * inserts rows, counts them, checks that the table exists, drops it, and then returns the
 * connection.
 */
package org.vallafen.groovySupport

import groovy.sql.Sql
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

import static org.junit.Assert.assertEquals
import static org.junit.Assert.assertFalse
import static org.junit.Assert.assertNull
import static org.junit.Assert.assertTrue

class SqliteTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder()

    @Test
    void createQueryAndDrop() {
        Sqlite sqlite = new Sqlite()
        File dbFile = new File(folder.root, 'new.db')
        // The file need not exist beforehand, and the test expects it to be there after the
        // writes.
        Sql db = sqlite.borrowConnection(dbFile.path)
        try {
            db.execute('create table samples (name text, reads integer)')
            db.execute('insert into samples values (?, ?)', ['a', 10])
            db.execute('insert into samples values (?, ?)', ['b', 20])
            assertTrue(dbFile.exists())
            assertTrue(sqlite.tableExists(db, 'samples'))
            assertFalse(sqlite.tableExists(db, 'other'))
            assertEquals(2, sqlite.countRows(db, 'samples'))
            // The table argument can carry a where clause whose ? placeholders take values from
            // the list. Only b's 20 exceeds 15.
            assertEquals(1, sqlite.countRows(db, 'samples where reads > ?', [15]))
            // Counting a missing table gives null instead of a number.
            assertNull(sqlite.countRows(db, 'missing'))
            sqlite.dropTable(db, 'samples')
            assertFalse(sqlite.tableExists(db, 'samples'))
        } finally {
            // The connection is returned even if an assertion fails.
            sqlite.returnConnection(db)
        }
        // Returning a null connection is accepted and yields null.
        assertNull(sqlite.returnConnection(null))
    }
}
