/*
 * Parses comma-separated text into an ArrayTable in two passes. First it reads all non-empty lines
 * into memory and checks that each has as many fields as the header. Then it builds the table one
 * column at a time, typing each kept column as Double only when every trimmed value in it parses
 * as a double. A column filter, if set, drops columns by their trimmed header name.
 */
package edu.priridor.crover.tables.readers;

import edu.priridor.crover.tables.ArrayTable;
import edu.priridor.crover.tables.ColumnTypeException;
import edu.priridor.crover.tables.InvalidColumnException;
import edu.priridor.crover.tables.TypeMismatchException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Reads a comma-separated table whose first line holds the column identifiers. A column whose
 * values all read as numbers becomes a Double column, any other a String column. Empty lines are
 * skipped.
 */
public class CSVReader {
    /**
     * Null means every column is kept.
     */
    private Set<String> columnFilter;

    /**
     * Keeps only the first column (the row identifiers) and the columns named in the filter; null
     * keeps all columns.
     */
    public void setColumnFilter(final Set<String> columnFilter) {
        this.columnFilter = columnFilter;
    }

    public ArrayTable read(final Reader input) throws IOException, SyntaxErrorException,
            InvalidColumnException, ColumnTypeException, TypeMismatchException {
        final BufferedReader reader = new BufferedReader(input);
        final String header = reader.readLine();
        // Empty input has no header and is rejected.
        if (header == null) {
            throw new SyntaxErrorException("The table has no header line");
        }
        // The limit -1 keeps trailing empty fields, so "a,b," splits into 3 fields; the row check
        // below relies on this.
        final String[] identifiers = header.split(",", -1);
        final List<String[]> rows = new ArrayList<String[]>();
        String line;
        while ((line = reader.readLine()) != null) {
            if (line.trim().length() == 0) {
                continue;
            }
            final String[] fields = line.split(",", -1);
            if (fields.length != identifiers.length) {
                throw new SyntaxErrorException("Line " + (rows.size() + 2) + " has " + fields.length
                        + " fields where the header has " + identifiers.length);
            }
            rows.add(fields);
        }
        final ArrayTable table = new ArrayTable();
        for (int column = 0; column < identifiers.length; column++) {
            final String identifier = identifiers[column].trim();
            // Column 0 holds the row identifiers and is always kept, whatever the filter holds.
            if (column > 0 && columnFilter != null && !columnFilter.contains(identifier)) {
                continue;
            }
            // A table with no data rows gets only String columns.
            boolean numeric = !rows.isEmpty();
            for (final String[] fields : rows) {
                // A single non-number makes the whole column String; for example "1", "2.5", "x"
                // is String, and so is a column with one empty field.
                numeric &= isNumber(fields[column].trim());
            }
            final int index = table.addColumn(identifier, numeric ? Double.class : String.class);
            for (final String[] fields : rows) {
                final String value = fields[column].trim();
                // Numeric values are parsed again into Double objects; String values are stored
                // trimmed.
                table.appendValue(index, numeric ? Double.valueOf(value) : value);
            }
        }
        return table;
    }

    private static boolean isNumber(final String value) {
        try {
            // The parsed value is thrown away; only whether parsing succeeds matters.
            Double.parseDouble(value);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
