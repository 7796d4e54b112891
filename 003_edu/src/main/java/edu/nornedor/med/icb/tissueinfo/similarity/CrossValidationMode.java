package edu.nornedor.med.icb.tissueinfo.similarity;

import cern.jet.random.engine.MersenneTwister;
import cern.jet.random.engine.RandomEngine;

import com.martiansoftware.jsap.FlaggedOption;
import com.martiansoftware.jsap.JSAP;
import com.martiansoftware.jsap.JSAPException;
import com.martiansoftware.jsap.JSAPResult;
import com.martiansoftware.jsap.Parameter;

import edu.nornedor.med.icb.identifier.IndexedIdentifier;
import edu.nornedor.med.icb.stat.ZScoreCalculator;
import edu.nornedor.med.icb.util.RandomAdapter;
import edu.rit.pj.IntegerForLoop;
import edu.rit.pj.ParallelRegion;

import it.unimi.dsi.fastutil.doubles.DoubleArrayList;
import it.unimi.dsi.fastutil.doubles.DoubleList;
import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.ints.IntArraySet;
import it.unimi.dsi.fastutil.ints.IntIterator;
import it.unimi.dsi.fastutil.ints.IntList;
import it.unimi.dsi.fastutil.ints.IntOpenHashSet;
import it.unimi.dsi.fastutil.ints.IntSet;
import it.unimi.dsi.fastutil.objects.ObjectOpenHashSet;
import it.unimi.dsi.fastutil.objects.ObjectSet;
import it.unimi.dsi.io.FastBufferedReader;
import it.unimi.dsi.io.LineIterator;
import it.unimi.dsi.logging.ProgressLogger;

import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.ArrayUtils;

/**
 * Perform k-fold cross validation. Note that each fold
 * can be performed in parallel.
 */
public final class CrossValidationMode extends ListSearchMode {
    /**
     * Relate between gene IDs and transcript IDs.
     */
    private final GeneTranscriptRelationships gtr;

    /**
     * Use this set when doing cross validation. Transcripts in this set are
     * never left out.
     */
    private int[] extraTranscriptSet;

    /**
     * Use ROCR to provide area under ROC curve?
     */
    private boolean useROCR;

    /**
     * If ROCR is used, filename in which to store ROC plot.
     */
    private String rocrPlotFilename;

    /**
     * Construct a cross validation mode.
     */
    public CrossValidationMode() {
        gtr = new GeneTranscriptRelationships();
    }

