package edu.priridor.crover.tables.readers;

/**
 * The text read is not a well-formed table.
 */
public class SyntaxErrorException extends Exception {
    public SyntaxErrorException(final String message) {
        super(message);
    }
}
