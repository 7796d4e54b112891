package edu.nornedor.med.icb.tissueinfo.similarity;

import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.ints.IntOpenHashSet;
import it.unimi.dsi.fastutil.ints.IntSet;

import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The forward similarity search: every screened transcript's tissue profile is scored against
 * each query transcript's. A transcript's sumOfScores adds its scores over the queries, and its
 * sumInvRanks adds 1/r for its rank r among the transcripts for each query. The transcripts are
 * ranked by one of these (see {@link TiSimOptions}); rank counts all screened transcripts,
 * specificityRank only those that are not queries. Each transcript that is not a query is handed
 * to {@link #collectItem} in rank order.
 */
public class ForwardMode extends ListSearchMode {
    /** When set, only these transcripts are of interest and no header is written. */
    protected IntSet collectTranscriptSet;

    /** The options of the search under way. */
    private TiSimOptions current;

    /**
     * Collects leave-one-out information: every transcript is ranked, and the caller's
     * collectItem decides which of them it keeps.
     */
    public void setCollectLOOInformation(final IntSet transcriptsToCollect) {
        collectTranscriptSet = transcriptsToCollect;
    }

    @Override
    public void process(final TiSimOptions options) {
        current = options;
        final TiSimilarity engine = options.engine;
        try {
            engine.cacheTranscriptCounts();
        } catch (IOException e) {
            System.err.println("Cannot read the transcript counts: " + e.getMessage());
            return;
        }
        if (collectTranscriptSet == null) {
            options.output.println("transcriptID\tsumOfScores\tsumInvRanks\trank\tspecificityRank");
        }
        final IntArrayList targets = new IntArrayList();
        for (int i = options.startIndex; i <= options.endIndex; i++) {
            if (engine.getGenomeFilter() == null || engine.getGenomeFilter().contains(i)) {
                targets.add(i);
            }
        }
        final float[][] profiles = new float[options.endIndex + 1][];
        for (final int target : targets) {
            profiles[target] = options.preProcessorChain.process(engine.getReader(), engine.getTissueCount(target));
        }
        final double[] sumOfScores = new double[profiles.length];
        final double[] sumInvRanks = new double[profiles.length];
        final double[] scores = new double[profiles.length];
        final IntSet queries = new IntOpenHashSet(options.queryAccessionCodeIndices);
        for (final int query : queries) {
            final float[] queryProfile = options.preProcessorChain.process(engine.getReader(),
                    engine.getTissueCount(query));
            for (final int target : targets) {
                scores[target] = options.scorer.score(queryProfile, profiles[target], engine.getTissueWeights(),
                        options.focusGroup);
                sumOfScores[target] += scores[target];
            }
            if (options.accumulateScoresPerQuery) {
                final List<Integer> ranked = sortedBy(targets, scores);
                for (int r = 0; r < ranked.size(); r++) {
                    sumInvRanks[ranked.get(r)] += 1.0 / (r + 1);
                }
            }
        }
        List<Integer> ranked = sortedBy(targets, options.rankByScore ? sumOfScores : sumInvRanks);
        if (options.rankFusionWithSpecificityRank) {
            final double[] fused = new double[profiles.length];
            addRanks(fused, sortedBy(targets, sumOfScores));
            addRanks(fused, sortedBy(targets, sumInvRanks));
            ranked = sortedBy(targets, fused);
        }
        int specificityRank = 0;
        for (int r = 0; r < ranked.size(); r++) {
            final int target = ranked.get(r);
            if (queries.contains(target)) {
                continue;
            }
            specificityRank++;
            if (collectTranscriptSet == null && options.k > 0 && specificityRank > options.k) {
                break;
            }
            collectItem(target, sumOfScores[target], sumInvRanks[target], r + 1, specificityRank);
        }
        options.output.flush();
    }

    /** Adds minus each item's rank (1 for the first) to its fused value, so lower sums rank first. */
    private static void addRanks(final double[] fused, final List<Integer> ranked) {
        for (int r = 0; r < ranked.size(); r++) {
            fused[ranked.get(r)] -= r + 1;
        }
    }

    /** The items by decreasing value; ties keep the lower index first. */
    private static List<Integer> sortedBy(final IntArrayList items, final double[] values) {
        final List<Integer> sorted = new IntArrayList(items);
        Collections.sort(sorted, new Comparator<Integer>() {
            public int compare(final Integer a, final Integer b) {
                final int byValue = Double.compare(values[b], values[a]);
                return byValue != 0 ? byValue : a.compareTo(b);
            }
        });
        return sorted;
    }

    /**
     * Receives each ranked transcript that is not a query; writes its result line.
     */
    protected void collectItem(final int collectTranscriptIndex, final double sumScore, final double sumInvRank,
                               final int rank, final int specificityRank) {
        current.output.println(current.engine.getTranscriptId(collectTranscriptIndex) + "\t" + sumScore + "\t"
                + sumInvRank + "\t" + rank + "\t" + specificityRank);
    }
}
