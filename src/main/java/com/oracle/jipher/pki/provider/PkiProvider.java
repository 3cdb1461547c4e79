/*
 * Defines a JCA provider named PkiProvider whose only registered service maps the PKCS12 KeyStore
 * type to Pkcs12KeyStoreSpi. Its version comes from Version and its info string from LibraryInfo.
 */
package com.oracle.jipher.pki.provider;

import com.oracle.jipher.pki.LibraryInfo;
import com.oracle.jipher.pki.internal.Pkcs12KeyStoreSpi;
import com.oracle.jipher.pki.internal.Version;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.Provider;

/**
 * Provider for the password-based (PKCS#12) KeyStore type.
 */
public class PkiProvider extends Provider
{
    private static final String NAME = "PkiProvider";

    private static String info()
    {
        return "PkiProvider Provider " +
        LibraryInfo.version() + " (implements KeyStore.PKCS12)";
    }

    /**
     * Instantiates PkiProvider.
     */
    public PkiProvider()
    {
        super(NAME, Version.versionDouble(), info());
        // The put runs inside doPrivileged so the registration succeeds under a security manager
        // that restricts changes to provider properties.
        AccessController.doPrivileged(new PrivilegedAction<Object>() {
            @Override
            public Object run() {
                put("KeyStore.PKCS12",
                        Pkcs12KeyStoreSpi.class.getName());
                return null;
            }
        });
    }
}
