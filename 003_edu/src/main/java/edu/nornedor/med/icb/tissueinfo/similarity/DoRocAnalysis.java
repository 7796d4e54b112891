/*
 * Turns the 1-based specificity ranks at which left-out items were found into ROC input and, when
 * ROCR is enabled, computes the area under the curve and writes a PDF plot through
 * CrossValidation. Callers construct it, call invoke (which returns this for chaining) and only
 * then read getAuc and getRocFilename.
 */
package edu.nornedor.med.icb.tissueinfo.similarity;

import edu.nornedor.med.icb.learning.CrossValidation;

import it.unimi.dsi.fastutil.ints.IntList;

import java.io.File;

/**
 * Calculate area under the ROC curve.
 */
class DoRocAnalysis {
    /**
     * TiSimilarity options.
     */
    private TiSimOptions options;

    /**
     * List of specificity ranks at which the left out items were retrieved.
     */
    private IntList specificityRanks;

    /**
     * Area under ROC curve.
     */
    private double auc;

    /**
     * Filename where ROCR-generated PDF should be written to.
     */
    private String rocFilename;

    /**
     * When false, invoke skips all ROC work and leaves auc at 0.0 and rocFilename empty.
     */
    private boolean useROCR;

    public DoRocAnalysis(final boolean useROCR, final String rocrPlotFilename,
                         final TiSimOptions options, final IntList specificityRanks) {
        this.useROCR = useROCR;
        // Holds the requested plot path until invoke replaces it with the canonical path, a
        // temp-file path or an empty string.
        this.rocFilename = rocrPlotFilename;
        this.options = options;
        this.specificityRanks = specificityRanks;
    }

    public double getAuc() {
        return auc;
    }

    public String getRocFilename() {
        return rocFilename;
    }

    public DoRocAnalysis invoke() {
        // do ROC analysis
        final int numGenes = options.numberOfGenesWithTranscripts;
        System.out.println("Number of transcripts considered for ROC analysis: "
                                   + numGenes);
        // Position r stands for rank r + 1, so the arrays cover ranks 1 through
        // numberOfGenesWithTranscripts; ranks above that never get label 1.
        final double[] decisionValues = new double[numGenes];
        final double[] labels = new double[numGenes];
        for (int rank = 0; rank < decisionValues.length; rank++) {
            // Better ranks get higher decision values: with numGenes = 5, position 0 gets 4 and
            // position 4 gets 0.
            decisionValues[rank] = numGenes - (rank + 1);
            // if rank is in specificity ranks, then label is 1, else 0
            labels[rank] = specificityRanks.contains(rank + 1) ? 1 : 0;
        }
        if (useROCR) {
            boolean aucOK = true;
            LeaveOneOutMode.LOG.info("Calculating area under curve with ROCR");
            try {
                auc = CrossValidation.areaUnderRocCurveLOO(decisionValues, labels);
            } catch (Exception e) {
                LeaveOneOutMode.LOG.error("Couldn't calculate AUC", e);
                // A failed AUC is reported as 0.0 and the plot is skipped below.
                aucOK = false;
                auc = 0.0;
            }
            LeaveOneOutMode.LOG.info("Area under curve (AUC) = " + auc);
            if (aucOK) {
                try {
                    File rocrPlotFile;
                    if (rocFilename != null) {
                        rocrPlotFile = new File(rocFilename);
                    } else {
                        LeaveOneOutMode.LOG.debug("ROCR plot file not set - generating temp file");
                        // With no plot name given, a uniquely named file is created in the working
                        // directory.
                        rocrPlotFile = File.createTempFile("roc", ".pdf", new File("."));
                    }
                    rocFilename = rocrPlotFile.getCanonicalPath();
                    LeaveOneOutMode.LOG.info("Generating ROCR plot to " + rocFilename);
                    // Removes the empty file createTempFile made, or any file already at that
                    // path, before the plot is written there.
                    rocrPlotFile.delete();
                    CrossValidation.plotRocCurveLOO(decisionValues, labels, rocFilename);
                } catch (Exception e) {
                    LeaveOneOutMode.LOG.error("Could not generate ROCR plot to " + rocFilename, e);
                }
            } else {
                LeaveOneOutMode.LOG.warn("Skipping ROCR plot since AUC calculation failed.");
            }
        } else {
            // no AUC calc, just do nothing
            rocFilename = "";
            auc = 0.0;
        }
        return this;
    }
}
