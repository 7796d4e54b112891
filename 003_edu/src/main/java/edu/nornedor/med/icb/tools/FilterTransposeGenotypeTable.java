/*
 * Reads a set of column names, one per line, and hands it to a CSV table reader as its column
 * filter. It then reads the table, transposes it if asked, prints it to standard output and writes
 * it to out.txt. The input and filter paths are fixed in the code, and only the --transpose
 * keyword is read from the arguments. The filter has to be set before read is called for it to
 * apply to the table.
 */
package edu.nornedor.med.icb.tools;

import edu.priridor.crover.cli.CLI;
import edu.priridor.crover.tables.ArrayTable;
import edu.priridor.crover.tables.ColumnTypeException;
import edu.priridor.crover.tables.DefineColumnFromRow;
import edu.priridor.crover.tables.InvalidColumnException;
import edu.priridor.crover.tables.TypeMismatchException;
import edu.priridor.crover.tables.readers.CSVReader;
import edu.priridor.crover.tables.readers.SyntaxErrorException;
import edu.priridor.crover.tables.writers.InsightfulMinerTableWriter;

import it.unimi.dsi.fastutil.objects.ObjectOpenHashSet;
import it.unimi.dsi.fastutil.objects.ObjectSet;
import it.unimi.dsi.io.FastBufferedReader;

import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

import org.apache.commons.io.LineIterator;

/**
 * Filters the columns of a genotype table by a set of identifiers read from a file
 * and optionally transposes the resulting table.
 */
public class FilterTransposeGenotypeTable {
    public static void main(final String[] args) {
        final CSVReader tableReader = new CSVReader();
        String filename = "h:/projects/LOAD/iSelectCopy/LOADvsControls.csv";
        // Column names to keep. A name repeated in the filter file is stored once.
        final ObjectSet<String> filter = new ObjectOpenHashSet<String>();
        try {
            final String filterFilename = "h:/projects/LOAD/iSelectCopy/SNP-selection.txt";

            final LineIterator lines = new LineIterator(new FileReader(filterFilename));

            // An empty filter file ends the process with status 10 before the table is read.
            if (!lines.hasNext()) {
                System.out.println("Cannot read " + filterFilename);
                System.exit(10);
            } else {
                while (lines.hasNext()) {
                    String line = lines.next();
                    filter.add(line);
                }
            }
            lines.close();
            tableReader.setColumnFilter(filter);

            final FastBufferedReader tableFileReader = new FastBufferedReader(new FileReader(filename));
            ArrayTable table = tableReader.read(tableFileReader);
            tableFileReader.close();

            // Without --transpose, this same table object is what gets printed and written.
            ArrayTable transpose = table;

            final boolean transposeTable = CLI.isKeywordGiven(args, "--transpose");

            if (transposeTable) {
                DefineColumnFromRow helper = new DefineColumnFromRow(0);
                transpose = table.transpose(helper);
            }
            final String outputFilename = "out.txt";
            final FileWriter writer = new FileWriter(outputFilename);

            System.out.println(transpose.toString(transpose, false));
            // The same FileWriter is passed as both writer arguments, along with the output
            // filename. It is closed only after write returns.
            InsightfulMinerTableWriter.write(transpose, writer, writer, outputFilename);
            writer.close();
        } catch (IOException e) {
            // Every handled error is printed and ends the process with status 10.
            e.printStackTrace();
            System.exit(10);
        } catch (SyntaxErrorException e) {
            e.printStackTrace();
            System.exit(10);
        } catch (InvalidColumnException e) {
            e.printStackTrace();
            System.exit(10);
        } catch (ColumnTypeException e) {
            e.printStackTrace();
            System.exit(10);
        } catch (TypeMismatchException e) {
            e.printStackTrace();
            System.exit(10);
        }


    }
}
