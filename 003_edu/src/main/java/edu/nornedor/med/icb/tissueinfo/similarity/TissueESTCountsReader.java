package edu.nornedor.med.icb.tissueinfo.similarity;

import edu.priridor.crover.cli.CLI;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.io.BinIO;
import it.unimi.dsi.fastutil.objects.Object2IntMap;
import it.unimi.dsi.io.InputBitStream;
import it.unimi.dsi.lang.MutableString;
import it.unimi.dsi.mg4j.util.SemiExternalOffsetList;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class reads a data file of counts of ESTs from different tissues that match each gene/transcript.
 */
public class TissueESTCountsReader extends TissueESTCountsHelper implements Closeable {

    /**
     * Used to log error and warning messages.
     */
    private static final Log LOG = LogFactory.getLog(TissueESTCountsReader.class);
    /** Total number of tissues stored. */
    private int tissueCount;
    /** Reader for the counts of the EST matches for each transcript/tissue combination. */
    InputBitStream reader;
    /** Current index of the encoded counts stream. */
    private int querySequenceReadCount;
    /**
     * Maps query index to Accession Code.
     */
    Int2ObjectMap<MutableString> queryIndex2Ac;
    /**
     * We are doing random access.
     */
    private boolean randomAccess;
    /**
     * We are doing sequential access.
     */
    private boolean sequentialAccess;
    /**
     * An error message to indicate that we are changing from random access to sequential access or viceversa which is
     * not allowed.
     */
    private final String ASSERTION_RANDOM_SEQUENTIAL_MSG =
            "TissueESTCountsReader does not support switching back and forth between random access and sequential "
                    + "access. Use two instances if you need both behavior.";
    /**
     * Offsets, as gammas (and thus semiexternal).
     */
    private SemiExternalOffsetList offsets;
    /** The offsets file, read by {@link #offsets} while this reader is open. */
    private InputBitStream offsetsStream;
    /**
     * The current offset in bits within the (virtually) extended file.
     */
    long currentOffset;


    /**
     * Setup a reader for the specified data set file.
     *
     * @param basename the prefix of the input data filenames
     * @throws IOException if an error occurs while trying to read the input filename
     */
    public TissueESTCountsReader(final String basename) throws IOException {
        super(basename);

        InputStream inputStream = null;
        try {
            // The indices in this map run from 0 in the order the writer received the records, so
            // their reverse map below gives the accession of the n-th record in the counts stream.
            ac2IndexMap = (Object2IntMap<String>) BinIO.loadObject(getQuerySequenceToOffsetFilename(basename));

            queryIndex2Ac = new Int2ObjectOpenHashMap<MutableString>();
            for (final String ac : ac2IndexMap.keySet()) {
                // compact() trims each copied accession's spare buffer, since one string is kept
                // per sequence.
                queryIndex2Ac.put(ac2IndexMap.getInt(ac), new MutableString(ac).compact());
            }

            // Must run before readTissueESTCounts, which finds each tissue's slot through
            // tissue2IndexMap.
            readTissueIndices(basename);

            // this is the buffered reader we use for random access, with a 5MB buffer
            reader = new InputBitStream(getCountsDataFilename(basename), 5 * 1024 * 1024);

            final Properties props = new Properties();
            inputStream = new FileInputStream(getPropertiesFilename(basename));
            props.load(inputStream);

            // If the property is missing, parseInt fails with a NumberFormatException.
            final int numQuerySequences = Integer.parseInt(props.getProperty("query.sequences.count"));
            // Each record start is stored as a gamma-coded gap. The step is capped at the sequence
            // count so a data set with fewer than 10 sequences still works.
            offsetsStream = new InputBitStream(getOffsetFilename(basename));
            offsets = new SemiExternalOffsetList(offsetsStream,
                    Math.min(numQuerySequences, 10), numQuerySequences);

            // overwrite the tissueEstMatchCount data member with actual global values.
            readTissueESTCounts();
        } catch (ClassNotFoundException e) {
            // Only a missing class is turned into an unchecked error; I/O failures propagate as
            // IOException.
            throw new InternalError("Unable to load ac2IndexMap.");
        } catch (IOException | RuntimeException e) {
            // The counts and offsets streams opened so far are released before the failure goes on.
            IOUtils.closeQuietly(this);
            throw e;
        } finally {
            // Closes the properties stream on every path, including after a failed parse.
            IOUtils.closeQuietly(inputStream);
        }
    }

