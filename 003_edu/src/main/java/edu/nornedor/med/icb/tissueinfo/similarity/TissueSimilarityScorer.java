package edu.nornedor.med.icb.tissueinfo.similarity;

/**
 * Scores how alike two tissue profiles are; higher is more alike.
 */
public interface TissueSimilarityScorer {
    /**
     * @param query the query transcript's profile
     * @param target the screened transcript's profile
     * @param weights a weight per tissue, or null for equal weights
     * @param focusGroup the tissue indices compared, or null for all
     */
    double score(float[] query, float[] target, float[] weights, int[] focusGroup);
}
