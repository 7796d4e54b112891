package edu.nornedor.med.icb.util;

import java.security.SecureRandom;

/**
 * String helpers.
 */
public final class ICBStringUtils {
    /** Characters a random string is made of. */
    private static final String RANDOM_CHARS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";

    /** Length of the strings made by {@link #generateRandomString()}. */
    private static final int RANDOM_STRING_LENGTH = 8;

    private static final SecureRandom RANDOM = new SecureRandom();

    private ICBStringUtils() {
    }

    /**
     * Makes a random string of letters and digits, for example to tag one executed command.
     *
     * @return a new random string of eight letters and digits
     */
    public static String generateRandomString() {
        final StringBuilder result = new StringBuilder(RANDOM_STRING_LENGTH);
        for (int i = 0; i < RANDOM_STRING_LENGTH; i++) {
            result.append(RANDOM_CHARS.charAt(RANDOM.nextInt(RANDOM_CHARS.length())));
        }
        return result.toString();
    }
}
