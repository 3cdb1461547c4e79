package com.oracle.jipher.pki.internal;

/**
 * Get build version.
 * 
 */
public class Version {
    // VER_DOUBLE is VER in a form that can be parsed as a double.
    private static final String VER = "10.15";
    /**
     * Must stay in a form Double can parse; it is kept separate from VER for that reason.
     */
    private static final String VER_DOUBLE = "10.15";

    public static String version() {
        return VER;
    }

    /**
     * Return the double representation of the version.
     */
    public static double versionDouble() {
        try {
            // Falls back to 0.0 if VER_DOUBLE is not a valid double.
            return Double.valueOf(VER_DOUBLE).doubleValue();
        }
        catch (java.lang.NumberFormatException ne) {
            return 0.0;
        }
    }
}
