package edu.nornedor.med.icb.learning;

import edu.priridor.crover.cli.CLI;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * ROC analysis of leave-one-out or cross-validation results with R's ROCR package, run through
 * Rscript (the setting rscript.executable.path names it; "Rscript" on the PATH by default).
 */
public final class CrossValidation {
    private CrossValidation() {
    }

    /**
     * The area under the ROC curve of decision values against labels (1 positive, 0 negative).
     *
     * @throws IOException if R cannot be run or ROCR fails, e.g. when only one class is present
     */
    public static double areaUnderRocCurveLOO(final double[] decisionValues, final double[] labels)
            throws IOException, InterruptedException {
        final String output = runRocr(decisionValues, labels,
                "cat(performance(pred, 'auc')@y.values[[1]], '\\n')");
        return Double.parseDouble(output.trim());
    }

    /**
     * Plots the ROC curve of decision values against labels to a PDF file.
     */
    public static void plotRocCurveLOO(final double[] decisionValues, final double[] labels, final String filename)
            throws IOException, InterruptedException {
        runRocr(decisionValues, labels, "pdf(args[2]); plot(performance(pred, 'tpr', 'fpr')); invisible(dev.off())",
                filename);
    }

    private static String runRocr(final double[] decisionValues, final double[] labels, final String command,
                                  final String... extraArgs) throws IOException, InterruptedException {
        final File data = File.createTempFile("rocr", ".tsv");
        try {
            try (PrintWriter writer = new PrintWriter(data, StandardCharsets.UTF_8.name())) {
                for (int i = 0; i < decisionValues.length; i++) {
                    writer.println(decisionValues[i] + "\t" + labels[i]);
                }
            }
            final String script = "suppressPackageStartupMessages(library(ROCR)); args <- commandArgs(TRUE); "
                    + "d <- read.table(args[1]); pred <- prediction(d$V1, d$V2); " + command;
            final String[] cmd = new String[4 + extraArgs.length];
            cmd[0] = CLI.getProperty("rscript.executable.path", "Rscript");
            cmd[1] = "-e";
            cmd[2] = script;
            cmd[3] = data.getPath();
            System.arraycopy(extraArgs, 0, cmd, 4, extraArgs.length);
            final Process process = new ProcessBuilder(cmd).redirectErrorStream(true).start();
            final String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            if (process.waitFor() != 0) {
                throw new IOException("ROCR failed: " + output);
            }
            return output;
        } finally {
            Files.deleteIfExists(data.toPath());
        }
    }
}