    /**
     * Read the data file that contains the counts for the number of EST matches of each tissue that matched this
     * transcript over the entire genome.
     *
     * @throws IOException if an error occurs accessing the input file
     */
    private synchronized void readTissueESTCounts() throws IOException {
        // Entries stay 0 for tissues absent from the file, or for all tissues when the file is
        // missing.
        tissueEstMatchCount = new int[getTissueCount()];
        final File estMatchCountsFile = new File(getTissueEstMatchCounts(basename));
        int visitedTissueCount = 0;
        if (estMatchCountsFile.exists()) {
            BufferedReader br = null;
            try {
                br = new BufferedReader(new FileReader(estMatchCountsFile));
                String line;
                while ((line = br.readLine()) != null) {
                    // Lines are "tissue<TAB>count". A line without a tab fails at tokens[1].
                    String[] tokens = line.split("[\t]");
                    String tissue = tokens[0];
                    String numberOfESTsForTissueInGenomeScanned = tokens[1];
                    int estCount = Integer.parseInt(numberOfESTsForTissueInGenomeScanned);
                    // A tissue name not listed in the tissue indices file gives null here and a
                    // NullPointerException on the next line.
                    Integer tissueIndex = tissue2IndexMap.get(tissue);
                    tissueEstMatchCount[tissueIndex.intValue()] = estCount;
                    visitedTissueCount++;
                }
            } finally {
                IOUtils.closeQuietly(br);
            }
            // Only checked when assertions are enabled. It compares the lines read here with the
            // number of lines in the tissue indices file.
            assert visitedTissueCount == tissueCount : "tissueCount and the number of entries in "
                    + getTissueEstMatchCounts(basename) + " must agree.";
        } else {
            // A missing file is not fatal. Totals stay 0, so normalize() divides each count by 1.
            LOG.warn("File " + getTissueEstMatchCounts(basename) + " not found. Tissue "
                    + "representation counts will not be available and"
                    + " scorers that require this information will not work.");
        }
    }

    /**
     * Returns the total number of ESTs that match this sequence on the entire genome scanned. If not available returns
     * 0.
     *
     * @param tissueIndex the tissue identifier
     * @return the total number of ESTs that match this sequence on the entire genome scanned
     */
    public synchronized int getGlobalTissueRepresentationCount(final int tissueIndex) {
        return tissueEstMatchCount[tissueIndex];
    }

    /**
     * Opens the content of the tissue indices file and maps each tissue name to its index.
     *
     * @param basename the prefix of filenames with data
     * @throws IOException if an IO error occurs while reading tissue indices
     */
    private synchronized void readTissueIndices(final String basename) throws IOException {
        BufferedReader tissueIndicesReader = null;
        try {
            tissueIndicesReader = new BufferedReader(new FileReader(getTissueIndicesFilename(basename)));
            String line;
            while ((line = tissueIndicesReader.readLine()) != null) {
                final String[] tokens = line.split("[\t]");
                final String tissue = tokens[0];
                // The index comes from the file, not from line order. Every line bumps
                // tissueCount, so a repeated tissue is counted twice.
                final int tissueIndex = Integer.parseInt(tokens[1]);
                tissue2IndexMap.put(tissue, tissueIndex);
                index2TissueMap.put(tissueIndex, tissue);
                tissueCount++;
            }
        } finally {
            IOUtils.closeQuietly(tissueIndicesReader);
        }
    }

    /**
     * Returns the number of tissues for which ESTs counts are recorded.
     *
     * @return the number of distinct tissues recorded on this data file.
     */
    public synchronized int getTissueCountsNumber() {
        return this.tissueCount;
    }

    /**
     * Read the array of counts for the next query sequence.
     *
     * @param querySequenceAccession an output parameter. It will be filled with the transcript accession as provided at
     *                               creation time by {@link TissueESTCountsWriter#writeTissueCounts(String, int[])}
     * @param tissueCounts           the array with EST counts for each tissue {@code tissueCounts.length} must be
     *                               exactly {@link #getTissueCountsNumber()}.
     * @return true if there is more data to read
     * @throws IOException if an error occurs while trying to read from the input buffer
     */
    public synchronized boolean readNextCounts(final MutableString querySequenceAccession, final int[] tissueCounts)
            throws IOException {
        // The asserts are active only with -ea. Once a random read has set randomAccess,
        // sequential reads need sequentialAccess() first.
        assert tissueCounts.length == tissueCount;
        assert !randomAccess : ASSERTION_RANDOM_SEQUENTIAL_MSG;
        sequentialAccess = true;

        for (int i = 0; i < tissueCount; i++) {
            // Counts are stored as count + 1 because delta coding only takes positive integers. A
            // zero count is stored as 1.
            tissueCounts[i] = reader.readDelta() - 1;
        }

        // Relies on the writer numbering accessions in the order it wrote their records.
        querySequenceAccession.replace(queryIndex2Ac.get(querySequenceReadCount));
        querySequenceReadCount++;
        // Returns false right after the last record is read, so a do/while loop still handles that
        // last record.
        return querySequenceReadCount < queryIndex2Ac.size();
    }

