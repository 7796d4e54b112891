/*
 * Rewrites each cluster of a cluster file as a labelled line of gene ids, using a
 * transcript-to-gene relationship file. A map from transcript id to gene id is built first, by
 * walking every gene's set of transcript indexes and resolving each index through the identifiers
 * returned by load. Each cluster's transcript ids are then looked up in that map. Only clusters
 * with at least two mapped ids are written, as a label, a tab and the space-separated gene ids.
 */
package edu.nornedor.med.icb.tissueinfo.similarity.clustering;

import edu.nornedor.med.icb.identifier.DoubleIndexedIdentifier;
import edu.nornedor.med.icb.identifier.IndexedIdentifier;
import edu.nornedor.med.icb.tissueinfo.similarity.GeneTranscriptRelationships;
import edu.priridor.crover.cli.CLI;

import it.unimi.dsi.fastutil.ints.IntIterator;
import it.unimi.dsi.fastutil.objects.Object2ObjectMap;
import it.unimi.dsi.fastutil.objects.Object2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.objects.ObjectList;
import it.unimi.dsi.lang.MutableString;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

public class TransformClusters {
    public static void main(final String[] args) throws IOException {
        final String input = CLI.getOption(args, "-i", null);
        final String transcript2Genes = CLI.getOption(args, "-g", "transcript2genes.txt");
        final String label = CLI.getOption(args, "-l", "label");
        final GeneTranscriptRelationships gtr = new GeneTranscriptRelationships();
        final IndexedIdentifier transcripts = gtr.load(transcript2Genes);
        final DoubleIndexedIdentifier transcriptsDouble = new DoubleIndexedIdentifier(transcripts);
        final ClusterFileParser parser = new ClusterFileParser();
        final ObjectList<Cluster> result =parser.parse(input);
        final Object2ObjectMap<MutableString, MutableString> transcript2GeneMap = new Object2ObjectOpenHashMap<MutableString, MutableString>();
        final int numberOfGenes = gtr.getNumberOfGenes();
        for (int geneIndex = 0; geneIndex < numberOfGenes; geneIndex++) {
            for (IntIterator iterator = gtr.getTranscriptSet(geneIndex).iterator(); iterator.hasNext();) {
                final int transcriptIndex = iterator.nextInt();
                // Keys and values are MutableString, so the lookup below must wrap each String
                // transcript id in a MutableString. If one transcript index appears under two
                // genes, put keeps the gene with the higher index.
                transcript2GeneMap.put(transcriptsDouble.getId(transcriptIndex).compact(), gtr.getGeneId(geneIndex).compact());
            }
        }
        final String fileName = CLI.getOption(args, "-o", "out.txt");
        FileWriter writer = new FileWriter(fileName);
        PrintWriter output = new PrintWriter(writer);
        int counter = 0;
        for (Cluster c : result) {
            int geneCount = 0;
            MutableString geneIds = new MutableString();
            for (String transcript : c.getTranscriptIds()) {
                final MutableString geneId = transcript2GeneMap.get(new MutableString(transcript));
                // Transcripts with no gene are skipped. A gene reached through two transcripts of
                // the cluster is appended and counted twice.
                if (geneId != null) {
                  geneIds.append(geneId.compact());
                  geneIds.append(' ');
                  geneCount++;
                }
            }
            // Clusters with fewer than two mapped ids are dropped. The counter advances only for
            // written clusters, so with the default label the lines are named label_0, label_1 and
            // so on in output order.
            if (geneCount > 1) {
               MutableString uniqueLabel = new MutableString(label);
               uniqueLabel.append("_");
               uniqueLabel.append(Integer.toString(counter++));
               output.print(uniqueLabel);
               output.print("\t");
               output.println(geneIds);
               System.out.println("geneIds: " + geneIds);
            }
        }
        output.flush();
        writer.close();
    }
}
