package edu.nornedor.med.icb.util;

import java.text.Normalizer;
import java.util.regex.Pattern;

/**
 * String normalization helpers.
 */
public final class ICBStringNormalizer {
    /** Combining marks left behind when accented characters are decomposed. */
    private static final Pattern COMBINING_MARKS = Pattern.compile("\\p{InCombiningDiacriticalMarks}+");

    private ICBStringNormalizer() {
    }

    /**
     * Removes accents from the letters of a string, for example "Müller-Pérez" gives "Muller-Perez".
     *
     * @param value the string to clean, may be null
     * @return the string without accents, or null for null
     */
    public static String removeAccents(final String value) {
        if (value == null) {
            return null;
        }
        return COMBINING_MARKS.matcher(Normalizer.normalize(value, Normalizer.Form.NFD)).replaceAll("");
    }
}