    /**
     * Read the array of counts for the next query sequence.
     *
     * @param tissueCounts the array with EST counts for each tissue {@code tissueCounts.length} must be exactly {@link
     *                     #getTissueCountsNumber()}.
     * @return true if there is more data to read
     * @throws IOException if an error occurs while trying to read from the input buffer
     */
    public synchronized boolean readNextCounts(final int[] tissueCounts) throws IOException {
        // Same preconditions as the overload above, without filling in the accession.
        assert tissueCounts.length == tissueCount;
        assert !randomAccess : ASSERTION_RANDOM_SEQUENTIAL_MSG;
        sequentialAccess = true;

        for (int i = 0; i < tissueCount; i++) {
            tissueCounts[i] = reader.readDelta() - 1;
        }

        querySequenceReadCount++;
        return querySequenceReadCount < queryIndex2Ac.size();
    }

    /**
     * Returns the number of query sequences (transcripts) stored on this data set.
     *
     * @return the number of distinct transcripts
     */
    public synchronized int getSequenceCount() {
        return queryIndex2Ac.size();
    }

    /**
     * Prepares this {@link TissueESTCountsReader} for random access.
     */
    public synchronized void randomAccess() {
        // Only clears the sequential flag. The random flag is set by the first readCounts(String).
        sequentialAccess = false;
    }

    /**
     * Prepares this {@link TissueESTCountsReader} for sequential access. The next call to {@code readNextCounts()} will
     * read from the first position of the counts stream.
     *
     * @throws IOException if an error occurs while resetting the stream
     */
    public synchronized void sequentialAccess() throws IOException {
        // Rewinding to bit 0 and resetting the counter keeps the counter matched to record
        // indices.
        randomAccess = false;
        querySequenceReadCount = 0;
        reader.position(0);
    }

    /**
     * Retrieve the counts for the query sequence using a random access mechanism.
     *
     * @param querySequenceAccession the accession code for the transcript to retrieve
     * @param tissueCounts           the array that receives the counts for each tissue
     * @throws IOException if an error occurs while trying to read from the input buffer
     */
    public synchronized void readCounts(final String querySequenceAccession, final int[] tissueCounts)
            throws IOException {
        // The flag is set before the asserts, so an illegal switch still leaves this reader marked
        // as random.
        randomAccess = true;
        assert tissueCounts.length == tissueCount;
        assert !sequentialAccess : ASSERTION_RANDOM_SEQUENTIAL_MSG;
        // The accession must be present in the data set. hasSequence() can check this first.
        final int sequenceIndex = ac2IndexMap.get(querySequenceAccession);
        readCounts(sequenceIndex, tissueCounts);
    }

    /**
     * Retrieve the counts for the {@code queryIndex}th sequence.
     *
     * @param queryIndex   the index of the sequence in the data file
     * @param tissueCounts the array that receives the counts for each tissue
     * @throws IOException if an error occurs while trying to read from the input buffer
     */
    public final synchronized void readCounts(final int queryIndex, final int[] tissueCounts) throws IOException {
        // This overload neither sets nor checks the access-mode flags. The offset is the absolute
        // bit position where the record starts in the counts stream.
        final long offsetForQuerySequence = offsets.getLong(queryIndex);
        // Moving the shared stream means a later readNextCounts would continue from this position
        // unless sequentialAccess() is called.
        reader.position(offsetForQuerySequence);

        for (int i = 0; i < tissueCount; i++) {
            tissueCounts[i] = reader.readDelta() - 1;
        }
    }

    /**
     * Query the collection to know if there is a transcript with the specified accession code.
     *
     * @param querySequenceAccession an accession code to query the collection of transcript accession codes
     * @return true if this data set contains a transcript with the specified accession code
     */
    public synchronized boolean hasSequence(final String querySequenceAccession) {
        assert !sequentialAccess : ASSERTION_RANDOM_SEQUENTIAL_MSG;
        return ac2IndexMap.containsKey(querySequenceAccession);
    }

