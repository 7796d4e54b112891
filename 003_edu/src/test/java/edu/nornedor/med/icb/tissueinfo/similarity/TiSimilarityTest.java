/*
 * Builds one shared set of EST count files in a class-wide temporary folder, then runs the count
 * reader and the TiSimilarity modes in child JVMs and checks their printed output and written
 * files. Setup loads tissue information from two small tab files. It converts each transcript's
 * EST matches into counts twice, once with each of two converters, under the basenames both and
 * cancer, and it also writes a gene-to-transcript table. Tests only read those shared files and
 * write their outputs under their own file names, so they do not depend on each other's order.
 */
package edu.nornedor.med.icb.tissueinfo.similarity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import edu.priridor.crover.tools.tissue.TissueInfo;
import edu.priridor.crover.tools.tissue.TissueInfoMemoryImpl2;

import it.unimi.dsi.fastutil.objects.ObjectLinkedOpenHashSet;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Writes EST counts from tissue information, then runs TissueESTCountsReader and the TiSimilarity
 * modes on them as a user would.
 */
public class TiSimilarityTest {
    /**
     * A class rule, so one folder lasts for all tests and holds the files that writeCounts
     * creates.
     */
    @ClassRule
    public static final TemporaryFolder TEMP = new TemporaryFolder();
    /**
     * Root of TEMP, set once in setup; every helper resolves file names against it.
     */
    private static File dir;
    /**
     * The child JVMs get no -D options.
     */
    private static final String[] NO_SETTINGS = {};

    /** Transcripts and the ESTs that match them. */
    private static final String[][] MATCHES = {
        {"ENST01", "E1", "E2", "E3"}, {"ENST02", "E1", "E3"}, {"ENST03", "E4", "E5", "E6"}, {"ENST04", "E4", "E6"},
        {"ENST05", "E7", "E8"}, {"ENST06", "E7"}, {"ENST07"}, {"ENST08", "E2", "E4"}, {"ENST09", "E1", "E8"},
        {"ENST10", "E5"}};

    /**
     * Runs once before any test. The order matters: the tissue files must exist before
     * TissueInfoMemoryImpl2 reads them, and both count sets need that info.
     */
    @BeforeClass
    public static void writeCounts() throws Exception {
        dir = TEMP.getRoot();
        // Columns are species, tissue and tissue number; cancer tissues are rows of their own, so
        // liver is 1 and liver/cancer is 2.
        write("ti_to", "Homo sapiens\tliver\t1\nHomo sapiens\tliver/cancer\t2\nHomo sapiens\tbrain\t3\n"
                + "Homo sapiens\tbrain/cancer\t4\nHomo sapiens\tkidney\t5\nMus musculus\tbrain\t6\n");
        // Maps each EST to a tissue number: for example E8 gives 5, kidney, and E6 gives 4,
        // brain/cancer.
        write("ti_seq", "E1\t1\nE2\t1\nE3\t2\nE4\t3\nE5\t3\nE6\t4\nE7\t5\nE8\t5\nE9\t6\n");
        // Only Homo sapiens is passed as the species to keep.
        final TissueInfo info = TissueInfoMemoryImpl2.getInstance(new File(dir, "ti_to").getPath(),
                new File(dir, "ti_seq").getPath(), new String[] {"Homo sapiens"});
        // The same matches go through two converters, into basename both and basename cancer,
        // which readerPrintsTheCountsWritten reads back.
        writeCounts(info, new EstMatch2CuratedCancerTissueCounts(), "both");
        writeCounts(info, new EstMatch2CuratedCancerTissueOnlyCounts(), "cancer");
        // Tab lines of gene and transcript: ENSG1 to ENSG3 have two transcripts each and ENSG4 to
        // ENSG7 one, so gene-wise tests can group transcripts.
        write("g2t", "ENSG1\tENST01\nENSG1\tENST02\nENSG2\tENST03\nENSG2\tENST04\nENSG3\tENST05\nENSG3\tENST06\n"
                + "ENSG4\tENST07\nENSG5\tENST08\nENSG6\tENST09\nENSG7\tENST10\n");
    }

    /**
     * Writes one count set. Tissue names are registered before any convert call, and close comes
     * last so the files named from basename are complete.
     */
    private static void writeCounts(final TissueInfo info, final EstMatch2Counts converter, final String basename)
            throws Exception {
        final TissueESTCountsWriter writer = new TissueESTCountsWriter(new File(dir, basename).getPath());
        // A linked set keeps liver, brain and kidney in the order given to the converter.
        for (final String name : converter.tissue2TissueConditionPairName(info,
                new ObjectLinkedOpenHashSet<String>(new String[] {"liver", "brain", "kidney"}))) {
            writer.registerTissueType(name);
        }
        for (final String[] match : MATCHES) {
            // The first column is the transcript and the rest are its ESTs; ENST07 passes an empty
            // array and still gets a record with no counts.
            converter.convert(match[0], info, writer, Arrays.copyOfRange(match, 1, match.length));
        }
        writer.close();
    }

