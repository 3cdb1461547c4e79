/*
 * Tests the file-backed CRL store. CRLs are added, listed by issuer, deleted one at a time or by
 * issuer and update time, and read again by a newly opened store. Each test works in a fresh
 * temporary folder named store, made with create or opened with open in STANDARD or COMPATIBILITY
 * mode.
 */
package com.oracle.jipher.pki.x509;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.oracle.jipher.pki.TestCerts;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.cert.X509CRL;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.cert.jcajce.JcaX509CRLConverter;
import org.bouncycastle.cert.jcajce.JcaX509v2CRLBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CrlFileStoreTest {

    private static final X500Principal ISSUER_A = new X500Principal("CN=Issuer A");
    private static final X500Principal ISSUER_B = new X500Principal("CN=Issuer B");
    private static final Date T1 = new Date(1700000000000L);
    /**
     * T2 is one hour after T1, so CRLs from the same issuer can differ by update time.
     */
    private static final Date T2 = new Date(1700003600000L);
    private static KeyPair keys;

    @TempDir
    Path tmp;

    @BeforeAll
    static void makeKeys() throws Exception {
        keys = TestCerts.keyPair("EC");
    }

    /**
     * Each listed serial is revoked at thisUpdate with reason key compromise; one EC key signs
     * every CRL, whatever the issuer.
     */
    private static X509CRL crl(X500Principal issuer, Date thisUpdate, long... revokedSerials)
            throws Exception {
        JcaX509v2CRLBuilder b = new JcaX509v2CRLBuilder(issuer, thisUpdate);
        for (long serial : revokedSerials) {
            b.addCRLEntry(BigInteger.valueOf(serial), thisUpdate, CRLReason.keyCompromise);
        }
        return new JcaX509CRLConverter().getCRL(
                b.build(new JcaContentSignerBuilder("SHA256withECDSA").build(keys.getPrivate())));
    }

    /**
     * Counts every file in the store folder, to see whether an add wrote a new file.
     */
    private int files() {
        return tmp.resolve("store").toFile().list().length;
    }

    @Test
    void crlsAreAddedLoadedAndDeleted() throws Exception {
        CrlFileStore store = CrlFileStore.create(tmp.resolve("store"));
        X509CRL a1 = crl(ISSUER_A, T1);
        X509CRL a2 = crl(ISSUER_A, T2, 7);
        X509CRL a2Other = crl(ISSUER_A, T2, 8);
        X509CRL b1 = crl(ISSUER_B, T1);
        // a1 is added twice but stored once. a2 and a2Other share issuer and time but differ in
        // content, so four files result.
        for (X509CRL crl : Arrays.asList(a1, a1, a2, a2Other, b1)) {
            store.add(crl);
        }
        assertEquals(4, files());
        assertEquals(new HashSet<>(Arrays.asList(a1, a2, a2Other)), store.load(ISSUER_A));
        assertEquals(new HashSet<>(Arrays.asList(ISSUER_A, ISSUER_B)), store.getIssuers());

        assertTrue(store.delete(a1));
        assertFalse(store.delete(a1));
        // Deleting by issuer and update time removes both a2 and a2Other, which leaves issuer A
        // empty.
        assertTrue(store.delete(ISSUER_A, T2));
        assertFalse(store.delete(ISSUER_A, T2));
        assertEquals(Collections.emptySet(), store.load(ISSUER_A));
        // A store opened anew on the same folder sees what remains on disk.
        assertEquals(Collections.singleton(b1), CrlFileStore.open(tmp.resolve("store"),
                CrlFileStore.Mode.STANDARD).load(ISSUER_B));
    }

    @Test
    void storeFolderMustBeNewForCreateAndExistForOpen() throws Exception {
        CrlFileStore.create(tmp.resolve("store"));
        assertThrows(CrlStoreException.class, () -> CrlFileStore.create(tmp.resolve("store")));
        assertThrows(CrlStoreException.class,
                () -> CrlFileStore.open(tmp.resolve("missing"), CrlFileStore.Mode.STANDARD));
    }

    @Test
    void otherFileNamesAreReadInCompatibilityModeOnly() throws Exception {
        CrlFileStore.create(tmp.resolve("store"));
        X509CRL crl = crl(ISSUER_A, T1);
        // Written directly, under a name the store does not produce itself.
        Files.write(tmp.resolve("store").resolve("old-format.crl"), crl.getEncoded());
        CrlFileStore standard = CrlFileStore.open(tmp.resolve("store"), CrlFileStore.Mode.STANDARD);
        CrlFileStore compatible = CrlFileStore.open(tmp.resolve("store"), CrlFileStore.Mode.COMPATIBILITY);
        assertEquals(Collections.emptySet(), standard.load(ISSUER_A));
        assertEquals(Collections.emptySet(), standard.getIssuers());
        assertEquals(Collections.singleton(crl), compatible.load(ISSUER_A));
        assertEquals(Collections.singleton(ISSUER_A), compatible.getIssuers());

        // Adding the same CRL again does not write a second file, and deleting it removes the file
        // under its old name.
        compatible.add(crl);
        assertEquals(1, files());
        assertTrue(compatible.delete(crl));
        assertFalse(new File(tmp.resolve("store").toFile(), "old-format.crl").exists());
    }
}
