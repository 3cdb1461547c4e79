package com.oracle.jipher.pki.ocsp;

/**
 * A checked exception thrown when an OCSP request cannot be sent, or when an OCSP response is
 * malformed, unsuccessful or fails its checks.
 */
public class OcspException extends Exception {

    /**
     * @param msg the description of the failure
     */
    public OcspException(String msg) {
        super(msg);
    }

    /**
     * @param msg the description of the failure
     * @param cause the exception that caused it
     */
    public OcspException(String msg, Throwable cause) {
        // Keeps the cause, so the underlying failure stays visible in the stack trace.
        super(msg, cause);
    }
}
