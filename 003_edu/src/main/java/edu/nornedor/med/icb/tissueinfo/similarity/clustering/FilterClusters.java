/*
 * Keeps in each cluster of the input file only the transcript ids listed in a whitelist file, one
 * per line, and writes the clusters back in the same format. The clusters are parsed and the
 * whitelist is read in full before filter changes each cluster's set in place. Because the write
 * happens after that, the count column written is the number of ids left.
 */
package edu.nornedor.med.icb.tissueinfo.similarity.clustering;

import edu.priridor.crover.cli.CLI;

import it.unimi.dsi.fastutil.objects.ObjectList;
import it.unimi.dsi.fastutil.objects.ObjectOpenHashSet;
import it.unimi.dsi.fastutil.objects.ObjectSet;
import it.unimi.dsi.io.FastBufferedReader;
import it.unimi.dsi.io.LineIterator;
import it.unimi.dsi.lang.MutableString;

import java.io.FileReader;
import java.io.IOException;

public class FilterClusters {
    public static void main(final String[] args) throws IOException {
         final String inputFilename = CLI.getOption(args, "-i", null);
        final String outputFilename = CLI.getOption(args, "-o", null);
        final String filterFilename = CLI.getOption(args, "-f", null);

        final ClusterFileParser parser = new ClusterFileParser();
        final ObjectList<Cluster> clusters = parser.parse(inputFilename);


        // white list
        final ObjectSet<String> filterSet = new ObjectOpenHashSet<String>();
        final FastBufferedReader filterReader = new FastBufferedReader(new FileReader(filterFilename));
        final LineIterator lines = new LineIterator(filterReader);
        while (lines.hasNext()) {
            final MutableString transcriptId = lines.next();
            // Each whole line is taken as an id without trimming, so a line with trailing blanks
            // will not match a transcript id.
            filterSet.add(transcriptId.toString());
        }
        filterReader.close();


        filter(clusters, filterSet);

        parser.write(clusters, outputFilename);
    }

    /**
     * Works on the sets returned by getTranscriptIds directly. A cluster left with no ids stays in
     * the list and is written with a count of 0.
     */
    private static void filter(final ObjectList<Cluster> clusters, final ObjectSet<String> filterSet) {
        for (final Cluster cluster : clusters) {
            cluster.getTranscriptIds().retainAll(filterSet);
        }
    }
}
