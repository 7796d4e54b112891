package edu.priridor.crover.tables;

/**
 * A value whose type differs from the type of its column.
 */
public class TypeMismatchException extends Exception {
    public TypeMismatchException(final String message) {
        super(message);
    }
}
