/*
 * Turns transcript accession IDs into row indices of a tissue EST counts data set, caches every
 * transcript's per-tissue counts in memory and derives tissue weights from a set of query
 * transcripts. main looks up the mode name in the arguments before anything is parsed, so that the
 * mode can add its own options to the JSAP parser. It then opens one reader and builds the engine
 * with an optional genome filter of transcript indices. It fills a TiSimOptions with the engine, a
 * default index range and an output writer, and hands it to the mode. The reader is closed once
 * the mode has run.
 */
package edu.nornedor.med.icb.tissueinfo.similarity;

import com.martiansoftware.jsap.FlaggedOption;
import com.martiansoftware.jsap.JSAP;
import com.martiansoftware.jsap.JSAPException;
import com.martiansoftware.jsap.JSAPResult;

import edu.priridor.crover.cli.CLI;
import edu.rit.pj.ParallelTeam;

import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.ints.IntOpenHashSet;
import it.unimi.dsi.fastutil.ints.IntSet;
import it.unimi.dsi.fastutil.objects.ObjectOpenHashSet;
import it.unimi.dsi.fastutil.objects.ObjectSet;
import it.unimi.dsi.lang.MutableString;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Collection;
import java.util.Iterator;

import org.apache.commons.io.IOUtils;

/**
 * The tissue-similarity program and its search engine over a counts data set written by
 * {@link TissueESTCountsWriter}. The program picks a mode by name (-m transcript-list, forward or
 * cross-validation), lets it define and read its options, builds the engine and runs the mode.
 */
public class TiSimilarity {
    private final TissueESTCountsReader reader;
    /**
     * Rows are transcript indices and columns are tissue indices; the field stays null until
     * cacheTranscriptCounts fills it or a constructor caller supplies it.
     */
    private int[][] transcriptCounts;
    private final ParallelTeam team;
    private final IntSet genomeFilter;
    /**
     * Null until setupTissueWeights runs; each call replaces the whole array.
     */
    private float[] tissueWeights;

    public TiSimilarity(final String basename) throws IOException {
        // Starts with no cached counts and no genome filter, so every transcript is screened.
        this(new TissueESTCountsReader(basename), null, new ParallelTeam(), null);
    }

    /**
     * An engine over the reader's data set; transcriptCounts are its cached counts (or null to
     * read them when needed), and a non-null genomeFilter holds the transcript indices screened.
     */
    public TiSimilarity(final TissueESTCountsReader reader, final int[][] transcriptCounts, final ParallelTeam team,
                        final IntSet genomeFilter) {
        this.reader = reader;
        this.transcriptCounts = transcriptCounts;
        this.team = team;
        this.genomeFilter = genomeFilter;
    }

    /** The indices of the transcripts in the data set; unknown IDs are reported and skipped. */
    public int[] transcriptIndices(final Collection<String> transcriptIds) {
        final IntArrayList indices = new IntArrayList();
        for (final String id : transcriptIds) {
            // Unknown IDs are left out, so the result can be shorter than the input, and its
            // positions do not match the input's order. A list that repeats a known ID yields that
            // index twice.
            if (reader.hasSequence(id)) {
                indices.add(reader.getTranscriptIndex(id));
            } else {
                System.err.println("Warning! Transcript " + id + " not found in the basename!");
            }
        }
        return indices.toIntArray();
    }

    public ObjectSet<String> transcriptIds(final int[] transcriptIndices) {
        // A set, so repeated indices give one ID and the input order is lost.
        final ObjectSet<String> ids = new ObjectOpenHashSet<String>();
        for (final int index : transcriptIndices) {
            ids.add(getTranscriptId(index).toString());
        }
        return ids;
    }

    public MutableString getTranscriptId(final int transcriptIndex) {
        // Reads the reader's index-to-accession map directly; the index must be one the reader
        // assigned.
        return reader.queryIndex2Ac.get(transcriptIndex);
    }

