/*
 * Runs real shell commands through ExecAndRemote and checks the exit statuses, the captured stdout
 * lines and the files left behind. It covers plain exec, bash-only syntax, scp, and a remote
 * delete whose effect is seen on local files.
 */
package org.vallafen.groovySupport

import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

import static org.junit.Assert.assertEquals
import static org.junit.Assert.assertFalse
import static org.junit.Assert.assertTrue

/**
 * The build puts stubs/ (with its ssh stand-in) first on PATH for these tests.
 */
class ExecAndRemoteTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder()

    ExecAndRemote runner = new ExecAndRemote()

    @Test
    void execReturnsStatusAndStdoutLines() {
        assertEquals(0, runner.exec('true'))
        // ls exits with 2 when it is asked to list a missing directory.
        assertEquals(2, runner.exec('ls /no-such-dir'))
        // execReturnStdoutList returns the status followed by the output lines. printf reuses its
        // format for each argument, so it prints two lines.
        assertEquals([0, ['one', 'two']], runner.execReturnStdoutList('printf %s\\n one two'))
        assertEquals(1, runner.execReturnStdoutList('false')[0])
    }

    @Test
    void bashExecRunsBashisms() {
        File out = folder.newFile('out.txt')
        // Process substitution works only under bash, so this passes only when the whole string
        // reaches bash.
        assertEquals(0, runner.bashExec("cat <(echo from-subst) > ${out}"))
        assertEquals('from-subst\n', out.text)
        assertEquals(4, runner.bashExec('exit 4'))
        // The double quotes inside the command survive, so "a b" stays one argument.
        assertEquals(0, runner.bashExec("printf %s \"a b\" > '${out}'"))
        assertEquals('a b', out.text)
    }

    @Test
    void scpAndRemoteRemove() {
        // The apostrophe and space in the name check that paths with them still reach scp and the
        // delete intact.
        File src = folder.newFile("it's here.txt")
        src.text = 'payload'
        File dest = new File(folder.root, 'copy.txt')
        assertEquals(0, runner.scp(src.path, dest.path))
        assertEquals('payload', dest.text)
        // Only the named source is removed, and the copy stays.
        assertEquals(0, runner.remoteRemove('user@somehost', src.path))
        assertFalse(src.exists())
        assertTrue(dest.exists())
    }
}
