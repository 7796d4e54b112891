package edu.priridor.crover.cli;

/**
 * Command line and settings helpers. Options are read from the argument array as "key value"
 * pairs; settings are Java system properties (java -Dname=value ...).
 */
public final class CLI {
    private CLI() {
    }

    /**
     * Returns the argument that follows the first occurrence of key, or the default when the key
     * is absent or is the last argument.
     */
    public static String getOption(final String[] args, final String key, final String defaultValue) {
        for (int i = 0; i < args.length - 1; i++) {
            if (key.equals(args[i])) {
                return args[i + 1];
            }
        }
        return defaultValue;
    }

    /**
     * Same as {@link #getOption(String[], String, String)} for an integer value.
     *
     * @throws NumberFormatException if the value given is not an integer
     */
    public static int getIntOption(final String[] args, final String key, final int defaultValue) {
        final String value = getOption(args, key, null);
        return value == null ? defaultValue : Integer.parseInt(value);
    }

    /**
     * True when the keyword is one of the arguments.
     */
    public static boolean isKeywordGiven(final String[] args, final String keyword) {
        for (final String arg : args) {
            if (keyword.equals(arg)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The value of a setting, or null when it is not set.
     */
    public static String getProperty(final String name) {
        return System.getProperty(name);
    }

    /**
     * The value of a setting, or the default when it is not set.
     */
    public static String getProperty(final String name, final String defaultValue) {
        return System.getProperty(name, defaultValue);
    }
}
