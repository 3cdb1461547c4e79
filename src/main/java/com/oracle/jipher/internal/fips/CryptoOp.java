package com.oracle.jipher.internal.fips;

/**
 * These are the operation kinds the toolkit recognises, and code may switch on them.
 */
public enum CryptoOp {

    /*
     * Listed are values currently recognised by the toolkit.
     */
    KEYGEN,
    SIGN,
    VERIFY,
    ENCRYPT_SYM,
    DECRYPT_SYM,
    MAC,
    ENCRYPT_ASYM,
    DECRYPT_ASYM,
    KEYAGREE,
}
