package com.oracle.jipher.internal.common;

/** Class to provide versioning information for the Jipher release. */
public final class Version {
    private Version() { }

    private static final String VER = "10.32";

    /**
     * Kept separate from VER so it must stay parseable by Double.valueOf, for example "10.32"
     * gives 10.32.
     */
    private static final String VER_DOUBLE = "10.32";

    /**
     * Returns the Jipher version as a String.
     *
     * @return the version
     */
    public static String version() {
        return VER;
    }

    /**
     * Returns the Jipher version as a double.
     *
     * @return the version
     */
    public static double versionDouble() {
        try {
            return Double.valueOf(VER_DOUBLE);
        } catch(NumberFormatException e) {
            // A version string that does not parse as a decimal number yields 0.0 rather than
            // throwing, so callers always get a value.
            return 0.0;
        }
    }
}
