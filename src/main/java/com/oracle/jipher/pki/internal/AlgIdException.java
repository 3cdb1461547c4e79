/*
 * Checked IOException subclass thrown when an AlgorithmIdentifier cannot be decoded or encoded.
 */
package com.oracle.jipher.pki.internal;

import java.io.IOException;

public class AlgIdException extends IOException {
    
    public AlgIdException(String msg) {
        super(msg);
    }
    
}
