package org.vallafen.groovySupport

import org.apache.commons.exec.CommandLine
import org.apache.commons.exec.DefaultExecutor
import org.apache.commons.exec.ExecuteException
import org.apache.commons.exec.PumpStreamHandler
import edu.nornedor.med.icb.util.ICBStringUtils

/**
 * Utility class for executing commands, copying and removing remote files, and writing messages to a queue.
 * Queue messages are written by running the command given as queueWriterPrefix, once setupQueue has been called.
 */
class ExecAndRemote {

    boolean queueSetup
    boolean testMode
    String queueWriterPrefix
    String queueJobStartStatusCode
    boolean skipQueueWriting
    void setupQueue(String queueWriterPrefix,String queueJobStartStatusCode) {
        queueSetup=true
        this.queueWriterPrefix=queueWriterPrefix
        this.queueJobStartStatusCode=queueJobStartStatusCode
    }

    private void queueMessage(String tag, String message) {
        println "Queueing message: "+message
        if (queueSetup && !skipQueueWriting) {

            CommandLine cl = CommandLine.parse(queueWriterPrefix)
            cl.addArgument("--tag", false)
            cl.addArgument(String.valueOf(tag), false)
            cl.addArgument("--status", false)
            cl.addArgument(String.valueOf(queueJobStartStatusCode), false)
            cl.addArgument("--description", false)
            cl.addArgument(String.valueOf(message), false)
            cl.addArgument("--index", false)
            cl.addArgument("0", false)
            cl.addArgument("--job-type", false)
            cl.addArgument("job-part", false)
            exec(cl)
        }
    }

    /**
     * Scp a single file. The remote host's key must already be in known_hosts: an unknown or changed
     * key makes scp fail instead of trusting the host.
     * @param src
     * @param dest
     * @return the exit status of scp
     */
    int  scp(String src,String dest) {
        CommandLine cl = new CommandLine("scp")
        cl.addArgument("-o", false)
        cl.addArgument("StrictHostKeyChecking=yes", false)
        cl.addArgument(src, false)
        cl.addArgument(dest, false)
        return exec(cl)
    }

    /**
     * Remove a remote file via ssh.
     * @param sshPrefix prefix to access the host running the queue managed job
     * @param remoteFile the file to remove, e.g., /path/to/file.txt
     * @return the exit status of ssh
     */
    int remoteRemove(String sshPrefix,String remoteFile) {
        CommandLine cl = CommandLine.parse("ssh " + sshPrefix)
        cl.addArgument("rm", false)
        cl.addArgument(shellQuote(remoteFile), false)
        return exec(cl)
    }

    private static String shellQuote(String value) {
        return "'" + value.replace("'", "'\\''") + "'"
    }


    /**
     * Execute a bash command. This command should be used when bashisms are used (e.g., <() ), since Java
     * doesn't execvp the default shell.
     * @param execCommand the command as a gstring (required to support <() syntax)
     * @return the exit status of bash
     */
    int bashExec(Object execCommand) {
        String command = execCommand.toString()
        String execTag = ICBStringUtils.generateRandomString()
        println "EXEC[${execTag}] bash -c \"${command}\""
        // Set up ant builder
        def ant = new AntBuilder()
        ant.exec(  outputproperty: "stdout_$execTag",
                errorproperty: "stderr_$execTag",
                resultproperty:"execRetval_$execTag",
                failonerror: 'false',
                executable: 'bash') {
            arg(value: "-c")
            arg(value: command)
        }

        String stdout = ant.project.properties["stdout_$execTag"]
        String stderr = ant.project.properties["stderr_$execTag"]
        Integer execRetval = ant.project.properties["execRetval_$execTag"] as Integer
        println "stdout=${stdout}"
        println "stderr=${stderr}"
        if (execRetval == 0) {
            println "EXEC[${execTag}]: completed"
        } else {
            println "EXEC[${execTag}]: failed ${execRetval}"

        }
        return execRetval
    }

    /**
     * Exec a single command, allows quoted arguments with spaces.
     * @param execCommand the command line to execute, may be a gstring.
     */
    Object exec(Object execCommand) {
        String command = execCommand.toString()
        String execTag = ICBStringUtils.generateRandomString()
        Integer execRetval = -1

        println "EXEC[${execTag}] ${command}"
        def cmdLine = execCommand instanceof CommandLine ? execCommand : CommandLine.parse(command)

        def executor = new DefaultExecutor()

        try {
            execRetval = executor.execute(cmdLine)
        } catch (ExecuteException e) {
            execRetval = e.getExitValue()
        }


        if (execRetval == 0) {
            println "EXEC[${execTag}]: completed"
        } else {
            println "EXEC[${execTag}]: failed ${execRetval}"

        }
        return execRetval
    }


    /**
     * Exec a single command, allows quoted arguments with spaces
     * @return a list holding the exit status and the lines written to stdout
     */
    Object execReturnStdoutList(Object execCommand) {
        String command = execCommand.toString()


        String execTag = ICBStringUtils.generateRandomString()
        println "EXEC[${execTag}] ${command}"
        def cmdLine = CommandLine.parse(command)

        def executor = new DefaultExecutor()

        def output = new ByteArrayOutputStream()
        executor.streamHandler = new PumpStreamHandler(output,null)
        try {
            Integer exitValue = executor.execute(cmdLine)
            println "EXEC[${execTag}]: completed"
            return [exitValue,output.toString().split("[\n\r]") as List ]
        } catch (ExecuteException e) {
            println "EXEC[${execTag}]: failed ${e.toString()}"
            e.printStackTrace()
            return [e.getExitValue(),output.toString().split("[\n\r]") as List]
        }
    }

}
