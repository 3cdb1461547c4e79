/*
 * An unchecked decode failure about content. Code that catches Asn1DecodeException or
 * Asn1Exception also catches it, and each constructor only forwards to the parent.
 */
package com.oracle.jipher.tools.asn1;

public class Asn1ContentDecodeException extends Asn1DecodeException {

    public Asn1ContentDecodeException() {
    }

    public Asn1ContentDecodeException(String message) {
        super(message);
    }

    public Asn1ContentDecodeException(String message, Throwable cause) {
        super(message, cause);
    }

    public Asn1ContentDecodeException(Throwable cause) {
        super(cause);
    }

}
