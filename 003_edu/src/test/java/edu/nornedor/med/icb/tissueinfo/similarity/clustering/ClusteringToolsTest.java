/*
 * Checks three clustering tools by writing small tab files into a fresh temporary folder for each
 * test, running each main in a child JVM there, and comparing the output file line by line. The
 * tools end their gene and transcript lists with a trailing space, so the expected strings include
 * it.
 */
package edu.nornedor.med.icb.tissueinfo.similarity.clustering;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import edu.nornedor.med.icb.tissueinfo.similarity.MainRunner;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the clustering tools from their mains on small files.
 */
public class ClusteringToolsTest {
    /**
     * A method rule: each test gets its own empty folder, so out.txt never carries over between
     * tests.
     */
    @Rule
    public final TemporaryFolder temp = new TemporaryFolder();
    private static final String[] NO_SETTINGS = {};

    private void write(final String name, final String content) throws IOException {
        MainRunner.write(temp.getRoot(), name, content);
    }

    private List<String> lines(final String name) throws IOException {
        return FileUtils.readLines(new File(temp.getRoot(), name), StandardCharsets.UTF_8.name());
    }

    @Test
    public void combinePathwaysDropsGenesSeenBeforeAndSmallPathways() throws Exception {
        // p2 repeats G2 from p1, and the no-genes line has no tab and does not show up in the
        // output.
        write("a.txt", "p1\tG1 G2 G3\np2\tG2 G4 G5 G6\nno-genes\n");
        write("b.txt", "p3\tG1 G7 G8 G9\np4\tG10\n");
        // Trace: p2 keeps G4 G5 G6, p3 drops G1, which p1 already had, and p4 with the single gene
        // G10 falls below -k 2 and is dropped.
        MainRunner.run(temp.getRoot(), NO_SETTINGS, CombinePathways.class, "-i", "a.txt,b.txt", "-k", "2",
                "-o", "out.txt");
        assertEquals(Arrays.asList("p1\tG1 G2 G3 ", "p2\tG4 G5 G6 ", "p3\tG7 G8 G9 "), lines("out.txt"));
    }

    @Test
    public void filterClustersKeepsListedTranscriptsAndSkipsBadLines() throws Exception {
        write("clusters.txt", "3\t0.5\t1.0\t2.0\tT1 T2 T5\n2\t0.1\t0.2\t0.3\tT3\n2\t0.1\t0.2\t0.3\tT3 T4\n");
        write("keep.txt", "T1\nT5\nT3\n");
        final String output = MainRunner.run(temp.getRoot(), NO_SETTINGS, FilterClusters.class, "-i", "clusters.txt",
                "-o", "out.txt", "-f", "keep.txt");
        // The mismatched line is reported and skipped, not written.
        assertTrue(output, output.contains("Number of transcripts does not match number of transcript ids in cluster (line 2)"));
        final List<String> result = lines("out.txt");
        assertEquals(2, result.size());
        assertTrue(result.get(0), result.get(0).startsWith("2\t0.5\t1.0\t2.0\t"));
        assertEquals("1\t0.1\t0.2\t0.3\tT3 ", result.get(1));
    }

    @Test
    public void transformClustersWritesGenesOfClustersWithTwoOrMore() throws Exception {
        // Expected mapping: T1 T3 gives G1 G2; T2 alone gives one gene; T1 T9 gives only G1, since
        // T9 is not in g2t; T2 T3 gives G1 G2.
        write("clusters.txt", "2\t0\t0\t0\tT1 T3\n1\t0\t0\t0\tT2\n2\t0\t0\t0\tT1 T9\n2\t0\t0\t0\tT2 T3\n");
        write("g2t.txt", "G1\tT1\nG1\tT2\nG2\tT3\n");
        MainRunner.run(temp.getRoot(), NO_SETTINGS, TransformClusters.class, "-i", "clusters.txt", "-g", "g2t.txt",
                "-l", "set", "-o", "out.txt");
        final List<String> result = lines("out.txt");
        assertEquals(2, result.size());
        // Labels count only the clusters written, so the fourth cluster becomes set_1; the order
        // of genes within a line is left open.
        assertTrue(result.get(0), result.get(0).matches("set_0\t(G1 G2|G2 G1) "));
        assertTrue(result.get(1), result.get(1).matches("set_1\t(G1 G2|G2 G1) "));
    }
}
