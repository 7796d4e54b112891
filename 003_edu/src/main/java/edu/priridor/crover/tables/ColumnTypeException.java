package edu.priridor.crover.tables;

/**
 * A column was given a type that a table cannot hold.
 */
public class ColumnTypeException extends Exception {
    public ColumnTypeException(final String message) {
        super(message);
    }
}