    private static void write(final String name, final String content) throws IOException {
        MainRunner.write(dir, name, content);
    }

    /**
     * Reads a file from the shared folder as UTF-8, one list entry per line.
     */
    private static List<String> lines(final String name) throws IOException {
        return FileUtils.readLines(new File(dir, name), StandardCharsets.UTF_8.name());
    }

    /**
     * Runs TiSimilarity in a child JVM in the shared folder and returns its merged stdout and
     * stderr.
     */
    private static String tiSimilarity(final String... args) throws Exception {
        return MainRunner.run(dir, NO_SETTINGS, TiSimilarity.class, args);
    }

    @Test
    public void readerPrintsTheCountsWritten() throws Exception {
        // Trace for ENST01: E1 and E2 map to liver and E3 to liver/cancer, giving liver 2 and
        // liver/cancer 1; ENST09 gets E1 for liver and E8 for kidney.
        final String both = MainRunner.run(dir, NO_SETTINGS, TissueESTCountsReader.class, "-b", "both", "-q",
                "ENST01,ENST07,ENST09");
        assertTrue(both, both.contains("Accession: ENST01 [ tissue liver count: 2 ] [ tissue liver/cancer count: 1 ]\n"));
        assertTrue(both, both.contains("Accession: ENST07\n"));
        assertTrue(both, both.contains("Accession: ENST09 [ tissue liver count: 1 ] [ tissue kidney count: 1 ]\n"));
        // The cancer set keeps only cancer tissues. ENST03 (E4 and E5 brain, E6 brain/cancer) and
        // ENST04 each give brain/cancer 1, while ENST05 (E7 and E8, kidney) prints no counts;
        // checking the three lines as one string also fixes their order.
        final String cancer = MainRunner.run(dir, NO_SETTINGS, TissueESTCountsReader.class, "--basename", "cancer");
        assertTrue(cancer, cancer.contains("Accession: ENST03 [ tissue brain/cancer count: 1 ]\n"
                + "Accession: ENST04 [ tissue brain/cancer count: 1 ]\nAccession: ENST05\n"));
    }

    @Test
    public void transcriptListSelectsByCountsAndByGene() throws Exception {
        // Only ENST07 has no matching ESTs, so the zero selection holds just it.
        tiSimilarity("-m", "transcript-list", "-b", "both", "-g", "g2t", "-t", "zero", "-o", "zero.txt");
        assertEquals(Arrays.asList("ENST07"), lines("zero.txt"));
        // With -r 3 the nonzero selection yields three transcripts; the test checks only the size
        // and that ENST07 is absent, not which ones are picked.
        tiSimilarity("-m", "transcript-list", "-b", "both", "-g", "g2t", "-t", "nonzero", "-r", "3", "-o", "sample.txt");
        final List<String> sample = lines("sample.txt");
        assertEquals(3, sample.size());
        assertFalse(sample.contains("ENST07"));
        write("genes", "ENSG3\n");
        // The gene file names ENSG3, which expands to ENST05 and ENST06, written as gene and
        // transcript columns; the lines are sorted because their order is not asserted.
        tiSimilarity("-m", "transcript-list", "-b", "both", "-g", "g2t", "-i", "genes", "-a", "-o", "genes.txt");
        assertEquals(Arrays.asList("ENSG3\tENST05", "ENSG3\tENST06"), sorted(lines("genes.txt")));
    }

    /**
     * Sorts the given list in place and returns that same list.
     */
    private static List<String> sorted(final List<String> list) {
        java.util.Collections.sort(list);
        return list;
    }

    @Test
    public void transcriptListRejectsConflictingOptions() throws Exception {
        write("ids", "ENST01\n");
        // Passing both -i and -t makes the tool print an error instead of a list.
        final String output = tiSimilarity("-m", "transcript-list", "-b", "both", "-g", "g2t", "-t", "all", "-i", "ids");
        assertTrue(output, output.contains("Error! Options -i and -t cannot be used at the same time!"));
        // Without -b the tool prints its usage line.
        final String missing = tiSimilarity("-m", "transcript-list", "-g", "g2t", "-t", "all");
        assertTrue(missing, missing.contains("Usage: java " + TiSimilarity.class.getName()));
    }

