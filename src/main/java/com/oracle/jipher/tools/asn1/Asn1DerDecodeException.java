/*
 * A DER-specific decode failure, a sibling of the content variant under Asn1DecodeException. Its
 * constructors only pass arguments to the parent.
 */
package com.oracle.jipher.tools.asn1;

public class Asn1DerDecodeException extends Asn1DecodeException {

    public Asn1DerDecodeException() {
    }

    public Asn1DerDecodeException(String message) {
        super(message);
    }

    public Asn1DerDecodeException(String message, Throwable cause) {
        super(message, cause);
    }

    public Asn1DerDecodeException(Throwable cause) {
        super(cause);
    }

}