    public int getTranscriptIndex(final String transcriptId) {
        return reader.getTranscriptIndex(transcriptId);
    }

    public TissueESTCountsReader getReader() {
        return reader;
    }

    public int[][] getTranscriptCounts() throws IOException {
        cacheTranscriptCounts();
        return transcriptCounts;
    }

    /** Reads the counts of every transcript into memory, once. */
    public synchronized void cacheTranscriptCounts() throws IOException {
        // The check runs under this method's lock, so concurrent callers read the counts from the
        // reader only once.
        if (transcriptCounts != null) {
            return;
        }
        // One row per sequence in the data set, each as wide as the reader's tissue count number.
        final int[][] counts = new int[reader.getSequenceCount()][];
        for (int i = 0; i < counts.length; i++) {
            counts[i] = new int[reader.getTissueCountsNumber()];
            reader.readCounts(i, counts[i]);
        }
        // The array is assigned only after every row is read, so a non-null field always means a
        // complete cache.
        transcriptCounts = counts;
    }

    /** The cached counts of a transcript; {@link #cacheTranscriptCounts()} must have run. */
    public int[] getTissueCount(final int transcriptIndex) {
        // With no cache the field is null and this line throws NullPointerException.
        return transcriptCounts[transcriptIndex];
    }

    public ParallelTeam getParallelTeam() {
        return team;
    }

    public IntSet getGenomeFilter() {
        return genomeFilter;
    }

    /** Weighs each tissue by the share of the query transcripts that have ESTs in it. */
    public void setupTissueWeights(final Collection<String> queryIds, final boolean verbose) throws IOException {
        // Weights are computed from the cached counts, so the whole data set is loaded first.
        cacheTranscriptCounts();
        // Only query IDs found in the data set count, both for the tallies and for the divisor
        // below.
        final int[] queries = transcriptIndices(queryIds);
        final float[] weights = new float[reader.getTissueCountsNumber()];
        for (final int query : queries) {
            for (int t = 0; t < weights.length; t++) {
                // A tissue scores a point for a query when that query has at least one EST in it;
                // the size of the count does not matter.
                if (transcriptCounts[query][t] > 0) {
                    weights[t]++;
                }
            }
        }
        for (int t = 0; t < weights.length; t++) {
            // For example, with 4 found queries and 3 of them having ESTs in tissue t, the weight
            // is 3/4 = 0.75. With no found queries every weight is 0 rather than the NaN that 0/0
            // would give.
            weights[t] = queries.length == 0 ? 0 : weights[t] / queries.length;
            if (verbose) {
                System.out.println("Weight of tissue " + reader.getTissueType(t) + ": " + weights[t]);
            }
        }
        tissueWeights = weights;
    }

    /** The tissue weights, or null when none were set up. */
    public float[] getTissueWeights() {
        return tissueWeights;
    }

    /** The number of tissues with a count above zero. */
    public static int calculateNonZeroTissueCount(final int[] counts) {
        // For example, counts {0, 3, 0, 1} give 2.
        int nonZero = 0;
        for (final int count : counts) {
            if (count > 0) {
                nonZero++;
            }
        }
        return nonZero;
    }

    private static TiSimMode modeByName(final String name) {
        if ("transcript-list".equals(name)) {
            return new TranscriptListMode();
        } else if ("forward".equals(name)) {
            return new ForwardMode();
        } else if ("cross-validation".equals(name)) {
            return new CrossValidationMode();
        }
        System.err.println("Error! Unknown mode " + name + ". Modes are: transcript-list, forward, cross-validation");
        // An unknown mode ends the JVM with status 1; the return after it only satisfies the
        // compiler.
        System.exit(1);
        return null;
    }