    /**
     * Returns the index associated with this transcript id.
     *
     * @param transcriptId the identifier to query the transcript accession code to index map
     * @return the index associated with this transcript id
     */
    public synchronized int getTranscriptIndex(final String transcriptId) {
        return ac2IndexMap.get(transcriptId);
    }

    /**
     * Main method that allows using this class from shell.
     *
     * @param args input parameters required to run this program.
     * @throws IOException if an error occurs while using this class
     */
    public static void main(final String[] args) throws IOException {
        // --basename takes precedence, and -b is the fallback.
        final String basename = CLI.getOption(args, "--basename", CLI.getOption(args, "-b", null));
        final String queryIds = CLI.getOption(args, "-q", null);

        final TissueESTCountsReader reader = new TissueESTCountsReader(basename);
        final int numberOfTissues = reader.getTissueCountsNumber();
        final int[] counts = new int[numberOfTissues];
        // Without -q, every record is dumped in stream order. Otherwise only the comma-separated
        // accessions are looked up at random.
        if (queryIds == null) {
            boolean more = false;
            final MutableString accessionCode = new MutableString();
            do {
                more = reader.readNextCounts(accessionCode, counts);
                printTissueCounts(accessionCode, numberOfTissues, counts, reader);
            } while (more);
        } else {
            final String[] queryIdentifiers = queryIds.split("[,]");
            for (final String queryId : queryIdentifiers) {
                if (!reader.hasSequence(queryId)) {
                    System.err.println("Warning! Accession " + queryId + " not found in the basename!");
                    continue;
                }
                reader.readCounts(queryId, counts);
                printTissueCounts(queryId, numberOfTissues, counts, reader);
            }
        }
    }

    /**
     * Print the counts for all tissues for a specified transcript accession code.
     *
     * @param accessionCode the transcript accession code
     * @param numberOfTissues the number of tissues recorded on this data set
     * @param counts        the array of counts for all tissues to print
     * @param reader        the reader that provides namely the tissue names
     */
    private static synchronized void printTissueCounts(final CharSequence accessionCode, final int numberOfTissues,
            final int[] counts, final TissueESTCountsReader reader) {

        System.out.print("Accession: " + accessionCode);
        for (int i = 0; i < numberOfTissues; i++) {
            // Tissues with a zero count are left out of the line.
            if (counts[i] != 0) {
                System.out.print(" [ tissue " + reader.getTissueType(i) + " count: " + counts[i] + " ]");
            }
        }
        System.out.print('\n');
    }

    /**
     * Returns an array of counts of total ESTs that matched the entire genome that was used.
     *
     * @return the array of tissue representation counts (not a copy).
     */
    public final synchronized int[] getGlobalTissueRepresentationArray() {
        // Returns the internal array, so changes made through it show up in
        // getGlobalTissueRepresentationCount.
        return tissueEstMatchCount;
    }

    /**
     * Normalizes the number of ESTs for each tissues by dividing it by one plus the overall number of ESTs from that
     * tissue with matches in the entire scanned genome.
     *
     * @param tissueCounts a zero based index array with ESTs counts for each tissue type.
     * @return a ready-to-use normalized array where each count is divided by one plus the number of ESTs that matched
     *         that tissue in the genome this data set was calculated upon.
     */
    public synchronized float[] normalize(final int[] tissueCounts) {
        final float[] result = new float[tissueCounts.length];

        for (int i = 0; i < tissueCounts.length; i++) {
            // tissueCounts must not be longer than the number of tissues, or this index goes out
            // of bounds.
            final int tissueRepresentationCount = getGlobalTissueRepresentationCount(i);
            // Adding 1 avoids division by zero when a total is missing or 0. For example, a count
            // of 6 with a total of 2 gives 6 / 3 = 2.0.
            result[i] = tissueCounts[i] / (tissueRepresentationCount + 1f);
        }

        return result;
    }

    /**
     * Cast the tissueCounts to float and use that as the score.
     *
     * @param tissueCounts a zero based index array with ESTs counts for each tissue type.
     * @return the counts converted to float values.
     */
    public synchronized float[] rawCounts(final int[] tissueCounts) {
        final float[] result = new float[tissueCounts.length];
        for (int i = 0; i < tissueCounts.length; i++) {
            result[i] = tissueCounts[i];
        }
        return result;
    }

    @Override
    public void close() throws IOException {
        // Closes the counts and offsets streams opened in the constructor.
        if (reader != null) {
            reader.close();
        }
        if (offsetsStream != null) {
            offsetsStream.close();
        }
    }
}
