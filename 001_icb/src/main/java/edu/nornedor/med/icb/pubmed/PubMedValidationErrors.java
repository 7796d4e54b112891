package edu.nornedor.med.icb.pubmed;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;

/**
 *  This Class holds PubMed Id validation errors
 *
 *
 */
public class PubMedValidationErrors {

    /**
     * Map of error codes.
     */
    private static final Map<codes, String> ERROR_MAP;

    static {
        // Every codes constant needs an entry here, or its messages read "null" and
        // getErrorMessage returns null.
        ERROR_MAP = new HashMap<codes, String>();
        ERROR_MAP.put(codes.INVALID_PUB_MED_ID, "Invalid PubMed ID");
        ERROR_MAP.put(codes.GENERIC_VALIDATION_ERROR, "An Error has occured");
        ERROR_MAP.put(codes.ZERO_PUB_MED_ID, "PubMed ID must be greater than 0");
    }

    /**
     *   Adds an error to the current list with additional details
     *
     * @param code the error code
     * @param additionalDetails the addt'l details to append to the descrip
     */
    public final void addError(final codes code, final String additionalDetails) {
        // Codes and messages are appended together, so both lists stay the same length and in the
        // same order.
        errorCodes.add(code);
        // Example: ZERO_PUB_MED_ID with "id=0" gives "PubMed ID must be greater than 0 -->  id=0".
        errors.add(ERROR_MAP.get(code) + " -->  " + additionalDetails);
    }
    /**
     * Returns an error description for an error code
     * @param code the error code
     * @return String the error description
     */
    public final String getErrorMessage(final codes code) {
        return ERROR_MAP.get(code);
    }

    /**
     *   Adds an error to the current list with default details
     *
     * @param code the error code
     */
    public final void addError(final codes code) {
        addError(code, "No additional details available");
    }

    /**
     * Returns a list of errors
     * @return Collection List<String> of error messages
     */
    public final Collection<String> getErrors() {
        // Returns the internal list itself, so caller changes alter this object's state.
        return errors;
    }
    /**
     * Returns a list of error codes
     * @return Collection List<codes> of error codes
     */
    public final Collection<codes> getErrorCodes() {
        return errorCodes;
    }
    /**
     * Determines weather or not there are any errors
     * @return boolean true if errors
     */
    public final boolean hasErrors() {
        // Checks only messages; since both lists grow together, this matches errorCodes being
        // empty.
        return (!errors.isEmpty());
    }

    /**
     *returns the error messages buffer
     */
    @Override
    public final String toString() {
        final StringBuffer msgs = new StringBuffer();
        if (errors != null && errors.size() > 0) {
            for (final Iterator<String> iter = errors.iterator(); iter.hasNext();) {
                msgs.append(iter.next());
                // Newline goes only between messages, never after the last.
                if (iter.hasNext()) {
                    msgs.append('\n');
                }
            }
        } else {
            msgs.append("No Errors Found.");
        }
        return msgs.toString();
    }

    /**
        * passes validation errors to logger
        * @param  log - the logger to use
        */
        public final void error(final Log log) {
            // With no errors, a single info line is logged and error() is never called on the log.
            if (errors == null || errors.size() <= 0) {
                log.info("No validation errors found.");
            } else {
                for (String error : errors) {
                    log.error(error);
                }
                for (codes code : errorCodes) {
                    log.info("error code is : " + code);
                }
            }
        }

    /**
     *    Error codes
     */
    public enum codes {
        /**
         * The pubmed id is invalid.
         */
        INVALID_PUB_MED_ID,

        /**
         * A generic validation error.
         */
        GENERIC_VALIDATION_ERROR,

        /**
         * pubmed id is zero
         */
        ZERO_PUB_MED_ID;


    }

    /**
    *  List of errors from validation.
    */
    private List<String> errors;

    /**
    *  List of error codes from validation.
    */
    private List<codes> errorCodes;

    /**
    *   Default ctor.
    */
    public PubMedValidationErrors() {
        errors = new LinkedList<String>();
        errorCodes = new LinkedList<codes>();
    }
}
