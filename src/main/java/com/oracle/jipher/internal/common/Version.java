package com.oracle.jipher.internal.common;

/**
 * Provides toolkit version information.
 */
public final class Version {
    
    private final static String VER = "10.34";
    /**
     * Kept separate from VER so it can hold text that parses as a double; "10.34" gives 10.34.
     */
    private final static String VER_DOUBLE = "10.34";
    
    private Version() {
    }
    
    /**
     * Obtain toolkit version string.
     * @return a String identifying the toolkit release. It is
     * expressed in a form of "major.minor".
     */
    public static String version() {
        return VER;
    }
    
    /**
     * Obtain toolkit version number.
     * @return a double value identifying the toolkit release. It is
     * expressed in a form of "major.minor".
     */
    public static double versionDouble() {
        // If the version text does not parse as a number, this returns 0 and does not throw.
        try {
            return Double.valueOf(VER_DOUBLE);
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
