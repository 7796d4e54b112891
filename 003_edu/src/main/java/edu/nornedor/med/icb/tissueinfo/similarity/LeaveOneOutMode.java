package edu.nornedor.med.icb.tissueinfo.similarity;

import com.martiansoftware.jsap.FlaggedOption;
import com.martiansoftware.jsap.JSAP;
import com.martiansoftware.jsap.JSAPException;
import com.martiansoftware.jsap.Switch;

import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * What the leave-out modes share: their log, the ROC options and the number of genes ranked.
 */
public final class LeaveOneOutMode {
    /** The log of the ROC analyses. */
    public static final Log LOG = LogFactory.getLog(LeaveOneOutMode.class);

    private LeaveOneOutMode() {
    }

    /**
     * Sets options.numberOfGenesWithTranscripts to the number of genes with at least one
     * transcript that is screened (in the genome filter, if any) and found in some tissue.
     */
    static void determineEffectiveNumberOfGenes(final GeneTranscriptRelationships gtr, final TiSimOptions options)
            throws IOException {
        options.engine.cacheTranscriptCounts();
        int genes = 0;
        for (int gene = 0; gene < gtr.getNumberOfGenes(); gene++) {
            for (final int transcript : gtr.getTranscriptSet(gene)) {
                if ((options.engine.getGenomeFilter() == null || options.engine.getGenomeFilter().contains(transcript))
                        && TiSimilarity.calculateNonZeroTissueCount(options.engine.getTissueCount(transcript)) > 0) {
                    genes++;
                    break;
                }
            }
        }
        options.numberOfGenesWithTranscripts = genes;
    }

    /** Registers --use-rocr and --rocr-plotfile. */
    static void defineRocOptions(final JSAP jsap) throws JSAPException {
        jsap.registerParameter(new Switch("use-rocr").setLongFlag("use-rocr")
                .setHelp("Calculate the area under the ROC curve with R's ROCR package (Rscript)."));
        jsap.registerParameter(new FlaggedOption("rocr-plotfile").setStringParser(JSAP.STRING_PARSER)
                .setDefault("roc").setLongFlag("rocr-plotfile")
                .setHelp("Prefix of the PDF files the ROC curves are plotted to."));
    }
}
