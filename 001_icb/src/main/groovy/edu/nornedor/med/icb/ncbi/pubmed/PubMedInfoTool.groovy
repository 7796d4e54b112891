/*
 * Patterns and text clean-up shared by PubMedInfo and the PubMed formatters.
 */
package edu.nornedor.med.icb.ncbi.pubmed

import edu.nornedor.med.icb.util.ICBStringNormalizer

import java.util.regex.Pattern

class PubMedInfoTool {
    /**
     * Matches every character that is not a letter or a digit.
     */
    public static final Pattern NON_ALPHA_NUM_PATTERN = Pattern.compile('[^a-zA-Z0-9]')

    /**
     * Matches a line break: \r\n, \n or \r.
     */
    public static final Pattern NEWLINE_PATTERN = Pattern.compile('\r\n|\n|\r')

    /**
     * Replaces line breaks with spaces and strips accents, so "Mu\u00f1oz\nA" gives "Munoz A".
     */
    static String cleanAccentsAndNewlines(String value) {
        if (value == null) {
            return null
        }
        return ICBStringNormalizer.removeAccents(NEWLINE_PATTERN.matcher(value).replaceAll(' '))
    }
}
