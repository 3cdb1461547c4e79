package com.oracle.jipher.pki.internal;

/**
 * Small helpers shared by the PKI classes.
 */
public class Util {

    private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    private Util() {
    }

    /**
     * @param bytes the bytes to show
     * @return the bytes as upper-case hex text, two digits a byte, with no separators
     */
    public static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // Masking after the shift drops the sign bits, so the byte 0x9C (-100) gives "9C" and
            // never a negative index.
            sb.append(HEX_DIGITS[(b >> 4) & 0xf]).append(HEX_DIGITS[b & 0xf]);
        }
        return sb.toString();
    }
}
