package edu.nornedor.med.icb.tissueinfo.similarity;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

/**
 * Starts a program's main in its own JVM, in a given working directory, as a user would, and
 * writes its input files.
 */
public final class MainRunner {
    private MainRunner() {
    }

    /** Runs the class with the settings (-D...) and arguments; returns stdout and stderr together. */
    public static String run(final File dir, final String[] settings, final Class<?> main, final String... args)
            throws IOException, InterruptedException {
        final List<String> command = new ArrayList<String>();
        command.add(new File(System.getProperty("java.home"), "bin/java").getPath());
        command.addAll(Arrays.asList(settings));
        command.add("-cp");
        command.add(System.getProperty("java.class.path"));
        command.add(main.getName());
        command.addAll(Arrays.asList(args));
        final Process process = new ProcessBuilder(command).directory(dir).redirectErrorStream(true).start();
        final String output = IOUtils.toString(process.getInputStream(), StandardCharsets.UTF_8.name());
        process.waitFor();
        return output;
    }

    /** Writes a UTF-8 input file below the directory. */
    public static void write(final File dir, final String name, final String content) throws IOException {
        FileUtils.writeStringToFile(new File(dir, name), content, StandardCharsets.UTF_8.name());
    }
}
