package edu.nornedor.med.icb.tissueinfo.similarity;

import it.unimi.dsi.fastutil.io.BinIO;
import it.unimi.dsi.io.OutputBitStream;

import java.io.Closeable;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Writer;
import java.util.Properties;

import org.apache.commons.io.IOUtils;

/**
 * Tissue specific EST counts writer. This class counts ESTs for each tissue producing delta/gamma coded files
 * that can be read by {@link TissueESTCountsReader}.
 */
public class TissueESTCountsWriter extends TissueESTCountsHelper implements Closeable {
    /** The output stream where counts are written. */
    private OutputBitStream countsStream;
    /** Output stream for the offsets. */
    private OutputBitStream offsetStream;
    /** Previous offset used to compute the delta. */
    private long previousOffset;
    /** Position where the last query sequence has been written. */
    private long lastOffset;
    /** Number of sequences written. */
    private int numSequencesWritten;
    /** Tissue index, this value is the number of tissues that were registered. */
    private int tissueIndex;
    /** The current query sequence index. */
    private int currentQuerySequenceIndex;
    /** Number of bits used to write counts, to report on compression rates. */
    private long globalBitsForCounts;


    /**
     * Constructs a writer to save counts in the specified file.
     *
     * @param basename the filename to use for saving the counts data
     * @throws FileNotFoundException if it is not possible to write on the specified file
     */
    public TissueESTCountsWriter(final String basename) throws FileNotFoundException {
        // Both output files are created, and replaced if present, as soon as the writer is built.
        super(basename);
        final String compressedCountsFilename = getCountsDataFilename(basename);
        final String offsetFilename = getOffsetFilename(basename);
        final FileOutputStream countsFileOutputStream = new FileOutputStream(compressedCountsFilename);
        countsStream = new OutputBitStream(countsFileOutputStream);
        offsetStream = new OutputBitStream(offsetFilename);
    }

    /**
     * Register a tissue type, assigning it the next internal tissue index if it is not yet known.
     *
     * @param tissue the name of the tissue to register for this data set
     */
    public void registerTissueType(final String tissue) {
        // Names are trimmed, so "liver" and " liver " share one index. Indices run 0, 1, 2… in
        // first-registration order.
        final String trimmedTissue = tissue.trim();
        if (!hasTissueType(trimmedTissue)) {
            tissue2IndexMap.put(trimmedTissue, tissueIndex);
            index2TissueMap.put(tissueIndex, trimmedTissue);
            tissueIndex++;
        }
    }

    /**
     * Computes the offset from the last counts position to the passed {@code offset}. This is used to determine the
     * relative positioning of queries.
     *
     * @param offset the position of the current sequence counts in the bit stream
     * @return the computed delta or relative bit position for this first sequence index in the offset stream
     */
    private long calculateOffsetDelta(final long offset) {
        // Each call moves previousOffset forward. Calls must therefore come once per record, in
        // stream order, to give consecutive gaps.
        final long delta = offset - previousOffset;
        previousOffset = offset;
        return delta;
    }

    public int getNumberQuerySequencesWritten() {
        return currentQuerySequenceIndex;
    }

    /**
     * Write tissue counts to a delta-encoded stream.
     *
     * @param querySequenceAccessionCode the accession code assigned to these counts
     * @param tissueCounts               the array with the number of ESTs per tissue {@code tissueCounts.length} must
     *                                   be equal to {@link #getTissueCount()}
     * @return the number of bits needed to write the specified counts
     * @throws IOException if an error occurs while trying to write to the stream
     */

    public int writeTissueCounts(final String querySequenceAccessionCode, final int[] tissueCounts) throws IOException {

        // Each call takes the next index. Writing the same accession twice keeps only the later
        // index in the map.
        registerQuerySequence(querySequenceAccessionCode);

        // Sized once on the first write from the tissues registered so far. All tissues must be
        // registered before the first record.
        if (tissueEstMatchCount == null) {
            tissueEstMatchCount = new int[getTissueCount()];
        }
        final int length = tissueCounts.length;
        int bitCount = 0;
        for (int i = 0; i < length; i++) {
            tissueEstMatchCount[i] += tissueCounts[i];
            // Adds 1 so that a zero count can be delta-coded. The reader subtracts it back.
            bitCount += countsStream.writeDelta(tissueCounts[i] + 1);
        }

        // lastOffset is the end of the previous record, so it is where this record starts. Two
        // records of 12 and 9 bits write gaps 0, then 12, and close() adds 9, which gives starts
        // 0, 12 and 21.
        offsetStream.writeLongGamma(calculateOffsetDelta(lastOffset));
        lastOffset = countsStream.writtenBits();
        globalBitsForCounts += bitCount;
        numSequencesWritten++;

        return bitCount;
    }

