/*
 * Builds and matches CRL file names of the form JG_issuer_date_suffix.crl. The issuer part is the
 * CRC32 of the issuer's encoded X500 name. The date part is the CRC32 of the decimal text of
 * thisUpdate in milliseconds. Both are lower-case hex without leading zeros.
 */
package com.oracle.jipher.pki.internal;

import java.io.File;
import java.security.cert.X509CRL;
import java.util.Date;
import java.util.zip.CRC32;

import javax.security.auth.x500.X500Principal;

public class CrlFileName {
    
    private static String crc32(byte[] bytes){
        CRC32 crc = new CRC32();
        crc.update(bytes);
        return Long.toHexString(crc.getValue());
    }
    
    private static String issuerCode(X500Principal name) {
        return crc32(name.getEncoded());
    }
    
    private static String dateCode(Date date) {
        return crc32(String.valueOf(date.getTime()).getBytes());
    }
    
    public static String create(X509CRL crl, int suffix) {
        return create(crl.getIssuerX500Principal(), crl.getThisUpdate(), suffix);
    }
    
    public static String create(X500Principal name, Date date, int suffix) {
        // The suffix lets several files share one issuer and date; the matching methods ignore it.
        return "JG" + "_" + issuerCode(name) + "_" + dateCode(date) + "_" + suffix + ".crl";
    }
    
    public static boolean isSupportedName(File f) {
        return f.getName().startsWith("JG_") && f.getName().endsWith(".crl");
    }
    
    public static boolean isForIssuer(File f, X500Principal issuer) {
        // Only the first two parts are compared, so neither the date part nor the .crl ending is
        // checked here.
        String[] nameParts = f.getName().split("_");
        if (nameParts.length < 3) {
            return false;
        }
        return nameParts[0].equals("JG") && nameParts[1].equals(issuerCode(issuer));
    }
    
    public static boolean isForCrl(File f, X509CRL crl) {
        if (!isSupportedName(f)) {
            return false;
        }
        String[] nameParts = f.getName().split("_");
        if (nameParts.length < 3) {
            return false;
        }
        // The suffix is not compared, so every file written for the same CRL matches, whatever its
        // suffix.
        return nameParts[1].equals(issuerCode(crl.getIssuerX500Principal())) && 
                nameParts[2].equals(dateCode(crl.getThisUpdate()));
    }
    
}
