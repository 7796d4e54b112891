package edu.nornedor.med.icb.tissueinfo.similarity;

import edu.priridor.crover.tools.tissue.TissueInfo;
import edu.priridor.crover.tools.tissue.TissueInfoNotAvailableException;
import edu.priridor.crover.tools.tissue.TissueSummary;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import it.unimi.dsi.fastutil.objects.ObjectList;
import it.unimi.dsi.fastutil.objects.ObjectSet;

import java.io.IOException;
import java.util.Arrays;

/**
 * Produces for each TissueCondition a score indicating how many EST matches
 * were found in the tissue and cancer respectively.
 */
public class EstMatch2CuratedCancerTissueCounts implements EstMatch2Counts {
    /**
     * Laid out as the non-cancer count for each tissue, followed by the cancer count for each
     * tissue, in the order of tissue2TissueConditionPairName.
     */
    private int[] tissueCounts;
    private int totalNumTissues;

    public EstMatch2CuratedCancerTissueCounts() {
        super();
    }

    /**
     * Get a list of tissue names, followed by the tissue names with /cancer added.
     * @param engine TissueInfo engine
     * @param tissues tissue names
     * @return list of malignancy codes
     */
    public ObjectList<String> tissue2TissueConditionPairName(
                final TissueInfo engine, final ObjectSet<String> tissues) {
        final ObjectList<String> list = new ObjectArrayList<String>();
        totalNumTissues = tissues.size();
        tissueCounts = new int[totalNumTissues * 2];
        for (final String tissue : tissues) {
            list.add(tissue);
        }
        for (final String tissue : tissues) {
            list.add(tissue + "/cancer");
        }
        return list;
    }

    /**
     * Convert EST lists to arrays of EST counts per malignancy.
     * @param queryAccessionCode query of accession code
     * @param engine TissueInfo engine
     * @param countWriter writer for storing counts per TissueCondition
     * @param estAccessionCodes full set of accession codes to use for comparison
     * @throws TissueInfoNotAvailableException error
     * @throws IOException error
     */
    public void convert(
                final String queryAccessionCode,
                final TissueInfo engine,
                final TissueESTCountsWriter countWriter,
                final String[] estAccessionCodes) throws TissueInfoNotAvailableException, IOException {
        // The array is reused for every query, so counts from the previous query are cleared
        // first.
        Arrays.fill(tissueCounts, 0);
        final TissueSummary tissueSummary = new TissueSummary(estAccessionCodes, engine);
        final String[] tissuesForQuerySequence = tissueSummary.expressedIn();
        for (final String tissue : tissuesForQuerySequence) {
            final int count = tissueSummary.numExpressedIn(tissue);
            final int countCancer = tissueSummary.numCancerInTissue(tissue, true);
            final int countNotCancer = tissueSummary.numCancerInTissue(tissue, false);
            // This check only runs with assertions enabled.
            assert count == countNotCancer + countCancer : "all counts(=" + count + ") and cancer("
                    + countCancer + ")/not cancer(=" + countNotCancer + ") must match";

            // Tissues the writer does not know return -1 and are skipped, leaving zeros in both
            // halves.
            final int tissueIndex = countWriter.getTissueIndex(tissue);
            if (tissueIndex != -1) {
                tissueCounts[tissueIndex] = countNotCancer;
                // The cancer count sits one half-length further on. With 3 tissues, a tissue at
                // index 1 stores its non-cancer count at 1 and its cancer count at 4.
                tissueCounts[tissueIndex + totalNumTissues] = countCancer;
            }
        }
        countWriter.writeTissueCounts(queryAccessionCode, tissueCounts);
    }
}
