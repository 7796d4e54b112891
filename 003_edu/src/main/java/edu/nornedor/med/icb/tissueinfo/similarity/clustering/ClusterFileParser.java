package edu.nornedor.med.icb.tissueinfo.similarity.clustering;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import it.unimi.dsi.fastutil.objects.ObjectList;
import it.unimi.dsi.io.FastBufferedReader;
import it.unimi.dsi.io.LineIterator;
import it.unimi.dsi.lang.MutableString;

import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

import org.apache.commons.io.IOUtils;

/**
 * Class for parsing file with clustering information into vector of {@link edu.nornedor.med.icb.tissueinfo.similarity.clustering.Cluster}
 * objects and writing a vector of Clusters into a file.
 * Format: First column is the number of transcripts in this cluster.
 * The next three columns are the scores of the cluster.
 * All remaining columns are the transcript ids of the cluster.
 * Tabs or white-space are accepted as separators when parsing.
 */
public class ClusterFileParser {

    /**
     * Parses a file into a vector of {@link edu.nornedor.med.icb.tissueinfo.similarity.clustering.Cluster} objects.
     *
     * @param inputFilename filename of the file containing cluster information.
     * @return Vector of Cluster objects parsed from inputFilename.
     */
    public ObjectList<Cluster> parse(final String inputFilename) {
        FileReader fileReader = null;
        final ObjectList<Cluster> clusters = new ObjectArrayList<Cluster>();

        try {
            fileReader = new FileReader(inputFilename);
            final LineIterator lines = new LineIterator(new FastBufferedReader(fileReader));
            int lineNumber = 0;
            while (lines.hasNext()) {
                final MutableString line = lines.next();
                lineNumber++;
                // Each single tab or space is a separator, so two in a row give an empty token.
                // The trailing space that write() puts after the last id gives none, because split
                // drops trailing empty strings.
                final String[] tokens = line.toString().split("[\t ]"); // split on tab and white space.
                // A blank line, such as a trailing one, is skipped; a line without the count and the
                // three scores is reported and skipped.
                if (tokens.length < 4) {
                    if (line.trim().length() > 0) {
                        System.err.println("Error: fewer than four columns in cluster (line " + lineNumber + ").");
                    }
                    continue;
                }
                // first token is the number of transcripts
                final int numTranscripts = Integer.parseInt(tokens[0]);
                // second column is the per-cluster score
                final double score1 = Double.parseDouble(tokens[1]);
                // third column is also score (ok, it need not be a real score/value, but for now that's what it is).
                final double score2 = Double.parseDouble(tokens[2]);

                // A non-numeric field throws an unchecked exception that the IOException handler
                // below does not catch.
                final double score3 = Double.parseDouble(tokens[3]);
                final Cluster cluster = new Cluster();
                cluster.score1 = score1;
                cluster.score2 = score2;
                cluster.score3 = score3;
                // With a count of zero or less the set stays empty, whatever the line holds, and
                // the cluster is still added with its scores.
                if (numTranscripts > 0) {
                    // Example: "3 0.5 1.0 2.0 a b c" splits into 7 tokens, leaving 3 ids.
                    final int actualNumTranscriptIds = tokens.length - 4;
                    final String transcriptIds[] = new String[actualNumTranscriptIds];
                    System.arraycopy(tokens, 4, transcriptIds, 0, actualNumTranscriptIds);

                    // This compares raw tokens, so a repeated id counts twice here even though the
                    // set keeps it once.
                    if (transcriptIds.length != numTranscripts) {
                        System.err.println("Error: Number of transcripts does not match number of transcript ids in cluster (line "
                                + lineNumber + ")."
                                + " Found " + numTranscripts + " transcripts when cluster listed " + transcriptIds.length);
                        // A mismatched line is reported and skipped, so the list can hold fewer
                        // clusters than the file has lines.
                        continue;
                    }
                    for (String tid : transcriptIds) {
                        cluster.add(tid);
                    }
                }
                clusters.add(cluster);
            }
        } catch (IOException e) {
            System.err.println("Input file cannot be found or read " + inputFilename);
            e.printStackTrace();
            // A read failure ends the whole process with status 10 instead of returning.
            System.exit(10);
        } finally {
            IOUtils.closeQuietly(fileReader);
        }
        return clusters;
    }

    /**
     * Outputs a representation of this clusters vector.
     * For format of cluster see class header.
     *
     * @param clusters       vector of Cluster objects to output
     * @param outputFilename file to output cluster vector representation to
     * @throws IOException if the output file cannot be written
     */
    public void write(final ObjectList<Cluster> clusters, final String outputFilename) throws IOException {
        PrintWriter writer = null;

        try {
            writer = new PrintWriter(new FileWriter(outputFilename));

            for (Cluster cluster : clusters) {
                // The count written is the set size, so parsing the file again expects exactly the
                // ids written after it.
                writer.write(Integer.toString(cluster.size()));
                writer.write('\t');
                writer.write(Double.toString(cluster.score1));
                writer.write('\t');
                writer.write(Double.toString(cluster.score2));
                writer.write('\t');
                writer.write(Double.toString(cluster.score3));
                writer.write('\t');
                // Ids come out in the set's hash order, not the order they were read. Each one is
                // followed by a space, which parse() ignores.
                for (String transcriptId : cluster.getTranscriptIds()) {
                    writer.write(transcriptId);
                    writer.write(' ');
                }
                writer.write('\n');
            }
        } finally {
            IOUtils.closeQuietly(writer);
        }
    }
}
