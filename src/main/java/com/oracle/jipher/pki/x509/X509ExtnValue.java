/*
 * An X.509 extension value that can be produced as encoded bytes.
 */
package com.oracle.jipher.pki.x509;

public interface X509ExtnValue {

    byte[] getEncoded();

}
