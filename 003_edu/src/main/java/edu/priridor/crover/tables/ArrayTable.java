package edu.priridor.crover.tables;

import java.util.ArrayList;
import java.util.List;

/**
 * A table held in memory as a list of columns. Each column has an identifier and a type, String
 * or Double, and all columns have the same number of rows.
 */
public class ArrayTable {
    private final List<String> identifiers = new ArrayList<String>();
    private final List<Class<?>> types = new ArrayList<Class<?>>();
    private final List<List<Object>> columns = new ArrayList<List<Object>>();

    /**
     * Adds an empty column.
     *
     * @return the index of the new column
     * @throws ColumnTypeException if the type is neither String nor Double
     */
    public int addColumn(final String identifier, final Class<?> type) throws ColumnTypeException {
        if (type != String.class && type != Double.class) {
            throw new ColumnTypeException("Column " + identifier + " cannot hold values of type " + type.getName());
        }
        identifiers.add(identifier);
        types.add(type);
        columns.add(new ArrayList<Object>());
        return columns.size() - 1;
    }

    /**
     * Appends a value at the end of a column.
     */
    public void appendValue(final int column, final Object value)
            throws InvalidColumnException, TypeMismatchException {
        checkColumn(column);
        if (value != null && !types.get(column).isInstance(value)) {
            throw new TypeMismatchException("Column " + identifiers.get(column) + " holds "
                    + types.get(column).getSimpleName() + " values, not " + value.getClass().getSimpleName());
        }
        columns.get(column).add(value);
    }

    public Object getValue(final int column, final int row) throws InvalidColumnException {
        checkColumn(column);
        return columns.get(column).get(row);
    }

    public String getIdentifier(final int column) throws InvalidColumnException {
        checkColumn(column);
        return identifiers.get(column);
    }

    public Class<?> getType(final int column) throws InvalidColumnException {
        checkColumn(column);
        return types.get(column);
    }

    public int getColumnNumber() {
        return columns.size();
    }

    public int getRowNumber() {
        return columns.isEmpty() ? 0 : columns.get(0).size();
    }

    private void checkColumn(final int column) throws InvalidColumnException {
        if (column < 0 || column >= columns.size()) {
            throw new InvalidColumnException("No column " + column + " in a table of " + columns.size() + " columns");
        }
    }

    /**
     * Turns rows into columns as the helper says. A new column is numeric only when all the
     * values it receives are numbers.
     */
    public ArrayTable transpose(final DefineColumnFromRow helper)
            throws InvalidColumnException, TypeMismatchException, ColumnTypeException {
        final int idColumn = helper.getIdentifierColumn();
        checkColumn(idColumn);
        final ArrayTable result = new ArrayTable();
        final int first = result.addColumn(identifiers.get(idColumn), String.class);
        for (int column = 0; column < columns.size(); column++) {
            if (column != idColumn) {
                result.appendValue(first, identifiers.get(column));
            }
        }
        for (int row = 0; row < getRowNumber(); row++) {
            boolean numeric = true;
            for (int column = 0; column < columns.size(); column++) {
                numeric &= column == idColumn || types.get(column) == Double.class;
            }
            final int newColumn = result.addColumn(String.valueOf(getValue(idColumn, row)),
                    numeric ? Double.class : String.class);
            for (int column = 0; column < columns.size(); column++) {
                if (column != idColumn) {
                    final Object value = getValue(column, row);
                    result.appendValue(newColumn, numeric || value == null ? value : String.valueOf(value));
                }
            }
        }
        return result;
    }

    /**
     * Renders a table as tab-separated text: a header of column identifiers (with their types in
     * brackets when showTypes is true), then one line per row.
     */
    public String toString(final ArrayTable table, final boolean showTypes) {
        final StringBuilder text = new StringBuilder();
        for (int column = 0; column < table.getColumnNumber(); column++) {
            text.append(column == 0 ? "" : "\t").append(table.identifiers.get(column));
            if (showTypes) {
                text.append(" [").append(table.types.get(column).getSimpleName()).append(']');
            }
        }
        text.append('\n');
        for (int row = 0; row < table.getRowNumber(); row++) {
            for (int column = 0; column < table.getColumnNumber(); column++) {
                text.append(column == 0 ? "" : "\t").append(table.columns.get(column).get(row));
            }
            text.append('\n');
        }
        return text.toString();
    }
}
