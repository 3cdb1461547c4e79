/*
 * Fills a new byte array of the requested length from one SecureRandom that every caller shares.
 */
package com.oracle.jipher.pki.internal;

import java.security.SecureRandom;

/**
 * Random bytes generator.
 */
public class RandBytes {
    
    private static final SecureRandom RAND = new SecureRandom();
    
    public static byte[] generate(int num) {
        byte[] bytes = new byte[num];
        RAND.nextBytes(bytes);
        return bytes;
    }

}
