package edu.priridor.crover.tables;

/**
 * Tells {@link ArrayTable#transpose(DefineColumnFromRow)} how to turn rows into columns: each row
 * becomes a column named by the row's value in the given column, and that column's identifier
 * names the first column of the result, which holds the other columns' identifiers.
 */
public class DefineColumnFromRow {
    private final int identifierColumn;

    /**
     * @param identifierColumn index of the column whose values name the new columns
     */
    public DefineColumnFromRow(final int identifierColumn) {
        this.identifierColumn = identifierColumn;
    }

    public int getIdentifierColumn() {
        return identifierColumn;
    }
}
