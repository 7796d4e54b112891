/*
 * Opens SQLite databases through Groovy Sql and offers small helpers that take an open connection:
 * close it, test whether a table exists, drop a table and count rows. A caller borrows a
 * connection, passes it to the helpers, then hands it back with returnConnection. tableExists
 * builds on countRows by passing a where clause through the table-name argument.
 */
package org.vallafen.groovySupport

import groovy.sql.Sql
import java.sql.SQLException
import org.apache.commons.logging.Log
import org.apache.commons.logging.LogFactory

/**
 * Support for sqlite operations, such as open a connection to a given file.
 * Currently supported features:
 * <ul>
 *     <li>obtain a database connection.</li>
 *     <li>return a database connection.</li>
 *     <li>Test for existence of a table.</li>
 *     <li>Drop a table</li>
 *     <li>Count rows in a table.</li>
 * </ul>
 */
class Sqlite {
    private static final Log LOG = LogFactory.getLog(Sqlite.class)

    /**
     * Borrow a connection to a database.
     * @param dbPath path to the database file
     */
    Sql borrowConnection(String dbPath) throws SQLException {
        // The check only decides whether to log; opening a missing path still succeeds because the
        // SQLite driver creates the file.
        if (!new File(dbPath).exists()) {
            LOG.info("Opening Sqlite database ${dbPath} for the first time. It will be created.")
        }
        // The JDBC URL is the path prefixed with jdbc:sqlite:, and the driver class is loaded by
        // name.
        return Sql.newInstance("jdbc:sqlite:" + dbPath, "sa", "xx",
                "org.sqlite.JDBC")
    }

    /**
     * Return a connection. Supports null argument (no-op).
     * @param db the db connection, or null.
     */
    def returnConnection(Sql db) {
        (db != null) ? db.close() : null
    }

    /**
     * Check if a table exists in the database.
     * @param db connection
     * @param tableName name of the table
     * @return true if the table exists, false otherwise.
     */
    boolean tableExists(Sql db, String tableName) {
        try {
            // countRows returns null on failure, and null == 1 is false, so a failed query also
            // yields false.
            Integer numRows = countRows(db, "sqlite_master WHERE name=?", [tableName])
            return numRows == 1
        } catch (SQLException e) {
            return false
        }
    }

    /**
     * Drop a table if it exists.
     * @param db connection
     * @param tableName name of the table to drop
     * @return the result of executing the drop statement.
     */
    def dropTable(Sql db, String tableName) {
        // toString() inlines the table name into the statement instead of letting Groovy Sql bind
        // it as a parameter.
        db.execute("drop table if exists ${tableName}".toString())
    }

    /**
     * Count the numbers of rows in a table.
     * @param db connection
     * @param tableName name of the table, optionally followed by a where clause
     * @param whereParameters SQL parameters for the where clause, or null
     * @return number of rows in the table, or null when the query failed
     */
    Integer countRows(Sql db, String tableName, List<Object> whereParameters=null) {
        try {
            // tableName may carry a trailing where clause with ? placeholders, e.g. "sqlite_master
            // WHERE name=?".
            String sql = "select count(*) from " + tableName
            println("Executing ${sql} with parameters ${whereParameters}")
            def row = whereParameters == null ? db.firstRow(sql) : db.firstRow(sql,whereParameters)
            // count(*) always returns one row, and column 0 holds the count, e.g. 0 for an empty
            // table.
            return row[0]
        } catch (SQLException e) {
            LOG.error("Tried count rows for table, probably didn't exist.", e)
            return null
        }
    }

}
