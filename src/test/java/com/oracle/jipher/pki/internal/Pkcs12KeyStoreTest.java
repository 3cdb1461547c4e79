/*
 * Checks the PKCS12 key store from PkiProvider against the JDK's SUN implementation and against
 * files built with Bouncy Castle. Most tests use three helpers in turn: fill writes a fixed set of
 * three entries and returns the stored bytes, load reads bytes into a store, and assertFilled
 * checks the entries. Keys and certificates are made once in makeCertificates and shared by the
 * tests. Interoperability is checked both ways, with each implementation reading what the other
 * wrote.
 */
package com.oracle.jipher.pki.internal;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.oracle.jipher.pki.TestCerts;
import com.oracle.jipher.pki.provider.PkiProvider;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PKCS12Attribute;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Date;

import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.pkcs.PKCS12PfxPduBuilder;
import org.bouncycastle.pkcs.PKCS12SafeBag;
import org.bouncycastle.pkcs.PKCS12SafeBagBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS12SafeBagBuilder;
import org.bouncycastle.pkcs.jcajce.JcePKCS12MacCalculatorBuilder;
import org.bouncycastle.pkcs.jcajce.JcePKCSPBEOutputEncryptorBuilder;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class Pkcs12KeyStoreTest {

    /**
     * Used both as the store integrity password and as every entry's key password, so loads and
     * getKey calls must pass the same value.
     */
    private static final char[] PASSWORD = "changeit".toCharArray();
    private static KeyPair caKeys;
    private static KeyPair eeKeys;
    private static X509Certificate ca;
    private static X509Certificate ee;

    @BeforeAll
    static void makeCertificates() throws Exception {
        // The CA key is RSA and the end-entity key is EC, so the stored chain mixes two key types;
        // ee is issued by ca.
        caKeys = TestCerts.keyPair("RSA");
        eeKeys = TestCerts.keyPair("EC");
        ca = TestCerts.selfSigned("CN=Test CA", caKeys);
        ee = TestCerts.cert("CN=Test EE", eeKeys.getPublic(), "CN=Test CA", caKeys.getPrivate());
    }

    /**
     * Each call returns a new store that still needs load before entries can be set or read.
     */
    private static KeyStore ours() throws Exception {
        return KeyStore.getInstance("PKCS12", new PkiProvider());
    }

    private static KeyStore jdks() throws Exception {
        return KeyStore.getInstance("PKCS12", "SUN");
    }

    /** Key with chain, secret key and trusted certificate, set in {@code ks} and stored. */
    private static byte[] fill(KeyStore ks) throws Exception {
        // load(null, null) starts an empty store; KeyStore refuses entry setters with
        // KeyStoreException until a load has been done.
        ks.load(null, null);
        // The chain is leaf first, then issuer, and assertFilled expects it back in the same
        // order.
        ks.setKeyEntry("key", eeKeys.getPrivate(), PASSWORD, new Certificate[] {ee, ca});
        // A secret key entry takes a null chain; its 32 zero bytes are compared back byte for
        // byte.
        ks.setKeyEntry("aes", new SecretKeySpec(new byte[32], "AES"), PASSWORD, null);
        ks.setCertificateEntry("ca", ca);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ks.store(out, PASSWORD);
        return out.toByteArray();
    }

    private static KeyStore load(KeyStore ks, byte[] p12) throws Exception {
        ks.load(new ByteArrayInputStream(p12), PASSWORD);
        return ks;
    }

    private static void assertFilled(KeyStore ks) throws Exception {
        // Three entries: the private key, the AES key and the trusted CA certificate.
        assertEquals(3, ks.size());
        assertArrayEquals(eeKeys.getPrivate().getEncoded(), ks.getKey("key", PASSWORD).getEncoded());
        assertArrayEquals(new Certificate[] {ee, ca}, ks.getCertificateChain("key"));
        Key aes = ks.getKey("aes", PASSWORD);
        assertEquals("AES", aes.getAlgorithm());
        assertArrayEquals(new byte[32], aes.getEncoded());
        assertTrue(ks.isCertificateEntry("ca"));
        assertEquals(ca, ks.getCertificate("ca"));
        // Both the private key and the secret key count as key entries, while "ca" is a
        // certificate entry.
        assertTrue(ks.isKeyEntry("key") && ks.isKeyEntry("aes"));
    }

    @Test
    void entriesStoredAndLoadedBack() throws Exception {
        KeyStore ks = load(ours(), fill(ours()));
        assertFilled(ks);
        // ee is not stored as its own certificate entry, so getCertificateAlias finds it through
        // the head of the key entry's chain.
        assertEquals("key", ks.getCertificateAlias(ee));
        // The creation date is set when the entry is added, so it cannot be later than the current
        // time.
        assertTrue(ks.getCreationDate("key").getTime() <= new Date().getTime());
        ks.deleteEntry("aes");
        // After "aes" is removed, the remaining aliases must come back in insertion order, key
        // before ca.
        assertEquals(Collections.list(ks.aliases()), java.util.Arrays.asList("key", "ca"));
    }

    @Test
    void jdkReadsOurStoreAndWeReadTheJdks() throws Exception {
        // Cross reads in both directions, with the same password.
        assertFilled(load(jdks(), fill(ours())));
        assertFilled(load(ours(), fill(jdks())));
    }

    @Test
    void loadedEntryIsWrittenBackUnderItsOwnAlgorithm() throws Exception {
        // Entries loaded from a JDK-written file are stored again by our implementation, and the
        // JDK must be able to read the result.
        KeyStore ks = load(ours(), fill(jdks()));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ks.store(out, PASSWORD);
        assertFilled(load(jdks(), out.toByteArray()));
    }

    @Test
    void pbes2NameInAnyCaseEncodesItsKeySize() throws Exception {
        // A mixed-case PBES2 name with an 8-byte salt, 1000 iterations and a 16-byte IV is encoded
        // and decoded. The decoded name comes back in canonical case and still ends in AES_128, so
        // the key size survives the encoding.
        AlgorithmId algId = new AlgorithmId("PBEWithHmacSHA256AndAes_128",
                new PBEParameterSpec(new byte[8], 1000, new IvParameterSpec(new byte[16])));
        assertEquals("PBEWithHMACSHA256AndAES_128", AlgorithmId.decode(algId.toAsn1Value()).getAlg());
    }

    @Test
    void wrongPasswordIsRefused() throws Exception {
        byte[] p12 = fill(ours());
        KeyStore ks = ours();
        // A wrong store password fails the integrity check, reported as an IOException whose cause
        // is UnrecoverableKeyException.
        IOException e = assertThrows(IOException.class,
                () -> ks.load(new ByteArrayInputStream(p12), "wrong".toCharArray()));
        assertInstanceOf(UnrecoverableKeyException.class, e.getCause());
        // The same instance is reloaded with the right password after the failed load, so a failed
        // load must leave it usable.
        load(ks, p12);
        // With the store open, a wrong entry password is refused for both the private key and the
        // secret key.
        assertThrows(UnrecoverableKeyException.class, () -> ks.getKey("key", "wrong".toCharArray()));
        assertThrows(UnrecoverableKeyException.class, () -> ks.getKey("aes", "wrong".toCharArray()));
    }

    @Test
    void secretKeyNeedsAKnownAlgorithm() throws Exception {
        KeyStore ks = ours();
        ks.load(null, null);
        // DES is rejected when the entry is set, not later when the store is written.
        assertThrows(KeyStoreException.class,
                () -> ks.setKeyEntry("k", new SecretKeySpec(new byte[8], "DES"), PASSWORD, null));
        // A missing alias yields null, not an exception.
        assertNull(ks.getKey("missing", PASSWORD));
    }

    @Test
    void entryAttributesAreKept() throws Exception {
        PKCS12Attribute extra = new PKCS12Attribute("1.3.6.1.4.1.99999.1", "04:02:ab:cd");
        KeyStore ks = ours();
        ks.load(null, null);
        ks.setEntry("key", new KeyStore.PrivateKeyEntry(eeKeys.getPrivate(), new Certificate[] {ee},
                Collections.singleton(extra)), new KeyStore.PasswordProtection(PASSWORD));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ks.store(out, PASSWORD);
        // The same bytes are read by both implementations, so the attribute must survive in each.
        for (KeyStore loaded : new KeyStore[] {load(ours(), out.toByteArray()),
                load(jdks(), out.toByteArray())}) {
            KeyStore.Entry entry = loaded.getEntry("key", new KeyStore.PasswordProtection(PASSWORD));
            assertTrue(entry.getAttributes().contains(extra), entry.getAttributes().toString());
            // Besides the custom attribute, the entry carries an attribute with OID
            // 1.2.840.113549.1.9.20 whose value is the alias.
            assertTrue(entry.getAttributes().stream().anyMatch(
                    a -> a.getName().equals("1.2.840.113549.1.9.20") && a.getValue().equals("key")));
        }
    }

    @Test
    void otherProducersStoreWithoutNamesAndUnderOlderAlgorithmsLoads() throws Exception {
        // Neither bag carries a friendly name; only this shared local key id links ee's
        // certificate to the key.
        DEROctetString keyId = new DEROctetString(new byte[] {1, 2, 3});
        // The key bag is shrouded with a 3DES-based PBE scheme and placed in plain data. The
        // certificates go into a bag encrypted with 40-bit RC2 PBE, and the MAC uses SHA-256.
        PKCS12SafeBagBuilder keyBag = new JcaPKCS12SafeBagBuilder(eeKeys.getPrivate(),
                new JcePKCSPBEOutputEncryptorBuilder(PKCSObjectIdentifiers.pbeWithSHAAnd3_KeyTripleDES_CBC)
                        .setProvider(new BouncyCastleProvider()).build(PASSWORD));
        PKCS12SafeBagBuilder certBag = new JcaPKCS12SafeBagBuilder(ee);
        keyBag.addBagAttribute(PKCSObjectIdentifiers.pkcs_9_at_localKeyId, keyId);
        certBag.addBagAttribute(PKCSObjectIdentifiers.pkcs_9_at_localKeyId, keyId);
        byte[] p12 = new PKCS12PfxPduBuilder().addData(keyBag.build()).addEncryptedData(
                new JcePKCSPBEOutputEncryptorBuilder(PKCSObjectIdentifiers.pbeWithSHAAnd40BitRC2_CBC)
                        .setProvider(new BouncyCastleProvider()).build(PASSWORD),
                new PKCS12SafeBag[] {certBag.build(), new JcaPKCS12SafeBagBuilder(ca).build()})
                .build(new JcePKCS12MacCalculatorBuilder(NISTObjectIdentifiers.id_sha256)
                        .setProvider(new BouncyCastleProvider()), PASSWORD).getEncoded();

        KeyStore ks = load(ours(), p12);
        // No friendly name is stored, so the loader chooses the alias, and the test reads it from
        // aliases() instead of fixing it.
        String alias = ks.aliases().nextElement();
        // The CA certificate has no local key id, yet it does not become a separate entry; it is
        // folded into the key's chain, giving ee then ca.
        assertEquals(1, ks.size());
        assertArrayEquals(new Certificate[] {ee, ca}, ks.getCertificateChain(alias));
        assertArrayEquals(eeKeys.getPrivate().getEncoded(), ks.getKey(alias, PASSWORD).getEncoded());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Storing again writes the file in our own format, and the JDK then reads the key under
        // the same generated alias.
        ks.store(out, PASSWORD);
        KeyStore jdk = load(jdks(), out.toByteArray());
        assertArrayEquals(eeKeys.getPrivate().getEncoded(), jdk.getKey(alias, PASSWORD).getEncoded());
    }
}
