package edu.nornedor.med.icb.tissueinfo.similarity;

/**
 * The cosine of the angle between two weighted tissue profiles: 1 for proportional profiles, 0
 * when they share no tissue or either is all zero.
 */
public class CosineSimilarityScorer implements TissueSimilarityScorer {
    public double score(final float[] query, final float[] target, final float[] weights, final int[] focusGroup) {
        double dot = 0;
        double queryNorm = 0;
        double targetNorm = 0;
        final int n = focusGroup == null ? query.length : focusGroup.length;
        for (int j = 0; j < n; j++) {
            final int tissue = focusGroup == null ? j : focusGroup[j];
            final double weight = weights == null ? 1 : weights[tissue];
            final double q = weight * query[tissue];
            final double t = weight * target[tissue];
            dot += q * t;
            queryNorm += q * q;
            targetNorm += t * t;
        }
        return queryNorm == 0 || targetNorm == 0 ? 0 : dot / Math.sqrt(queryNorm * targetNorm);
    }
}
