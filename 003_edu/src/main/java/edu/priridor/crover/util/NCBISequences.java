package edu.priridor.crover.util;

import edu.priridor.crover.cli.CLI;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.StringTokenizer;

import org.apache.commons.io.IOUtils;

/**
 * Looks up sequence definition lines in local BLAST databases. It uses the locally installed fastacmd program.
 */
public class NCBISequences {

    private static final String prefix = ">";
    private static final String DEFAULT_DEF_LINE = "no definition found";

    public String getDefLine(String ac) {
        String dbs = CLI.getProperty("blast.database.list");
        if (dbs == null) {
            dbs = "est,nr,nt,sw,est_human,est_mouse,hcontigs,vector";
        }

        //split the comma-separated database list
        StringTokenizer st = new StringTokenizer(dbs, ",");
        // StringTokenizer skips empty fields between commas, so ",," adds no entry.
        String[] databases = new String[st.countTokens()];
        int i = 0;
        while (st.hasMoreTokens()) {
            databases[i] = st.nextToken().trim();
            i++;
        }

        //loop through the databases until we find a definition line
        int numDbs = databases.length;
        // Databases are tried in list order and the first non-null line wins.
        for (int x = 0; x < numDbs; x++) {
            String line = getDefLine(ac, databases[x]);
            if (line != null) {
                return line;
            }
        }

        //if we couldn't find anything, return something
        return DEFAULT_DEF_LINE;
    }

    /**
     * Retrieves the definition line for the accession
     * @param ac the accession to get
     * @param database the database to search
     * @return the definition line, or null if none was read or an IO error occurred
     */
    public String getDefLine(String ac, String database) {
        Process process = null;
        try {
            String cmd_path = CLI.getProperty("fastacmd.executable.path");
            String dbPath = CLI.getProperty("blast.database.path");

            if (cmd_path == null) {
                cmd_path = "/home/appuser/bin/fastacmd.mips";
            }

            if (dbPath == null) {
                dbPath = "/data/db/blast";
            }

            // The array form of exec runs no shell, so the accession stays one argument even if it
            // holds spaces.
            process = Runtime.getRuntime().exec(new String[] {cmd_path, "-d", dbPath + "/" + database, "-s", ac});
            InputStream is = process.getInputStream();
            BufferedReader br = new BufferedReader(new InputStreamReader(is));

            // Only the first output line is read; null means nothing came on standard output, and
            // the caller moves on to the next database.
            String line = br.readLine();

            if(line == null) {
                return  line;
            }
            return getDef(line);
        } catch (IOException ioe) {
            //treat an IO error as no definition found in this database
        } finally {
            // Only the first line is needed: stop fastacmd and release its pipes.
            if (process != null) {
                IOUtils.closeQuietly(process.getInputStream());
                process.destroy();
            }
        }
        return null;
    }

    private String getDef(String line) {
        if (line == null) {
            return line;
        }
        if (line.startsWith(prefix)) {
            // With no space after the prefix, indexOf gives -1 and substring(0) returns the whole
            // line, ">" included; ">X1 some protein" yields "some protein".
            int endAc = line.indexOf(' ');
            return line.substring(endAc + 1);
        } else {
            return line;
        }
    }

    // for testing
    public static void main(String[] args) {
        String accession = "143B_HUMAN";
        NCBISequences ncbi = new NCBISequences();
        String defline = ncbi.getDefLine(accession);
        System.out.println("The definition line for " + accession + " is " + defline);
    }
}