    /**
     * Assigns the next query sequence index to the specified accession code.
     *
     * @param querySequenceAccessionCode the accession code assigned to these counts
     */
    private void registerQuerySequence(final String querySequenceAccessionCode) {
        ac2IndexMap.put(querySequenceAccessionCode, currentQuerySequenceIndex++);
    }

    /**
     * Returns the number of bits needed to write counts for all sequences.
     *
     * @return the number of bits needed to represent all counts data
     */
    public long getGlobalBitsForCounts() {
        return globalBitsForCounts;
    }

    /**
     * Invoke when it is time to close this writer.
     *
     * @throws IOException if it fails to close the stream or write the end of file
     */
    @Override
    public void close() throws IOException {
        // A trailing delta-coded value follows the last record and is included in the bit total.
        globalBitsForCounts += countsStream.writeLongDelta(10);
        countsStream.flush();
        countsStream.close();

        // One offset beyond the sequence count, marking where the last record ends.
        offsetStream.writeLongGamma(calculateOffsetDelta(lastOffset));
        offsetStream.flush();
        offsetStream.close();

        // Without any record written, every tissue's total is 0.
        if (tissueEstMatchCount == null) {
            tissueEstMatchCount = new int[getTissueCount()];
        }
        Writer tissueIndices = null;
        OutputStream propertiesFileStream = null;
        try {
            tissueIndices = new FileWriter(getTissueIndicesFilename(basename));
            // Map order is arbitrary. Each line carries its explicit index, so the reader does not
            // depend on line order.
            for (final String tissue : tissue2IndexMap.keySet()) {
                tissueIndices.write(tissue);
                tissueIndices.write("\t");
                tissueIndices.write(Integer.toString(tissue2IndexMap.get(tissue)));
                tissueIndices.write('\n');
            }

            writeTissueGlobalCounts();

            final Properties props = new Properties();
            // The reader uses this count to size its offset list.
            props.setProperty("query.sequences.count", Long.toString(numSequencesWritten));
            props.setProperty("basename", basename);
            props.setProperty("globalBitsForCounts", Long.toString(globalBitsForCounts));
            propertiesFileStream = new FileOutputStream(getPropertiesFilename(basename));
            props.store(propertiesFileStream, "Properties for sequence counts.");
        } finally {
            IOUtils.closeQuietly(tissueIndices);
            IOUtils.closeQuietly(propertiesFileStream);
        }

        // The reader inverts this map to recover sequential record order.
        BinIO.storeObject(ac2IndexMap, getQuerySequenceToOffsetFilename(basename));
    }

    /**
     * Write in a file the count of ESTs from each tissue that matched the genome scanned.
     *
     * @throws IOException if an error occurs while writing to the file
     */
    private void writeTissueGlobalCounts() throws IOException {
        PrintWriter estMatchesPerTissueWriter = null;
        try {
            estMatchesPerTissueWriter = new PrintWriter(new FileWriter(getTissueEstMatchCounts(basename)));

            // Lines are written in index order with the tissue name. The reader matches them by
            // name, not position.
            for (int index = 0; index < getTissueCount(); index++) {
                estMatchesPerTissueWriter.write(getTissueType(index));
                estMatchesPerTissueWriter.write('\t');
                estMatchesPerTissueWriter.write(Integer.toString(tissueEstMatchCount[index]));
                estMatchesPerTissueWriter.write('\n');
            }
            estMatchesPerTissueWriter.close();
        } finally {
            IOUtils.closeQuietly(estMatchesPerTissueWriter);
        }
    }
}