    /**
     * {@inheritDoc}
     */
    public void interpretArguments(final JSAP jsap, final JSAPResult res,
                                   final TiSimOptions options) {
        // The parent's arguments are interpreted first; the steps below read options.engine and
        // options.queryAccessionCodes from the same options object.
        super.interpretArguments(jsap, res, options);
        interpretGeneTranscriptInfo(res, options, gtr);
        useROCR = res.getBoolean("use-rocr");
        rocrPlotFilename = res.getString("rocr-plotfile");
        final String extraInputFilename = res.getString("extra-input-set");
        if (extraInputFilename != null) {
            FastBufferedReader reader = null;
            try {
                final ObjectSet<String> extraIdSet = new ObjectOpenHashSet<String>();
                reader = new FastBufferedReader(new FileReader(extraInputFilename));
                final LineIterator lines = new LineIterator(reader);
                while (lines.hasNext()) {
                    extraIdSet.add(lines.next().toString());
                }
                // Remove from the extra transcript set any transcripts that are
                // also in the list of input transcripts.
                if (extraIdSet.removeAll(options.queryAccessionCodes)) {
                    System.out.println("Warning, the extra transcript set shared genes with your "
                            + "input transcript list. Shared transcripts were removed from the extra "
                            + "transcript set. ");
                }
                extraTranscriptSet = options.engine.transcriptIndices(extraIdSet);
                System.out.println(extraTranscriptSet.length
                        + " extra transcripts read from file " + extraInputFilename);
                System.out.flush();
            } catch (FileNotFoundException e) {
                // A missing file exits with status 1, while any other read failure below exits
                // with status 10.
                System.err.println("Cannot find extra transcript filename " + extraInputFilename);
                System.exit(1);
            } catch (IOException e) {
                System.err.println("Cannot read extra transcript filename " + extraInputFilename);
                System.exit(10);
            } finally {
                IOUtils.closeQuietly(reader);
            }
        } else {
            // Without an extra file the set is empty rather than null, so leaveSubsetOutStep can
            // always loop over it.
            extraTranscriptSet = ArrayUtils.EMPTY_INT_ARRAY;
        }
        if (res.contains("folds")) {
            options.crossValidationFoldNumber = res.getInt("folds");
        }
        if (res.contains("seed")) {
            options.randomSeed = res.getInt("seed");
        }
        try {
            // A failure here is printed and argument processing still completes.
            LeaveOneOutMode.determineEffectiveNumberOfGenes(gtr, options);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Load the gene transcript info file into the specified GeneTranscriptRelationships object.
     *
     * @param res     arguments for TiSim
     * @param options options for TiSimilarity
     * @param gtr     a reference to the object where the gene/transcript info should be loaded
     * @return the transcript ids (as known by gtr)
     */
    static IndexedIdentifier interpretGeneTranscriptInfo(final JSAPResult res,
                                                         final TiSimOptions options,
                                                         final GeneTranscriptRelationships gtr) {
        // We have a file with gene transcript relationships
        if (res.getString("gene-transcript-relationships") != null) {
            // The two error branches exit the JVM, so the null return at the end is only reached
            // when the option was not given.
            final String geneTranscriptRelFilename =
                    res.getString("gene-transcript-relationships");
            try {
                return gtr.load(geneTranscriptRelFilename, options.engine);
            } catch (FileNotFoundException e) {
                System.err.println("Cannot read gene-transcript-relationships file "
                        + geneTranscriptRelFilename);
                System.exit(10);
            } catch (IOException e) {
                e.printStackTrace();
                System.exit(10);
            }
        }
        return null;
    }

    /**
     * {@inheritDoc}
     */
    public void defineOptions(final JSAP jsap) throws JSAPException {
        super.defineOptions(jsap);
        defineGeneTranscriptOption(jsap);
        LeaveOneOutMode.defineRocOptions(jsap);
        final FlaggedOption extraSetFlag = new FlaggedOption("extra-input-set")
            .setStringParser(JSAP.STRING_PARSER)
            .setRequired(false)
            .setShortFlag('e')
            .setLongFlag("extra-input-set");
        extraSetFlag.setHelp("Extra transcripts for scoring. Transcripts in this "
                        + "set are never left out. This file must contain a list of "
                        + "transcript IDs (one per line).");
        jsap.registerParameter(extraSetFlag);
        // Folds and seed are both required with no default, so the later contains checks only
        // guard against the parser omitting them.
        final Parameter foldNumber = new FlaggedOption("folds")
            .setStringParser(JSAP.INTEGER_PARSER)
            .setDefault(JSAP.NO_DEFAULT)
            .setRequired(true)
            .setShortFlag('x')
            .setLongFlag("folds")
            .setHelp("Number of cross validation folds.");
        jsap.registerParameter(foldNumber);
        final Parameter randomSeed = new FlaggedOption("seed")
            .setStringParser(JSAP.INTEGER_PARSER)
            .setDefault(JSAP.NO_DEFAULT)
            .setRequired(true)
            .setShortFlag('r')
            .setLongFlag("seed")
            .setHelp("Number to use as seed for random number generator.");
        jsap.registerParameter(randomSeed);
    }

    /**
     * Set up the gene transcript relationship file.
     *
     * @param jsap jsap
     * @throws JSAPException error
     */
    static void defineGeneTranscriptOption(final JSAP jsap) throws JSAPException {
        final Parameter geneTranscriptRelationshipFlag =
            new FlaggedOption("gene-transcript-relationships")
            .setStringParser(JSAP.STRING_PARSER)
            .setRequired(true)
            .setShortFlag('g')
            .setLongFlag("gene-transcript-relationships");
        geneTranscriptRelationshipFlag.setHelp("A file with a gene transcript pair per line."
                + " Each line indicates that the transcript is the product of the gene."
                + " This information is used to leave out all the transcripts corresponding to a gene.");
        jsap.registerParameter(geneTranscriptRelationshipFlag);
    }

    /**
     * Runs one leave-subset-out step per fold in parallel, then reports the mean, deviation,
     * minimum and maximum of the per-fold AUC values.
     */
    public void process(final TiSimOptions options) {
        options.output.println("foldIteration\ttranscriptID\tsumOfScores\tsumInvRanks"
                + "\trank\tspecificityRank");
        // Folds are built over genes, not transcripts, so all transcripts of a gene are left out
        // together.
        final IntSet geneList = gtr.transcript2Genes(options.queryAccessionCodeIndices);
        final IntList fixedList = new IntArrayList();
        fixedList.addAll(geneList);
        final ProgressLogger logger = new ProgressLogger();
        logger.expectedUpdates = fixedList.size();
        logger.start("CV" + options.crossValidationFoldNumber + " search");
        final IntList assignedPartitions = splitGeneList(fixedList, options);
        final DoubleList rocAucValues = new DoubleArrayList();
        // run cross validation in parallel.
        ParallelRegion region = new ParallelRegion() {
            public void run() throws Exception {
                // Bounds are inclusive: with 5 folds the loop covers fold numbers 0 through 4.
                execute(0, options.crossValidationFoldNumber - 1, new IntegerForLoop() {
                    public void run(final int startIndex, final int endIndex) {
                        for (int i = startIndex; i <= endIndex; i++) {
                            final IntList partition = getPartitionIndices(i, assignedPartitions);
                            final IntSet specificityRanks = new IntArraySet();
                            leaveSubsetOutStep(i, partition, fixedList, options, specificityRanks);

                            logger.update();

                            // do ROC analysis
                            final DoRocAnalysis doRocAnalysis =
                                    new DoRocAnalysis(useROCR, rocrPlotFilename + "-" + i + ".pdf",
                                                options, new IntArrayList(specificityRanks.toIntArray())).invoke();
                            final double auc = doRocAnalysis.getAuc();
                            final String rocFilename = doRocAnalysis.getRocFilename();
                            System.out.println("ROC printed to filename: " + rocFilename);
                            // Several threads append here at once, so the list is locked around
                            // each add.
                            synchronized (rocAucValues) {
                                rocAucValues.add(auc);
                            }
                        }
                    }
                });
            }
        };
        try {
            options.engine.getParallelTeam().execute(region);
            logger.stop();
        } catch (Exception e) {
            System.out.println("An exception occurred. Details may be provided below.");
            e.printStackTrace();
            System.exit(10);
        }
        final ZScoreCalculator calc = new ZScoreCalculator();
        for (double value : rocAucValues) {
            calc.observe(value);
        }
        calc.calculateStats();
        System.out.println("Average value of AUC over cross-validation splits: " + calc.mean());
        System.out.println("Standard deviation of AUC over cross-validation splits: " + calc.stdDev());
        System.out.println("Minimum value of AUC over cross-validation splits: " + calc.min());
        System.out.println("Maximum value of AUC over cross-validation splits: " + calc.max());
    }

    /**
     * Split gene list into folds randomly assigning a partition number to each gene in the list.
     *
     * @param geneList list of genes
     * @param options  options for TiSimilarity
     * @return list holding the partition number assigned to each position of the gene list
     */
    private IntList splitGeneList(final IntList geneList, final TiSimOptions options) {
        // This check only runs with assertions enabled.
        assert options.crossValidationFoldNumber <= geneList.size() :
                "Number of folds must be less or equal to number of training examples ("
                        + geneList.size() + ").";
        final IntList assignedPartitions = new IntArrayList();
        final RandomEngine randomEngine = new MersenneTwister(options.randomSeed);
        final RandomAdapter randomAdapter = new RandomAdapter(randomEngine);
        for (int f = 0; f < options.crossValidationFoldNumber; f++) {
            // Each fold receives size / folds genes using integer division.
            for (int i = 0; i < geneList.size() / options.crossValidationFoldNumber; i++) {
                assignedPartitions.add(f);
            }
        }
        // The remaining genes go to the first folds, one each: with 10 genes and 3 folds, fold 0
        // gets 4 genes, so every gene is left out once.
        for (int i = assignedPartitions.size(); i < geneList.size(); i++) {
            assignedPartitions.add(i % options.crossValidationFoldNumber);
        }
        // Shuffling with a Mersenne Twister seeded from the options makes the fold assignment
        // repeatable for a given seed.
        Collections.shuffle(assignedPartitions, randomAdapter);
        return assignedPartitions;
    }

    /**
     * Get the indices of all the genes assigned to the partitionNumber-th partition.
     *
     * @param partitionNumber partition index
     * @param partitionList   list of partition assignments
     * @return list of gene list indices that are in the partitionNumber-th partition
     */
    private IntList getPartitionIndices(final int partitionNumber,
                                        final IntList partitionList) {
        // Returns positions in the gene list, not gene indices; callers map them back with
        // geneList.get.
        final IntList partition = new IntArrayList();
        for (int i = 0; i < partitionList.size(); i++) {
            if (partitionList.get(i) == partitionNumber) {
                partition.add(i);
            }
        }
        return partition;
    }

    /**
     * Perform one step of a cross validation procedure, leaving the given
     * subset of genes out and attempting to retrieve their transcripts.
     *
     * @param iteration          index of the fold
     * @param leftOutIndices     list of gene indices to leave out
     * @param geneList           list of genes
     * @param options            options for TiSimilarity
     * @param specificityRanks   set to hold minimum specificity ranks found
     */
    private void leaveSubsetOutStep(final int iteration,
                                    final IntList leftOutIndices,
                                    final IntList geneList,
                                    final TiSimOptions options,
                                    final IntSet specificityRanks) {
        // determine the genes that remain in the training set
        final IntSet remainingGenes = new IntOpenHashSet();
        for (final int geneIndex : geneList) {
            // indexOf finds the gene's position, which is unique because the list was filled from
            // a set.
            if (!leftOutIndices.contains(geneList.indexOf(geneIndex))) {
                remainingGenes.add(geneIndex);
            }
        }
        // The training queries are every transcript of the genes that were not left out, and
        // the extra transcripts.
        final IntSet trainingTranscripts = gtr.gene2Transcripts(remainingGenes);
        for (int extraIndex : extraTranscriptSet) {
            trainingTranscripts.add(extraIndex);
        }
        System.err.println("Number of remaining genes used as training set: " + remainingGenes.size());

        // A fresh options object is built per fold so that concurrent folds do not overwrite each
        // other's query list; the remaining fields are copied from the shared options.
        final TiSimOptions cvOption = new TiSimOptions();
        cvOption.output = options.output;
        cvOption.scorer = options.scorer;
        try {
            setupEngine(cvOption, options.engine.getReader(),
                options.engine.getTranscriptCounts(), options.engine);
        } catch (IOException e) {
            System.out.println("Error setting up TiSimilarity search engine.");
            e.printStackTrace();
        }
        cvOption.rankByScore = options.rankByScore;
        cvOption.rankFusionWithSpecificityRank = options.rankFusionWithSpecificityRank;
        cvOption.preProcessorChain = options.preProcessorChain;
        cvOption.startIndex = options.startIndex;
        cvOption.endIndex = options.endIndex;
        cvOption.useWeights = options.useWeights;
        cvOption.accumulateScoresPerQuery = options.accumulateScoresPerQuery;
        cvOption.basename = options.basename;
        cvOption.k = options.k;
        cvOption.maxSequenceIndex = options.maxSequenceIndex;
        cvOption.focusGroup = options.focusGroup;
        cvOption.blockSizeOption = options.blockSizeOption;
        cvOption.queryAccessionCodeIndices = trainingTranscripts.toIntArray();
        cvOption.crossValidationFoldNumber = options.crossValidationFoldNumber;

        try {
            cvOption.queryAccessionCodes = cvOption.engine.transcriptIds(
                    cvOption.queryAccessionCodeIndices);

            // Tissue weights are recomputed from this fold's training queries only.
            if (options.useWeights) {
                cvOption.engine.setupTissueWeights(cvOption.queryAccessionCodes, false);
            }
        } catch (IOException e) {
            System.err.println("Cannot calculate tissue weights. An exception occurred.");
            e.printStackTrace();
            System.exit(10);
        }

        // forward screen writes to options.output; information is only
        // collected for the transcripts that should be retrieved.
        final IntSet geneIndexSeen = new IntOpenHashSet();
        // Per-gene counters are indexed by gene index, so they are sized to the number of genes
        // known to gtr.
        final int[] numTranscriptsForGeneAlreadySeen = new int[gtr.getNumberOfGenes()];
        final int[] minSpecificityRankForGene = new int[gtr.getNumberOfGenes()];
        // MAX_VALUE marks a gene none of whose test transcripts has been collected yet.
        Arrays.fill(minSpecificityRankForGene, Integer.MAX_VALUE);
        final ForwardMode forwardScreen = new ForwardMode() {
            @Override
            protected synchronized void collectItem(
                    final int collectTranscriptIndex, final double sumScore,
                    final double sumInvRank, final int rank,
                    final int specificityRank) {
                final int geneIndex = gtr.transcript2Gene(collectTranscriptIndex);
                // The first transcript of a gene only marks it as seen. Each later one raises the
                // count of that gene's transcripts already ranked.
                if (!geneIndexSeen.add(geneIndex)) {
                    numTranscriptsForGeneAlreadySeen[geneIndex]++;
                }
                if (collectTranscriptSet.contains(collectTranscriptIndex)) {
                    // Siblings of the same gene ranked earlier are discounted, making the rank per
                    // gene. Transcripts of one gene at specificity ranks 3 and 5 give 3 - 0 = 3
                    // and 5 - 1 = 4, so the gene keeps 3.
                    minSpecificityRankForGene[geneIndex] =
                            Math.min(minSpecificityRankForGene[geneIndex],
                                    specificityRank - numTranscriptsForGeneAlreadySeen[geneIndex]);
                    // write out results
                    synchronized (options.output) {
                        options.output.print(options.engine.getTranscriptId(collectTranscriptIndex));
                        options.output.print('\t');
                        options.output.print(sumScore);
                        options.output.print('\t');
                        options.output.print(sumInvRank);
                        options.output.print('\t');
                        options.output.print(rank);
                        options.output.print('\t');
                        options.output.print(specificityRank);
                        options.output.print('\t');
                        options.output.print(gtr.getGeneId(geneIndex));
                        options.output.print('\t');
                        options.output.print(minSpecificityRankForGene[geneIndex]);
                        options.output.println();
                        options.output.flush();
                        System.out.print('.');
                        System.out.flush();
                    }
                }
            }
        };
        // fill in the transcripts of the left out genes to collect at the forward screen
        final IntSet collectTranscriptSet = new IntOpenHashSet();
        // The test set holds every transcript of each left-out gene.
        for (final int leftOutIndex : leftOutIndices) {
            collectTranscriptSet.addAll(gtr.getTranscriptSet(geneList.get(leftOutIndex)));
        }
        // if there is a genome filter, only consider transcripts
        // that are actually in the screen
        if (options.engine.getGenomeFilter() != null) {
            // Transcripts outside the genome filter cannot appear in the screen, so they are
            // removed from the test set rather than counted as never retrieved.
            for (final IntIterator iterator = collectTranscriptSet.iterator(); iterator.hasNext();) {
                final int index = iterator.nextInt();
                if (!options.engine.getGenomeFilter().contains(index)) {
                    iterator.remove();
                }
            }
        }
        // do the forward screen
        if (collectTranscriptSet.size() != 0) {
            forwardScreen.setCollectLOOInformation(collectTranscriptSet);
            forwardScreen.process(cvOption);
        }
        // collect the minimum specificity rank of the gene of each test transcript
        for (final int testTranscriptIndex : collectTranscriptSet) {
            // Ranks are kept in a set, so several test transcripts of one gene add its minimum
            // rank only once.
            specificityRanks.add(minSpecificityRankForGene[
                   gtr.transcript2Gene(testTranscriptIndex)]);
        }
    }
}
