package com.oracle.jipher.pki;

import com.oracle.jipher.pki.internal.Version;

/**
 * This class provides information about the Jipher PKI provider.
 * It can be used to obtain the version of the Jipher provider.
 */
public final class LibraryInfo {
    
    /**
     * Obtain a string indicating the specific Jipher PKI version.
     *
     * @return A string representing the Jipher PKI version.
     */
    public static String version(){
        return Version.version();
    }
    
    /**
     * Obtain a string containing information about this Jipher PKI library.
     *
     * @return String The string containing information about this library.
     */
    public static String info() {
        // The result is the fixed prefix followed directly by the version string, with no space
        // after the "v".
        return "Oracle Jipher PKI v" + version();
    }
    
    /**
     * Simple main method.
     *
     * @throws Exception
     *          If an exceptional event occurs.
     */
    public static void main(String[] args) throws Exception {
        // Prints the library name and version to standard output; any arguments are ignored.
        System.out.println(info());
    }

}
