/*
 * The unchecked base for ASN.1 decoding failures. Catching it also covers the content and DER
 * subtypes, and its constructors forward straight to Asn1Exception.
 */
package com.oracle.jipher.tools.asn1;

public class Asn1DecodeException extends Asn1Exception {

    public Asn1DecodeException() {
        super();
    }

    public Asn1DecodeException(String message) {
        super(message);
    }

    public Asn1DecodeException(String message, Throwable cause) {
        super(message, cause);
    }

    public Asn1DecodeException(Throwable cause) {
        super(cause);
    }

}