    public static void main(final String[] args) throws JSAPException, IOException {
        // The mode is found by a plain scan before JSAP parses, because the mode must register its
        // options before parse runs. --mode is looked up first, then -m, and the default is
        // forward, the same as the registered option's default.
        final TiSimMode mode = modeByName(CLI.getOption(args, "--mode", CLI.getOption(args, "-m", "forward")));
        final JSAP jsap = new JSAP();
        jsap.registerParameter(new FlaggedOption("mode").setStringParser(JSAP.STRING_PARSER).setDefault("forward")
                .setShortFlag('m').setLongFlag("mode").setHelp("transcript-list, forward or cross-validation."));
        jsap.registerParameter(new FlaggedOption("basename").setStringParser(JSAP.STRING_PARSER).setRequired(true)
                .setShortFlag('b').setLongFlag("basename").setHelp("Basename of the tissue EST counts data set."));
        jsap.registerParameter(new FlaggedOption("output").setStringParser(JSAP.STRING_PARSER).setRequired(false)
                .setShortFlag('o').setLongFlag("output").setHelp("Output file (default: standard output)."));
        jsap.registerParameter(new FlaggedOption("genome-filter").setStringParser(JSAP.STRING_PARSER)
                .setRequired(false).setLongFlag("genome-filter")
                .setHelp("File of the transcript IDs screened, one per line (default: all)."));
        // Without this registration, parse would reject the mode's own flags.
        mode.defineOptions(jsap);
        final JSAPResult result = jsap.parse(args);
        // On a parse failure every error is printed, followed by the usage and help text, and the
        // program exits with status 1.
        if (!result.success()) {
            for (final Iterator errors = result.getErrorMessageIterator(); errors.hasNext();) {
                System.err.println("Error: " + errors.next());
            }
            System.err.println("Usage: java " + TiSimilarity.class.getName() + " " + jsap.getUsage());
            System.err.println(jsap.getHelp());
            System.exit(1);
        }
        final TiSimOptions options = new TiSimOptions();
        options.basename = result.getString("basename");
        // This one reader serves both the ID lookup below and the engine, and it is closed at the
        // end of main.
        final TissueESTCountsReader reader = new TissueESTCountsReader(options.basename);
        IntSet genomeFilter = null;
        if (result.getString("genome-filter") != null) {
            // This engine has no team and no filter; it is used only to map the filter file's IDs
            // to indices.
            final TiSimilarity lookup = new TiSimilarity(reader, null, null, null);
            // IDs that are absent from the data set are warned about and dropped from the filter.
            genomeFilter = new IntOpenHashSet(lookup.transcriptIndices(readIds(result.getString("genome-filter"))));
        }
        options.engine = new TiSimilarity(reader, null, new ParallelTeam(), genomeFilter);
        // The default range covers every sequence, from index 0 to count - 1; the mode receives
        // these values in interpretArguments after the defaults are set.
        options.maxSequenceIndex = reader.getSequenceCount();
        options.startIndex = 0;
        options.endIndex = options.maxSequenceIndex - 1;
        options.output = result.getString("output") == null ? new PrintWriter(new OutputStreamWriter(System.out))
                : new PrintWriter(new FileWriter(result.getString("output")));
        mode.interpretArguments(jsap, result, options);
        mode.process(options);
        // The output is always flushed, but it is closed only when it is a file, so System.out
        // stays open.
        options.output.flush();
        if (result.getString("output") != null) {
            options.output.close();
        }
        reader.close();
    }

    private static ObjectSet<String> readIds(final String filename) throws IOException {
        final ObjectSet<String> ids = new ObjectOpenHashSet<String>();
        final BufferedReader in = new BufferedReader(new FileReader(filename));
        try {
            String line;
            // Each line is trimmed, blank lines are skipped, and repeated IDs collapse in the set.
            while ((line = in.readLine()) != null) {
                if (line.trim().length() > 0) {
                    ids.add(line.trim());
                }
            }
        } finally {
            // Runs even when reading fails, so the file is closed on every path.
            IOUtils.closeQuietly(in);
        }
        return ids;
    }
}
