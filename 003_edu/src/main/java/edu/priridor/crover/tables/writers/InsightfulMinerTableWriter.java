package edu.priridor.crover.tables.writers;

import edu.priridor.crover.tables.ArrayTable;
import edu.priridor.crover.tables.InvalidColumnException;

import java.io.IOException;
import java.io.Writer;

/**
 * Writes a table for Insightful Miner: the data as comma-separated text with a header line, and
 * a description of the data file's columns (name and Miner type, continuous or string).
 */
public final class InsightfulMinerTableWriter {
    private InsightfulMinerTableWriter() {
    }

    /**
     * @param table the table to write
     * @param dataWriter receives the data
     * @param descriptionWriter receives the column description
     * @param dataFilename the name of the data file, named in the description
     */
    public static void write(final ArrayTable table, final Writer dataWriter, final Writer descriptionWriter,
                             final String dataFilename) throws IOException, InvalidColumnException {
        for (int column = 0; column < table.getColumnNumber(); column++) {
            dataWriter.write((column == 0 ? "" : ",") + table.getIdentifier(column));
        }
        dataWriter.write('\n');
        for (int row = 0; row < table.getRowNumber(); row++) {
            for (int column = 0; column < table.getColumnNumber(); column++) {
                dataWriter.write((column == 0 ? "" : ",") + table.getValue(column, row));
            }
            dataWriter.write('\n');
        }
        dataWriter.flush();
        descriptionWriter.write("# columns of " + dataFilename + '\n');
        for (int column = 0; column < table.getColumnNumber(); column++) {
            descriptionWriter.write(table.getIdentifier(column) + '\t'
                    + (table.getType(column) == Double.class ? "continuous" : "string") + '\n');
        }
        descriptionWriter.flush();
    }
}
