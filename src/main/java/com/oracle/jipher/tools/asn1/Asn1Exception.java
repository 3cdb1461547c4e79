/*
 * The root of these ASN.1 exceptions. It extends RuntimeException, so none of them must be
 * declared in throws clauses.
 */
package com.oracle.jipher.tools.asn1;

public class Asn1Exception extends RuntimeException {

    public Asn1Exception() {
        super();
    }

    public Asn1Exception(String message) {
        super(message);
    }

    public Asn1Exception(String message, Throwable cause) {
        super(message, cause);
    }

    public Asn1Exception(Throwable cause) {
        super(cause);
    }

}
