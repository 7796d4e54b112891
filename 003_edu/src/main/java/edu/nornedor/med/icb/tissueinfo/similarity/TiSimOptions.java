package edu.nornedor.med.icb.tissueinfo.similarity;

import it.unimi.dsi.fastutil.objects.ObjectSet;

import java.io.PrintWriter;

/**
 * The settings of one TiSimilarity run, shared by the program and its modes.
 */
public class TiSimOptions {
    /** The search engine over the counts data set. */
    public TiSimilarity engine;
    /** Where results are written. */
    public PrintWriter output;
    /** Scores a transcript's tissue profile against a query's. */
    public TissueSimilarityScorer scorer = new CosineSimilarityScorer();
    /** Turns a transcript's counts into its tissue profile. */
    public PreProcessorChain preProcessorChain = new PreProcessorChain(true);
    /** Rank by the sum of scores (true) or by the sum of inverse per-query ranks (false). */
    public boolean rankByScore = true;
    /** Rank by the sum of the score rank and the inverse-rank rank. */
    public boolean rankFusionWithSpecificityRank;
    /** Weigh each tissue by the share of queries expressed in it. */
    public boolean useWeights;
    /** Rank the transcripts for each query, to sum their inverse ranks. */
    public boolean accumulateScoresPerQuery = true;
    /** First and last transcript index screened. */
    public int startIndex;
    public int endIndex;
    /** The prefix of the counts data set's files. */
    public String basename;
    /** Write only the k best transcripts; 0 writes all. */
    public int k;
    /** The number of transcripts in the data set. */
    public int maxSequenceIndex;
    /** Tissue indices the profiles are compared on; null compares all tissues. */
    public int[] focusGroup;
    /** Number of transcripts scored per block of a parallel screen. */
    public int blockSizeOption = 1000;
    /** The query transcripts. */
    public ObjectSet<String> queryAccessionCodes;
    public int[] queryAccessionCodeIndices;
    /** Cross-validation folds and the random seed that assigns genes to them. */
    public int crossValidationFoldNumber;
    public int randomSeed;
    /** The number of genes ranked, for ROC analysis. */
    public int numberOfGenesWithTranscripts;
}
