package edu.nornedor.med.icb.tissueinfo.similarity;

/**
 * Turns a transcript's EST counts into the tissue profile that is scored: the counts normalized
 * by each tissue's ESTs in the genome ({@link TissueESTCountsReader#normalize(int[])}) or the raw
 * counts.
 */
public class PreProcessorChain {
    private final boolean normalize;

    public PreProcessorChain(final boolean normalize) {
        this.normalize = normalize;
    }

    public float[] process(final TissueESTCountsReader reader, final int[] counts) {
        return normalize ? reader.normalize(counts) : reader.rawCounts(counts);
    }
}
