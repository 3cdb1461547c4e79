/*
 * Holds dotted-decimal OID strings for digests, PKCS#12 and PBES2 password-based encryption, AES,
 * HMAC, key algorithms, signature algorithms and the Authority Information Access extension. Code
 * elsewhere can then compare or encode algorithm identifiers against one shared set of constants.
 * The public constants are visible outside the package, while the rest can be used only within
 * com.oracle.jipher.pki.internal.
 */
package com.oracle.jipher.pki.internal;

/**
 * Defines the OIDs of algorithms used by the Jipher provider.
 *  
 */
public class Oids {
    /**
     * These digest OIDs are public, unlike the PBE, HMAC and key-algorithm constants below, so
     * code outside this package can use them.
     */
    public static final String OID_SHA1 = "1.3.14.3.2.26";
    public static final String OID_SHA224 = "2.16.840.1.101.3.4.2.4";
    public static final String OID_SHA256 = "2.16.840.1.101.3.4.2.1";
    public static final String OID_SHA384 = "2.16.840.1.101.3.4.2.2";
    public static final String OID_SHA512 = "2.16.840.1.101.3.4.2.3";
    
    // PKCS12 PBE with 3DES and RC4
    static final String OID_PBEP12_SHA1DESEDECBC = "1.2.840.113549.1.12.1.3";
    static final String OID_PBEP12_SHAWITH128BITRC4 = "1.2.840.113549.1.12.1.1";
    static final String OID_PBEP12_SHAWITH40BITRC4 = "1.2.840.113549.1.12.1.2";
    // PBE RC2
    static final String OID_PBEP12_SHAWITH128BITRC2CBC = "1.2.840.113549.1.12.1.5";
    static final String OID_PBEP12_SHAWITH40BITRC2CBC = "1.2.840.113549.1.12.1.6";
        
    /**
     * OID of PBES2
     */
    static final String OID_PBES2PBE = "1.2.840.113549.1.5.13";
    
    static final String OID_PBES2PBKDF2 = "1.2.840.113549.1.5.12";
    
    // AES CBC/PKCS5Padding
    static final String OID_AES128_CBC  = "2.16.840.1.101.3.4.1.2";
    static final String OID_AES256_CBC  = "2.16.840.1.101.3.4.1.42";    
    /**
     * OID_AES is the arc shared by the two CBC constants above. Each of them is this string
     * followed by one more component (".2" and ".42"), so a prefix test against it matches either
     * one.
     */
    static final String OID_AES         = "2.16.840.1.101.3.4.1";
    
    // HMAC
    static final String OID_HMACWITHSHA1   = "1.2.840.113549.2.7";
    static final String OID_HMACWITHSHA224 = "1.2.840.113549.2.8";
    static final String OID_HMACWITHSHA256 = "1.2.840.113549.2.9";
    static final String OID_HMACWITHSHA384 = "1.2.840.113549.2.10";
    static final String OID_HMACWITHSHA512 = "1.2.840.113549.2.11";
    
    // Key Algorithm of the EC keys
    static final String OID_EC_KEY = "1.2.840.10045.2.1";
    
    // Key Algorithm of RSA keys
    static final String OID_RSA_KEY = "1.2.840.113549.1.1.1";
    
    // Key Algorithm of DSA keys
    static final String OID_DSA_KEY = "1.2.840.10040.4.1";
    
    // RSA algorithms
    public static final String OID_SHA1_WITH_RSA   = "1.2.840.113549.1.1.5";
    /**
     * Each signature OID pairs a digest with a key type. All the signature OIDs are public, while
     * the bare key-algorithm OIDs above stay package-private.
     */
    public static final String OID_SHA224_WITH_RSA = "1.2.840.113549.1.1.14";
    public static final String OID_SHA256_WITH_RSA = "1.2.840.113549.1.1.11";
    public static final String OID_SHA384_WITH_RSA = "1.2.840.113549.1.1.12";
    public static final String OID_SHA512_WITH_RSA = "1.2.840.113549.1.1.13";
    
    // EC and DSA algorithms
    public static final String OID_SHA1_WITH_ECDSA   = "1.2.840.10045.4.1";
    public static final String OID_SHA224_WITH_ECDSA = "1.2.840.10045.4.3.1";
    public static final String OID_SHA256_WITH_ECDSA = "1.2.840.10045.4.3.2";
    public static final String OID_SHA384_WITH_ECDSA = "1.2.840.10045.4.3.3";
    public static final String OID_SHA512_WITH_ECDSA = "1.2.840.10045.4.3.4";
    
    public static final String OID_SHA1_WITH_DSA = "1.2.840.10040.4.3";
    public static final String OID_SHA224_WITH_DSA = "2.16.840.1.101.3.4.3.1";
    public static final String OID_SHA256_WITH_DSA = "2.16.840.1.101.3.4.3.2";
        
    /**
     * OID of the Authority Information Access Extension.
     */
    public static final String EXTN_AIA = "1.3.6.1.5.5.7.1.1";
}
