/*
 * Models one PKCS#12 keystore entry: either a key (private or secret, still encrypted, with its
 * algorithm id) or a certificate. Each entry takes its alias, local key id and attributes from a
 * P12Attributes object through setAttributes. For keys, the entry date is recovered from a local
 * key id that generateKeyId formats as "Time " plus milliseconds, while certificates are dated
 * when they are constructed.
 */
package com.oracle.jipher.pki.internal;

import java.nio.charset.Charset;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

abstract class P12Entry {
    Date date;  // creation or modification date
    String alias;
    byte[] localKeyId;
    P12Attributes attributes;
    
    private P12Entry() {}    
    
    void setAttributes(P12Attributes attrs) {
        this.alias = attrs.getFriendlyName();
        this.localKeyId = attrs.getLocalKeyId();
        this.attributes = attrs;
    }
    
    /**
     * Generate a time-based key id
    */
    static byte[] generateKeyId() {
        return  ("Time " + new Date().getTime()).getBytes(Charset.forName("UTF8"));
    }
    
    /**
     * Reverses generateKeyId: a key id of "Time 1500" gives new Date(1500). A null id, a missing
     * prefix or an unparsable number all fall back to the current time instead of failing.
     */
    private static Date determineDate(byte[] keyId) {
        if (keyId != null) {            
            String keyIdStr = new String(keyId, Charset.forName("UTF8"));
            final String prefix = "Time ";
            
            if (keyIdStr.startsWith(prefix)) {
                try {
                    return new Date(Long.parseLong(keyIdStr.substring(prefix.length())));
                } catch (Exception ex) {
                    // ignore, will create the date as now, instead of failing
                }
            }
        }
        return new Date();
    }

    // Encrypted form of either a PrivateKey or a SecretKey.
    abstract static class Key extends P12Entry {
        
        final byte[] encryptedKey;
        final AlgorithmId encAlgId;
        
        Key(byte[] encryptedKey, AlgorithmId algId) {
            this.encryptedKey = encryptedKey;
            this.encAlgId = algId;
        }
        
        /**
         * The date must be computed after super.setAttributes, because localKeyId is only assigned
         * there.
         */
        @Override
        void setAttributes(P12Attributes attrs) {
            super.setAttributes(attrs);
            // the date is derived from the local key id
            this.date = determineDate(localKeyId);
        }                
    }
    
    static class PrivKey extends Key {
        private List<X509Certificate> chain = new ArrayList<>();

        PrivKey(byte[] encryptedKey, AlgorithmId algId) {
            super(encryptedKey, algId);
        }
        
        /**
         * Any certificate in arrChain that is not an X509Certificate is dropped without an error.
         */
        PrivKey(byte[] encryptedKey, AlgorithmId algId, Certificate[] arrChain) {
            this(encryptedKey, algId);
            for (Certificate c : arrChain) {
                if (c instanceof X509Certificate) {
                    this.chain.add((X509Certificate)c);
                }
            }
        }
        
        /**
         * Appends to any chain set by the constructor rather than replacing it.
         */
        void setChain(List<X509Certificate> chainCerts) {
            this.chain.addAll(chainCerts);
        }

        /**
         * Returns the internal list itself, so any change the caller makes affects this entry.
         */
        List<X509Certificate> getChain() {
            return this.chain;
        }
        
        @Override
        public String toString() {
            return "protected private key entry with alias " + alias;
        }
    }
    
    static class SecretKey extends Key {
        
        SecretKey(byte[] encryptedKey, AlgorithmId algId) {
            super(encryptedKey, algId);
        }

        @Override
        public String toString() {
            return "protected secret key entry with alias " + this.alias;
        }
    }

    static class Cert extends P12Entry {
        final X509Certificate cert;
        
        /**
         * Cert does not override setAttributes, so the date set to now by the other constructor is
         * kept whatever the local key id holds.
         */
        Cert(X509Certificate cert, P12Attributes attrs) {
            this(cert);
            setAttributes(attrs);            
        }
        
        Cert(X509Certificate cert) {
            this.cert = cert;
            // the date defaults to now
            this.date = new Date();  
        }
        
        @Override
        public String toString() {
            return "certificate entry with alias " + this.alias;
        }
    }
}
