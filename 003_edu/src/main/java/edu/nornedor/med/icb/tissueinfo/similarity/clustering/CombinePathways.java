package edu.nornedor.med.icb.tissueinfo.similarity.clustering;

import edu.priridor.crover.cli.CLI;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import it.unimi.dsi.fastutil.objects.ObjectList;
import it.unimi.dsi.fastutil.objects.ObjectOpenHashSet;
import it.unimi.dsi.fastutil.objects.ObjectSet;
import it.unimi.dsi.io.FastBufferedReader;
import it.unimi.dsi.io.LineIterator;
import it.unimi.dsi.lang.MutableString;

import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * Combines the content of more than one pathway clustering files.
 * The output file contains pathways from high priority to lower priority which means GENE IDs
 * that are repeated will show up in the first pathway and removed from the rest.
 */
public class CombinePathways {
    /**
     * The entry point into the program.
     *
     * @param args command line arguments
     * @throws IOException if trouble reading or writing data
     */
    public static void main(final String[] args) throws IOException {
        final String inputFiles = CLI.getOption(args, "-i", null);

        // we need at least 2 input files. it does not make sense to combine only 1 file with itself.
        if (inputFiles == null || !inputFiles.contains(",")) {
            System.err.println("Input files expected. Provide -i option with multiple filenames/paths separated by comma");
            return;
        }

        // Files are processed in this order, and earlier files take priority. Example:
        // "a.txt,b.txt" gives two names. A trailing comma adds no empty name, because split drops
        // trailing empty strings.
        final String[] filenames = inputFiles.split("[,]");
        final int k = CLI.getIntOption(args, "-k", 5);

        CombinePathways processor = new CombinePathways();
        final String outputFilename = CLI.getOption(args, "-o", null);
        processor.process(filenames, outputFilename, k);
    }

    /**
     * Keeps track of the gene IDs that already have been processed and,
     * therefore, should be ignored in future pathways.
     */
    final ObjectSet<String> geneIdsAlreadySeen = new ObjectOpenHashSet<String>();

    /**
     * Core method for processing a list of input files of pathways and joining them into one output file.
     *
     * @param inputFiles     input files to process
     * @param outputFilename filename to write joined pathways into
     * @param k              minimum size of a pathway to be considered.
     * @throws IOException if trouble reading or writing data
     */
    private void process(final String[] inputFiles, final String outputFilename, final int k) throws IOException {
        FileWriter writer = null;
        PrintWriter output;
        // Without -o the result goes to standard output. Only a file writer is closed at the end,
        // so System.out stays open.
        if (outputFilename != null) {
            //noinspection IOResourceOpenedButNotSafelyClosed
            writer = new FileWriter(outputFilename);
            output = new PrintWriter(writer);
        } else {
            output = new PrintWriter(System.out);
        }
        System.err.println("Will process in order: ");
        for (String inputFile : inputFiles) {
            System.err.println(inputFile);
        }
        // A gene written for an earlier pathway, in this file or an earlier one, is dropped from
        // every later pathway.
        for (int i = 0; i < inputFiles.length; i++) {
            final String inputFile = inputFiles[i];

            System.err.println("Processing " + inputFile);

            final FastBufferedReader reader = new FastBufferedReader(new FileReader(inputFile));
            final LineIterator lines = new LineIterator(reader);

            while (lines.hasNext()) {
                final MutableString line = lines.next();
                // Only a tab separates the label from the genes. A line with no tab is skipped,
                // and any text after a second tab is ignored.
                final String[] tokens = line.toString().split("[\t]");
                if (tokens.length == 1) {
                    continue;
                }
                final String label = tokens[0];
                // Genes are separated by single spaces. Two spaces in a row give an empty gene id.
                final String[] geneIds = tokens[1].split("[ ]");

                outputPathway(label, geneIds, output, k);
            }
            reader.close();
        }
        output.flush();
        if (writer != null) {
            writer.close();
        }
    }

    /**
     * Processes a pathway by first filtering out all gene ids seen in previous pathways
     * and then writing them out to a given PrintWriter.
     *
     * @param label  label of the pathway
     * @param geneIds - array of gene Ids
     * @param output writer to output final pathway to.
     * @param k      mininum size of pathway to be considered
     */
    private void outputPathway(final String label, String[] geneIds, final PrintWriter output, final int k) {
        // Filtering happens before the size test, so k applies to the genes not yet written.
        // Example: with k=5, a pathway of 6 genes of which 2 were already seen keeps 4 and is
        // dropped.
        geneIds = filter(geneIds);
        // A dropped pathway marks none of its genes as seen, so those genes stay available to
        // later pathways.
        if (geneIds.length >= k) {
            output.print(label);
            //noinspection HardcodedFileSeparator
            output.print('\t');
            for (final String geneId : geneIds) {
                output.print(geneId);
                output.print(' ');
                // written gene ids are skipped in later pathways
                geneIdsAlreadySeen.add(geneId);
            }
            output.println();
        }
    }

    /**
     * Filters a given array of gene ids by removing all gene ids that have already been seen.
     *
     * @param geneIds array of gene ids
     * @return new array of the gene ids not seen before.
     */
    private String[] filter(final String[] geneIds) {
        // todo: further optimize this method due to high overhead of new array list that may not be needed.
        ObjectList<String> filteredList = new ObjectArrayList<String>();
        for (String geneId : geneIds) {
            // The seen set only grows in outputPathway, so a gene repeated within one pathway
            // passes here twice and is written twice.
            if (!geneIdsAlreadySeen.contains(geneId)) {
                filteredList.add(geneId);
            }
        }
        return filteredList.toArray(new String[filteredList.size()]);
    }
}
