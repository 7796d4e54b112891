package edu.nornedor.med.icb.tissueinfo.similarity;

import edu.priridor.crover.tools.tissue.TissueInfo;
import edu.priridor.crover.tools.tissue.TissueInfoNotAvailableException;

import it.unimi.dsi.fastutil.objects.ObjectList;
import it.unimi.dsi.fastutil.objects.ObjectSet;

import java.io.IOException;

/**
 * Turns the ESTs that match a transcript into per-tissue-condition counts for a
 * {@link TissueESTCountsWriter}. Register the names from tissue2TissueConditionPairName with the
 * writer, in their order, before the first convert.
 */
public interface EstMatch2Counts {
    /**
     * The names of the tissue conditions counted, one per count of a transcript.
     *
     * @param engine tissue information
     * @param tissues the tissues of the data set
     */
    ObjectList<String> tissue2TissueConditionPairName(TissueInfo engine, ObjectSet<String> tissues);

    /**
     * Counts the ESTs matching a transcript per tissue condition and writes the counts.
     *
     * @param queryAccessionCode the transcript
     * @param engine tissue information of the ESTs
     * @param countWriter where the counts go
     * @param estAccessionCodes the ESTs that match the transcript
     */
    void convert(String queryAccessionCode, TissueInfo engine, TissueESTCountsWriter countWriter,
                 String[] estAccessionCodes) throws TissueInfoNotAvailableException, IOException;
}
