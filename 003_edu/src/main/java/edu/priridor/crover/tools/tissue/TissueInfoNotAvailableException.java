package edu.priridor.crover.tools.tissue;

/**
 * Tissue information could not be read or the operation is not supported by the store.
 */
public class TissueInfoNotAvailableException extends Exception {
    public TissueInfoNotAvailableException(final String message) {
        super(message);
    }
}
