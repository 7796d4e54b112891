/*
 * Runs the tissue info, NCBI sequence and genotype table tools on tiny inputs written to a fresh
 * temporary folder, mostly by starting their mains in a child JVM with that folder as the working
 * directory. Two tests need external programs. One builds a protein BLAST database with
 * makeblastdb and reads it back through fastacmd. The other puts a shell script named fastacmd in
 * the folder and checks that the process it starts gets stopped. The CSV test calls the reader in
 * this JVM on an in-memory string.
 */
package edu.priridor.crover;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import edu.nornedor.med.icb.tissueinfo.similarity.MainRunner;
import edu.nornedor.med.icb.tools.FilterTransposeGenotypeTable;
import edu.priridor.crover.tables.readers.CSVReader;
import edu.priridor.crover.tables.readers.SyntaxErrorException;
import edu.priridor.crover.tools.tissue.TissueInfoMemoryImpl2;
import edu.priridor.crover.util.NCBISequences;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the tissue info, sequence and genotype table tools from their mains on small input.
 */
public class CroverToolsTest {
    @Rule
    public final TemporaryFolder temp = new TemporaryFolder();
    private static final String[] NO_SETTINGS = {};

    private void write(final String name, final String content) throws IOException {
        MainRunner.write(temp.getRoot(), name, content);
    }

    @Test
    public void tissueInfoLooksUpTheTissuesOfHumanEsts() throws Exception {
        // The main gets no arguments; the test relies on it reading ti_to and ti_seq from its
        // working directory.
        write("ti_to", "Homo sapiens\tliver\t1\nHomo sapiens\tbrain\t2\nMus musculus\theart\t3\n");
        // AA021633 maps to tissue 3, a mouse heart, and to 2, brain; the expected line lists only
        // liver and brain.
        write("ti_seq", "AA000008\t1\nAA021633\t3\nAA021633\t2\n");
        final String output = MainRunner.run(temp.getRoot(), NO_SETTINGS, TissueInfoMemoryImpl2.class);
        assertTrue(output, output.contains("AA000008, AA021633 : liver brain \n"));
    }

    @Test
    public void ncbiSequencesReadsTheDefinitionLineWithFastacmd() throws Exception {
        write("sw.fa", ">143B_HUMAN 14-3-3 protein beta/alpha\nMTMDKSELVQKAKLAEQAERYDDMAAAMKAVTEQGHELSNEERNLLSV\n");
        // -parse_seqids keeps 143B_HUMAN usable as a lookup id, and inheritIO sends the tool's
        // output to the test console; makeblastdb must be on the PATH.
        final Process makeblastdb = new ProcessBuilder("makeblastdb", "-in", "sw.fa", "-dbtype", "prot",
                "-parse_seqids", "-out", "sw").directory(temp.getRoot()).inheritIO().start();
        assertEquals(0, makeblastdb.waitFor());
        // These -D settings go to the child JVM; fastacmd is given without a directory, so it must
        // be found on the PATH.
        final String path = "-Dblast.database.path=" + temp.getRoot().getPath();
        // The list starts with a database that does not exist, so the definition has to come from
        // sw.
        final String found = MainRunner.run(temp.getRoot(), new String[] {path, "-Dfastacmd.executable.path=fastacmd",
            "-Dblast.database.list=missing,sw"}, NCBISequences.class);
        assertTrue(found, found.contains("The definition line for 143B_HUMAN is 14-3-3 protein beta/alpha"));
        // With only the missing database, the fixed text no definition found is printed.
        final String notFound = MainRunner.run(temp.getRoot(), new String[] {path,
            "-Dfastacmd.executable.path=fastacmd", "-Dblast.database.list=missing"}, NCBISequences.class);
        assertTrue(notFound, notFound.contains("The definition line for 143B_HUMAN is no definition found"));
    }

    @Test
    public void ncbiSequencesStopsFastacmdAfterTheDefinitionLine() throws Exception {
        // exec makes sleep replace the shell, so the process keeps running for 30 seconds after
        // printing the definition line.
        write("fastacmd", "#!/bin/sh\necho '>X1 slow protein'\nexec sleep 30\n");
        final File fastacmd = new File(temp.getRoot(), "fastacmd");
        assertTrue(fastacmd.setExecutable(true));
        // Set in this JVM because getDefLine runs here; it is cleared in finally so later tests do
        // not see it.
        System.setProperty("fastacmd.executable.path", fastacmd.getPath());
        try {
            assertEquals("slow protein", new NCBISequences().getDefLine("X1", "sw"));
        } finally {
            System.clearProperty("fastacmd.executable.path");
        }
        // Polls for up to 5 seconds, well under the 30-second sleep, for a child process whose
        // command ends in sleep; the test fails if one is still there after the deadline.
        final long deadline = System.currentTimeMillis() + 5000;
        while (ProcessHandle.current().children().anyMatch(child -> child.info().command().orElse("").endsWith("sleep"))) {
            assertTrue("fastacmd still runs", System.currentTimeMillis() < deadline);
            Thread.sleep(100);
        }
    }

    @Test
    public void genotypeTableIsFilteredToTheSelectedSnpsAndTransposed() throws Exception {
        // Written below the working directory under these relative paths, because the main is run
        // with no input arguments.
        write("h:/projects/LOAD/iSelectCopy/LOADvsControls.csv", "sample,rs1,rs2,rs3\nS1,0,1,2\nS2,1,1,0\n");
        write("h:/projects/LOAD/iSelectCopy/SNP-selection.txt", "rs1\nrs3\n");
        final File out = new File(temp.getRoot(), "out.txt");
        MainRunner.run(temp.getRoot(), NO_SETTINGS, FilterTransposeGenotypeTable.class);
        List<String> lines = FileUtils.readLines(out, StandardCharsets.UTF_8.name());
        // Only rs1 and rs3 are kept and the values come back as doubles; just the first three
        // lines are compared because more follow.
        assertEquals(Arrays.asList("sample,rs1,rs3", "S1,0.0,2.0", "S2,1.0,0.0"), lines.subList(0, 3));
        // --transpose turns the SNP columns into rows and overwrites out.txt.
        MainRunner.run(temp.getRoot(), NO_SETTINGS, FilterTransposeGenotypeTable.class, "--transpose");
        lines = FileUtils.readLines(out, StandardCharsets.UTF_8.name());
        assertEquals(Arrays.asList("sample,S1,S2", "rs1,0.0,1.0", "rs3,2.0,0.0"), lines.subList(0, 3));
        // Some line of the transposed output pairs S2 with continuous.
        assertTrue(lines.toString(), lines.contains("S2\tcontinuous"));
    }

    @Test
    public void csvRowOfTheWrongLengthIsASyntaxError() throws Exception {
        try {
            // The header has two fields but row 2 has three.
            new CSVReader().read(new StringReader("sample,rs1\nS1,0,1\n"));
            // Reached only if read returns without an exception.
            fail("a row with more fields than the header was read");
        } catch (SyntaxErrorException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("Line 2 has 3"));
        }
    }
}
