package edu.priridor.crover.tables;

/**
 * A column index or identifier that the table does not have.
 */
public class InvalidColumnException extends Exception {
    public InvalidColumnException(final String message) {
        super(message);
    }
}