    @Test
    public void forwardSearchRanksTheOtherTranscripts() throws Exception {
        // ENST99 is in no count set, so the tool warns about it and skips it, and the other two
        // queries still run.
        write("queries", "ENST01\nENST03\nENST99\n");
        // -k 3 limits the rows: four lines are the header plus three transcripts.
        final String output = tiSimilarity("-m", "forward", "-b", "both", "-i", "queries", "-k", "3", "-o", "fw.txt");
        assertTrue(output, output.contains("Warning! Transcript ENST99 not found in the basename!"));
        final List<String> result = lines("fw.txt");
        assertEquals("transcriptID\tsumOfScores\tsumInvRanks\trank\tspecificityRank", result.get(0));
        assertEquals(4, result.size());
        // ENST08 has one liver and one brain EST, like the two queries together.
        assertTrue(result.get(1), result.get(1).startsWith("ENST08\t1.0\t"));
        // By the header, the last two fields are rank and specificityRank: ENST08 has rank 3 and
        // specificityRank 1, and the third row has 5 and 3.
        assertTrue(result.get(1), result.get(1).endsWith("\t3\t1"));
        assertTrue(result.get(3), result.get(3).endsWith("\t5\t3"));
    }

    @Test
    public void crossValidationReportsRocAucPerFold() throws Exception {
        // Eight transcripts from five genes: ENSG1, ENSG2 and ENSG3 with two each, and ENSG5 and
        // ENSG6 with one each.
        write("cv", "ENST01\nENST02\nENST03\nENST04\nENST05\nENST06\nENST08\nENST09\n");
        // Two folds with -r 7; the AUC figures below are exact printed floats and hold only for
        // these inputs and options.
        final String output = tiSimilarity("-m", "cross-validation", "-b", "both", "-i", "cv", "-g", "g2t", "-x", "2",
                "-r", "7", "--use-rocr", "--rocr-plotfile", "roc", "-o", "cv.txt");
        // With two folds the average is the mean of the minimum and the maximum: (0.6666667 +
        // 0.875) / 2 = 0.77083335.
        assertTrue(output, output.contains("Average value of AUC over cross-validation splits: 0.77083335"));
        assertTrue(output, output.contains("Minimum value of AUC over cross-validation splits: 0.6666667"));
        assertTrue(output, output.contains("Maximum value of AUC over cross-validation splits: 0.875"));
        // The first fold's plot is named from the --rocr-plotfile value, with -0 and .pdf added.
        assertTrue(new File(dir, "roc-0.pdf").length() > 0);
        // ENST09 is the only ENSG6 transcript; its row has the same four leading value columns as
        // the forward header, then its gene.
        assertTrue(lines("cv.txt").toString(), lines("cv.txt").contains("ENST09\t2.728099187873346\t1.3666666666666665\t1\t1\tENSG6\t1"));
        // Five genes in two folds: each gene, the fifth too, is left out once.
        assertEquals(9, lines("cv.txt").size());
    }

    @Test
    public void crossValidationAddsExtraTranscriptsToTheTrainingQueries() throws Exception {
        // Four genes here: ENSG3 with ENST05 and ENST06, and ENSG5, ENSG6 and ENSG7 with one
        // transcript each.
        write("cv-genes", "ENST05\nENST06\nENST08\nENST09\nENST10\n");
        // ENST03 is transcript 2, and ENSG3 (ENST05, ENST06) is gene 2.
        write("extra", "ENST03\n");
        tiSimilarity("-m", "cross-validation", "-b", "both", "-i", "cv-genes", "-g", "g2t", "-x", "2", "-r", "7",
                "-e", "extra", "-o", "cv-extra.txt");
        // Collects the first column of each data row, skipping the header.
        final List<String> left = new java.util.ArrayList<String>();
        final List<String> result = lines("cv-extra.txt");
        for (final String line : result.subList(1, result.size())) {
            left.add(line.split("\t")[0]);
        }
        // ENST03 is added only as a training query: the result rows name exactly the five listed
        // transcripts and never ENST03.
        assertEquals(Arrays.asList("ENST05", "ENST06", "ENST08", "ENST09", "ENST10"), sorted(left));
    }

    @Test
    public void writerWithoutRecordsWritesZeroTissueTotals() throws Exception {
        // Runs in this JVM and writes below the shared folder under the basename none.
        final TissueESTCountsWriter writer = new TissueESTCountsWriter(new File(dir, "none").getPath());
        writer.registerTissueType("liver");
        writer.close();
        // With no records, close still writes each registered tissue with total 0, plus a
        // properties file.
        assertEquals(Arrays.asList("liver\t0"), lines("none.tissue-est-counts"));
        assertTrue(new File(dir, "none.properties").exists());
    }
}
