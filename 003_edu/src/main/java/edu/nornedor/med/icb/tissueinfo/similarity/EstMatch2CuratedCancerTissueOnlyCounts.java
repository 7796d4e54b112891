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
 * Produces for each cancer TissueCondition a score indicating how many EST matches
 * were found in the respective tissue.
 */
public class EstMatch2CuratedCancerTissueOnlyCounts implements EstMatch2Counts {
    /**
     * Holds one cancer count per tissue, in the order of tissue2TissueConditionPairName.
     */
    private int[] tissueCounts;

    public EstMatch2CuratedCancerTissueOnlyCounts() {
        super();
    }

    /**
     * Get a list of tissue names, adding /cancer to the tissue names.
     * @param engine TissueInfo engine
     * @param tissues tissue names
     * @return list of malignancy codes
     */
    public ObjectList<String> tissue2TissueConditionPairName(
                final TissueInfo engine, final ObjectSet<String> tissues) {
        final ObjectList<String> list = new ObjectArrayList<String>();
        tissueCounts = new int[tissues.size()];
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
            final int countCancer = tissueSummary.numCancerInTissue(tissue, true);
            // The lookup uses the "/cancer" name, because only those names were listed; an unknown
            // name gives -1 and is skipped.
            final int tissueIndex = countWriter.getTissueIndex(tissue + "/cancer");
            if (tissueIndex != -1) {
                tissueCounts[tissueIndex] = countCancer;
            }
        }
        countWriter.writeTissueCounts(queryAccessionCode, tissueCounts);
    }
}
