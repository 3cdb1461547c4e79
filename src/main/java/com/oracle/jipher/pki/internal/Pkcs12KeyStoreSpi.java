/*
 * Implements a PKCS#12 KeyStoreSpi whose entries live in an insertion-ordered map keyed by alias.
 * engineLoad parses the PFX, verifies the MAC when both MacData and a password are present,
 * decrypts encrypted content with that same password, turns bags into key and certificate entries,
 * and then pairs each private key with its chain by localKeyId and issuer names. engineStore
 * writes key bags as plain data, since each key is already encrypted, puts certificate bags in
 * password-encrypted EncryptedData, and MACs the whole. Every encryption, decryption and MAC goes
 * through the crypt, mac and pbeKey helpers, with a fresh salt (and an IV for ciphers) each time
 * something is written.
 */
package com.oracle.jipher.pki.internal;

import com.oracle.jipher.tools.asn1.Asn1;
import com.oracle.jipher.tools.asn1.Asn1BerValue;
import com.oracle.jipher.tools.asn1.Asn1Exception;
import com.oracle.jipher.tools.asn1.UniversalTag;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableEntryException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The PKCS#12 (RFC 7292) KeyStore that PkiProvider registers as {@code KeyStore.PKCS12}.
 * Keys are kept encrypted in memory, as loaded or as set, and are decrypted only by
 * {@link #engineGetKey}.
 */
public class Pkcs12KeyStoreSpi extends KeyStoreSpi {

    /**
     * Content, bag and certificate type identifiers matched by engineLoad and written by
     * engineStore.
     */
    private static final String OID_DATA = "1.2.840.113549.1.7.1";
    private static final String OID_ENCRYPTED_DATA = "1.2.840.113549.1.7.6";
    private static final String OID_PKCS8_SHROUDED_KEY_BAG = "1.2.840.113549.1.12.10.1.2";
    private static final String OID_CERT_BAG = "1.2.840.113549.1.12.10.1.3";
    private static final String OID_SECRET_BAG = "1.2.840.113549.1.12.10.1.5";
    private static final String OID_X509_CERTIFICATE = "1.2.840.113549.1.9.22.1";

    /** The algorithm that protects keys and certificates written by this store. */
    private static final String PBE_ALG = "PBEWithHmacSHA256AndAES_256";
    /** The MAC written by this store, and the digest that names it in MacData. */
    private static final String MAC_ALG = "HmacPBESHA256";
    private static final String MAC_DIGEST = "SHA-256";
    /**
     * One iteration count and salt length serve key protection, the certificate content and the
     * MAC; IV_LEN is the AES block size.
     */
    private static final int ITERATIONS = 10000;
    private static final int SALT_LEN = 20;
    private static final int IV_LEN = 16;

    /** The entries by alias, in the order they were loaded or set. */
    private final Map<String, P12Entry> entries = new LinkedHashMap<>();

    /**
     * Creates an empty key store; {@link #engineLoad} fills it.
     */
    public Pkcs12KeyStoreSpi() {
    }

    @Override
    public Key engineGetKey(String alias, char[] password)
            throws NoSuchAlgorithmException, UnrecoverableKeyException {
        // A missing alias or a trusted-certificate entry gives null, not an exception.
        P12Entry entry = entries.get(alias);
        if (!(entry instanceof P12Entry.Key)) {
            return null;
        }
        P12Entry.Key keyEntry = (P12Entry.Key) entry;
        try {
            // The password must be the one the key was protected with when set or loaded; a wrong
            // one makes decryption or the parse below fail, which is reported as
            // UnrecoverableKeyException.
            byte[] keyInfo = crypt(Cipher.DECRYPT_MODE, keyEntry.encAlgId, password,
                    keyEntry.encryptedKey);
            // PrivateKeyInfo ::= SEQUENCE { version, privateKeyAlgorithm, privateKey, ... }
            List<Asn1BerValue> fields = Asn1.decodeOne(keyInfo).tag(UniversalTag.SEQUENCE)
                    .count(3, 5).sequence();
            // The algorithm name comes from the decrypted AlgorithmIdentifier, so the stored key
            // itself picks the KeyFactory or the secret key algorithm.
            String keyAlg = AlgorithmId.decode(fields.get(1)).getAlg();
            if (keyEntry instanceof P12Entry.SecretKey) {
                // For a secret key the third field holds the raw key octets, as built in
                // engineSetKeyEntry.
                return new SecretKeySpec(fields.get(2).tag(UniversalTag.OCTET_STRING)
                        .getOctetString(), keyAlg);
            }
            // The whole decrypted PKCS#8 encoding goes to the KeyFactory.
            return KeyFactory.getInstance(keyAlg).generatePrivate(new PKCS8EncodedKeySpec(keyInfo));
        } catch (NoSuchAlgorithmException e) {
            // Rethrown first so an unavailable algorithm is reported as such rather than as an
            // unrecoverable key.
            throw e;
        } catch (GeneralSecurityException | IOException | Asn1Exception e) {
            throw (UnrecoverableKeyException) new UnrecoverableKeyException(
                    "Could not recover the key of " + alias).initCause(e);
        }
    }

    @Override
    public Certificate[] engineGetCertificateChain(String alias) {
        P12Entry entry = entries.get(alias);
        // Only private key entries carry chains; an empty chain gives null instead of a
        // zero-length array.
        if (!(entry instanceof P12Entry.PrivKey) || ((P12Entry.PrivKey) entry).getChain().isEmpty()) {
            return null;
        }
        return ((P12Entry.PrivKey) entry).getChain().toArray(new Certificate[0]);
    }

    @Override
    public Certificate engineGetCertificate(String alias) {
        P12Entry entry = entries.get(alias);
        if (entry instanceof P12Entry.Cert) {
            // Trusted entries return their certificate; key entries return the first certificate
            // of their chain.
            return ((P12Entry.Cert) entry).cert;
        }
        Certificate[] chain = engineGetCertificateChain(alias);
        return chain == null ? null : chain[0];
    }

    @Override
    public Date engineGetCreationDate(String alias) {
        P12Entry entry = entries.get(alias);
        // A copy is returned, so callers cannot change the stored date.
        return entry == null ? null : new Date(entry.date.getTime());
    }

    @Override
    public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain)
            throws KeyStoreException {
        // Each key gets its own salt and IV, so two keys set with one password still get different
        // ciphertexts.
        AlgorithmId algId = newPbeAlgId();
        P12Entry.Key entry;
        try {
            if (key instanceof PrivateKey) {
                byte[] encrypted = crypt(Cipher.ENCRYPT_MODE, algId, password, key.getEncoded());
                entry = new P12Entry.PrivKey(encrypted, algId, chain);
            } else if (key instanceof SecretKey) {
                // A secret key is kept as a PrivateKeyInfo-shaped SEQUENCE { 0, AlgorithmIdentifier,
                // OCTET STRING key }, encrypted like a private key.
                byte[] keyInfo = Asn1.newSequence(Asn1.newInteger(0),
                        Asn1.newSequence(Asn1.newOid(secretKeyOid(key.getAlgorithm()))),
                        Asn1.newOctetString(key.getEncoded())).encodeDerOctets();
                entry = new P12Entry.SecretKey(crypt(Cipher.ENCRYPT_MODE, algId, password, keyInfo),
                        algId);
            } else {
                // Unsupported key types are refused before the map is touched, so any existing
                // entry under the alias stays.
                throw new KeyStoreException("Unsupported key type " + key.getClass().getName());
            }
        } catch (GeneralSecurityException e) {
            throw new KeyStoreException("Could not protect the key of " + alias, e);
        }
        // The alias becomes the friendlyName and a newly generated localKeyId is attached;
        // engineStore copies both onto the chain's first certificate.
        entry.setAttributes(P12Attributes.create(alias, P12Entry.generateKeyId()));
        // Any earlier entry with this alias, of any kind, is replaced.
        entries.put(alias, entry);
    }

    @Override
    public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain)
            throws KeyStoreException {
        // The key arrives already encrypted, so it is stored as given, with no password and no
        // check that it decrypts.
        try {
            // EncryptedPrivateKeyInfo ::= SEQUENCE { encryptionAlgorithm, encryptedData }
            List<Asn1BerValue> epki = Asn1.decodeOne(key).tag(UniversalTag.SEQUENCE).count(2)
                    .sequence();
            P12Entry.PrivKey entry = new P12Entry.PrivKey(
                    epki.get(1).tag(UniversalTag.OCTET_STRING).getOctetString(),
                    AlgorithmId.decode(epki.get(0)), chain);
            entry.setAttributes(P12Attributes.create(alias, P12Entry.generateKeyId()));
            entries.put(alias, entry);
        } catch (AlgIdException | Asn1Exception e) {
            throw new KeyStoreException("Invalid EncryptedPrivateKeyInfo", e);
        }
    }

    @Override
    public void engineSetCertificateEntry(String alias, Certificate cert)
            throws KeyStoreException {
        // Anything other than X.509 is refused before the map changes.
        if (!(cert instanceof X509Certificate)) {
            throw new KeyStoreException("Only X.509 certificates are supported");
        }
        // Trusted entries get no localKeyId; the trusted-usage attribute is what engineLoad later
        // looks for to keep a certificate as its own entry.
        P12Attributes attrs = P12Attributes.create(alias, null);
        attrs.addTrustedUsage();
        entries.put(alias, new P12Entry.Cert((X509Certificate) cert, attrs));
    }

    @Override
    public void engineDeleteEntry(String alias) {
        entries.remove(alias);
    }

    @Override
    public Enumeration<String> engineAliases() {
        // A snapshot of the aliases, so later changes to the store do not disturb the enumeration.
        return Collections.enumeration(new ArrayList<>(entries.keySet()));
    }

    @Override
    public boolean engineContainsAlias(String alias) {
        return entries.containsKey(alias);
    }

    @Override
    public int engineSize() {
        return entries.size();
    }

    @Override
    public boolean engineIsKeyEntry(String alias) {
        return entries.get(alias) instanceof P12Entry.Key;
    }

    @Override
    public boolean engineIsCertificateEntry(String alias) {
        return entries.get(alias) instanceof P12Entry.Cert;
    }

    @Override
    public String engineGetCertificateAlias(Certificate cert) {
        // Scans in insertion order and returns the first match, comparing each trusted certificate
        // and the first certificate of each key chain.
        for (Map.Entry<String, P12Entry> e : entries.entrySet()) {
            if (cert.equals(engineGetCertificate(e.getKey()))) {
                return e.getKey();
            }
        }
        return null;
    }

    @Override
    public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter protParam)
            throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableEntryException {
        P12Entry entry = entries.get(alias);
        if (entry == null) {
            return null;
        }
        // Trusted certificates need no password.
        if (entry instanceof P12Entry.Cert) {
            return new KeyStore.TrustedCertificateEntry(((P12Entry.Cert) entry).cert,
                    entry.attributes.toAttributeSet());
        }
        // Key entries need a PasswordProtection; any other protection parameter is refused.
        if (!(protParam instanceof KeyStore.PasswordProtection)) {
            throw new UnrecoverableEntryException("A password is needed for the key of " + alias);
        }
        Key key = engineGetKey(alias, ((KeyStore.PasswordProtection) protParam).getPassword());
        if (entry instanceof P12Entry.PrivKey) {
            // The casts hold because private key entries decrypt through a KeyFactory and secret
            // key entries to a SecretKeySpec.
            return new KeyStore.PrivateKeyEntry((PrivateKey) key, engineGetCertificateChain(alias),
                    entry.attributes.toAttributeSet());
        }
        return new KeyStore.SecretKeyEntry((SecretKey) key, entry.attributes.toAttributeSet());
    }

    @Override
    public void engineSetEntry(String alias, KeyStore.Entry entry,
            KeyStore.ProtectionParameter protParam) throws KeyStoreException {
        // A trusted certificate is stored whatever the protection parameter is.
        if (entry instanceof KeyStore.TrustedCertificateEntry) {
            engineSetCertificateEntry(alias, ((KeyStore.TrustedCertificateEntry) entry)
                    .getTrustedCertificate());
        } else if (!(protParam instanceof KeyStore.PasswordProtection)) {
            // Refused before any change, so the existing entry under the alias stays.
            throw new KeyStoreException("A password is needed to protect the key of " + alias);
        } else if (entry instanceof KeyStore.PrivateKeyEntry) {
            KeyStore.PrivateKeyEntry pke = (KeyStore.PrivateKeyEntry) entry;
            engineSetKeyEntry(alias, pke.getPrivateKey(),
                    ((KeyStore.PasswordProtection) protParam).getPassword(),
                    pke.getCertificateChain());
        } else if (entry instanceof KeyStore.SecretKeyEntry) {
            // Secret keys have no chain.
            engineSetKeyEntry(alias, ((KeyStore.SecretKeyEntry) entry).getSecretKey(),
                    ((KeyStore.PasswordProtection) protParam).getPassword(), null);
        } else {
            throw new KeyStoreException("Unsupported entry type " + entry.getClass().getName());
        }
        // Runs after the set call because that call replaces the map entry; the caller's
        // attributes are merged into the alias and localKeyId attributes it created.
        entries.get(alias).attributes.addAttributes(entry.getAttributes());
    }

    @Override
    public void engineStore(OutputStream stream, char[] password)
            throws IOException, NoSuchAlgorithmException, CertificateException {
        List<Asn1BerValue> keyBags = new ArrayList<>();
        List<Asn1BerValue> certBags = new ArrayList<>();
        // Tracks CA certificates already written, so an issuer shared by several chains is stored
        // once.
        List<X509Certificate> caCerts = new ArrayList<>();
        for (P12Entry entry : entries.values()) {
            if (entry instanceof P12Entry.Cert) {
                // Trusted certificates keep their own attributes, including the trusted usage.
                certBags.add(certBag(((P12Entry.Cert) entry).cert, entry.attributes));
                continue;
            }
            // Every entry that is not a Cert is a Key, so this cast cannot fail for entries made
            // here.
            P12Entry.Key key = (P12Entry.Key) entry;
            // The EncryptedPrivateKeyInfo is rebuilt from the stored algorithm and ciphertext;
            // keys are not re-encrypted with the store password.
            Asn1BerValue epki = Asn1.newSequence(key.encAlgId.toAsn1Value(),
                    Asn1.newOctetString(key.encryptedKey));
            if (key instanceof P12Entry.SecretKey) {
                // A secret key goes in a SecretBag whose type is the shrouded key bag identifier
                // and whose value is the EncryptedPrivateKeyInfo DER in an OCTET STRING; loadBag
                // undoes this.
                keyBags.add(safeBag(OID_SECRET_BAG, Asn1.newSequence(
                        Asn1.newOid(OID_PKCS8_SHROUDED_KEY_BAG),
                        Asn1.newExplicitTag(0, Asn1.newOctetString(epki.encodeDerOctets()))),
                        key.attributes));
                continue;
            }
            keyBags.add(safeBag(OID_PKCS8_SHROUDED_KEY_BAG, epki, key.attributes));
            List<X509Certificate> chain = ((P12Entry.PrivKey) key).getChain();
            // The key's own certificate carries its name and localKeyId; its issuers go once.
            for (int i = 0; i < chain.size(); i++) {
                if (i == 0) {
                    // The first certificate carries the key's alias and localKeyId so chainOf can
                    // pair them again on load.
                    certBags.add(certBag(chain.get(0), P12Attributes.create(key.alias,
                            key.localKeyId)));
                } else if (!caCerts.contains(chain.get(i))) {
                    caCerts.add(chain.get(i));
                    // CA certificates get attributes without the trusted usage, so on load they
                    // only feed chains and do not become entries.
                    certBags.add(certBag(chain.get(i), P12Attributes.create()));
                }
            }
        }

        List<Asn1BerValue> authSafe = new ArrayList<>();
        try {
            // With no entries both lists are empty and an empty authenticated SEQUENCE is still
            // written and MACed.
            if (!keyBags.isEmpty()) {
                // Key bags go in plain data because each key inside is already encrypted.
                authSafe.add(dataContentInfo(Asn1.newSequence(keyBags).encodeDerOctets()));
            }
            if (!certBags.isEmpty()) {
                // The certificate content gets its own salt and IV; a null password is used as an
                // empty one by pbeKey.
                AlgorithmId algId = newPbeAlgId();
                byte[] encrypted = crypt(Cipher.ENCRYPT_MODE, algId, password,
                        Asn1.newSequence(certBags).encodeDerOctets());
                // EncryptedData ::= SEQUENCE { version 0, EncryptedContentInfo { contentType,
                // contentEncryptionAlgorithm, [0] IMPLICIT OCTET STRING encryptedContent } }
                authSafe.add(Asn1.newSequence(Asn1.newOid(OID_ENCRYPTED_DATA),
                        Asn1.explicit(0).newSequence(Asn1.newInteger(0), Asn1.newSequence(
                                Asn1.newOid(OID_DATA), algId.toAsn1Value(),
                                Asn1.implicit(0).newPrimitive(ByteBuffer.wrap(encrypted))))));
            }
            // These exact DER bytes are both embedded in the outer ContentInfo and MACed, so a
            // load recomputes the MAC over the same bytes.
            byte[] authSafeBytes = Asn1.newSequence(authSafe).encodeDerOctets();
            byte[] salt = RandBytes.generate(SALT_LEN);
            byte[] macValue = mac(MAC_ALG, password, salt, ITERATIONS, authSafeBytes);
            // MacData is { DigestInfo { SHA-256 identifier, MAC }, salt, iterations }; checkMac
            // rebuilds the MAC algorithm name from the digest identifier.
            Asn1BerValue macData = Asn1.newSequence(
                    Asn1.newSequence(AlgorithmId.newInstance(MAC_DIGEST).toAsn1Value(),
                            Asn1.newOctetString(macValue)),
                    Asn1.newOctetString(salt), Asn1.newInteger(ITERATIONS));
            // The PFX version is always 3, the only version engineLoad accepts.
            stream.write(Asn1.newSequence(Asn1.newInteger(3), dataContentInfo(authSafeBytes),
                    macData).encodeDerOctets());
        } catch (NoSuchAlgorithmException e) {
            // Passed on unchanged; other crypto failures become IOException as the method
            // signature needs.
            throw e;
        } catch (GeneralSecurityException e) {
            throw new IOException("Could not protect the key store", e);
        }
        // The stream is flushed but not closed; the caller owns it.
        stream.flush();
    }

    @Override
    public void engineLoad(InputStream stream, char[] password)
            throws IOException, NoSuchAlgorithmException, CertificateException {
        // Cleared first, and entries are only added after parsing ends, so a failed load leaves
        // the store empty.
        entries.clear();
        // A null stream leaves a new empty store.
        if (stream == null) {
            return;
        }
        // Bags are collected first because chains can only be built once every certificate has
        // been read.
        List<P12Entry.Key> keys = new ArrayList<>();
        List<P12Entry.Cert> certs = new ArrayList<>();
        try {
            // PFX ::= SEQUENCE { version 3, authSafe ContentInfo, macData MacData OPTIONAL }
            List<Asn1BerValue> pfx = Asn1.decodeOne(readAll(stream)).tag(UniversalTag.SEQUENCE)
                    .count(2, 3).sequence();
            if (pfx.get(0).tag(UniversalTag.INTEGER).getInteger().intValue() != 3) {
                throw new IOException("Unsupported PKCS#12 version");
            }
            // The authenticated content must be a plain data ContentInfo.
            byte[] authSafeBytes = dataContent(pfx.get(1));
            // The MAC is checked only when MacData is present and a password was given; a null
            // password loads without any integrity check.
            if (pfx.size() == 3 && password != null) {
                checkMac(pfx.get(2), password, authSafeBytes);
            }
            for (Asn1BerValue contentInfo : Asn1.decodeOne(authSafeBytes)
                    .tag(UniversalTag.SEQUENCE).sequence()) {
                String type = contentInfo.tag(UniversalTag.SEQUENCE).count(2).sequence().get(0)
                        .getOid();
                byte[] safeContents;
                if (type.equals(OID_DATA)) {
                    safeContents = dataContent(contentInfo);
                } else if (type.equals(OID_ENCRYPTED_DATA)) {
                    // Without a password encrypted content is skipped, so certificates inside it
                    // are absent from the loaded store.
                    if (password == null) {
                        continue;
                    }
                    safeContents = decryptContent(contentInfo, password);
                } else {
                    throw new IOException("Unsupported PKCS#12 content type " + type);
                }
                for (Asn1BerValue bag : Asn1.decodeOne(safeContents).tag(UniversalTag.SEQUENCE)
                        .sequence()) {
                    loadBag(bag, keys, certs);
                }
            }
        } catch (Asn1Exception e) {
            throw new IOException("Invalid PKCS#12 encoding", e);
        } catch (NoSuchAlgorithmException | CertificateException e) {
            throw e;
        } catch (GeneralSecurityException e) {
            throw new IOException("Could not read the PKCS#12 contents", e);
        }

        // Keys are named before trusted certificates, so unnamed keys take the lower "entryN"
        // aliases.
        for (P12Entry.Key key : keys) {
            if (key instanceof P12Entry.PrivKey) {
                ((P12Entry.PrivKey) key).setChain(chainOf(key.localKeyId, certs));
            }
            // A later entry with the same friendlyName replaces an earlier one.
            entries.put(aliasOf(key), key);
        }
        for (P12Entry.Cert cert : certs) {
            // Only certificates with a trust attribute become entries; the rest serve only to
            // build key chains.
            if (cert.attributes.hasTrustAttr()) {
                entries.put(aliasOf(cert), cert);
            }
        }
    }

    /**
     * SafeBag ::= SEQUENCE { bagId, [0] EXPLICIT bagValue, bagAttributes SET OF OPTIONAL }
     */
    private static void loadBag(Asn1BerValue bag, List<P12Entry.Key> keys,
            List<P12Entry.Cert> certs) throws AlgIdException, CertificateException {
        // bagAttributes are optional; without them the bag gets empty attributes.
        List<Asn1BerValue> fields = bag.tag(UniversalTag.SEQUENCE).count(2, 3).sequence();
        String bagId = fields.get(0).tag(UniversalTag.OBJECT_IDENTIFIER).getOid();
        // Unwraps the [0] EXPLICIT bag value.
        Asn1BerValue value = fields.get(1).tag(0).explicit();
        P12Attributes attrs = fields.size() == 3 ? P12Attributes.load(fields.get(2))
                : P12Attributes.create();
        P12Entry entry;
        if (bagId.equals(OID_PKCS8_SHROUDED_KEY_BAG)) {
            List<Asn1BerValue> epki = value.tag(UniversalTag.SEQUENCE).count(2).sequence();
            entry = new P12Entry.PrivKey(epki.get(1).tag(UniversalTag.OCTET_STRING).getOctetString(),
                    AlgorithmId.decode(epki.get(0)));
            keys.add((P12Entry.Key) entry);
        } else if (bagId.equals(OID_SECRET_BAG)) {
            // SecretBag ::= SEQUENCE { secretTypeId, [0] EXPLICIT OCTET STRING holding the
            // EncryptedPrivateKeyInfo DER }
            byte[] epkiDer = value.tag(UniversalTag.SEQUENCE).count(2).sequence().get(1).tag(0)
                    .explicit().tag(UniversalTag.OCTET_STRING).getOctetString();
            List<Asn1BerValue> epki = Asn1.decodeOne(epkiDer).tag(UniversalTag.SEQUENCE).count(2)
                    .sequence();
            entry = new P12Entry.SecretKey(epki.get(1).tag(UniversalTag.OCTET_STRING)
                    .getOctetString(), AlgorithmId.decode(epki.get(0)));
            keys.add((P12Entry.Key) entry);
        } else if (bagId.equals(OID_CERT_BAG)) {
            // CertBag ::= SEQUENCE { certId, [0] EXPLICIT OCTET STRING certValue }
            List<Asn1BerValue> certBag = value.tag(UniversalTag.SEQUENCE).count(2).sequence();
            // Certificate bags of any type other than X.509 are ignored, attributes included.
            if (!certBag.get(0).tag(UniversalTag.OBJECT_IDENTIFIER).getOid()
                    .equals(OID_X509_CERTIFICATE)) {
                return;
            }
            byte[] der = certBag.get(1).tag(0).explicit().tag(UniversalTag.OCTET_STRING)
                    .getOctetString();
            entry = new P12Entry.Cert((X509Certificate) CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(der)));
            certs.add((P12Entry.Cert) entry);
        } else {
            // Other bag types are ignored.
            return;
        }
        // Attributes are applied after the entry is listed but before engineLoad reads its alias
        // and localKeyId.
        entry.setAttributes(attrs);
    }

    /**
     * The certificate with the key's localKeyId, followed by its issuers among the loaded ones.
     */
    private static List<X509Certificate> chainOf(byte[] localKeyId, List<P12Entry.Cert> certs) {
        // The chain starts at the first certificate with the key's localKeyId; a null id matches
        // nothing and gives an empty chain.
        List<X509Certificate> chain = new ArrayList<>();
        for (P12Entry.Cert c : certs) {
            if (localKeyId != null && Arrays.equals(localKeyId, c.localKeyId)) {
                chain.add(c.cert);
                break;
            }
        }
        // Each step appends an unused certificate whose subject equals the last one's issuer,
        // matching names only, without checking signatures; for leaf, CA, self-signed root it
        // gives [leaf, CA, root], then stops because the root's issuer is already in the chain.
        while (!chain.isEmpty()) {
            X509Certificate last = chain.get(chain.size() - 1);
            X509Certificate issuer = null;
            for (P12Entry.Cert c : certs) {
                if (c.cert.getSubjectX500Principal().equals(last.getIssuerX500Principal())
                        && !chain.contains(c.cert)) {
                    issuer = c.cert;
                    break;
                }
            }
            if (issuer == null) {
                break;
            }
            chain.add(issuer);
        }
        return chain;
    }

    /**
     * The entry's friendlyName, or for an entry without one a free alias that becomes its name.
     */
    private String aliasOf(P12Entry entry) {
        // An unnamed entry takes the lowest free "entryN", for example entry2 when entry1 is
        // taken; storing it as friendlyName keeps the name on a later store.
        if (entry.alias == null) {
            int n = 1;
            while (entries.containsKey("entry" + n)) {
                n++;
            }
            entry.attributes.setFriendlyName("entry" + n);
            // The attributes are applied again so the entry's alias field is taken from the
            // updated friendlyName before being returned.
            entry.setAttributes(entry.attributes);
        }
        return entry.alias;
    }

    private static Asn1BerValue safeBag(String bagId, Asn1BerValue value, P12Attributes attrs) {
        return Asn1.newSequence(Asn1.newOid(bagId), Asn1.newExplicitTag(0, value),
                attrs.toAsn1Value());
    }

    private static Asn1BerValue certBag(X509Certificate cert, P12Attributes attrs)
            throws CertificateException {
        // CertBag is { X.509 type identifier, [0] EXPLICIT OCTET STRING holding the DER
        // certificate }.
        return safeBag(OID_CERT_BAG, Asn1.newSequence(Asn1.newOid(OID_X509_CERTIFICATE),
                Asn1.newExplicitTag(0, Asn1.newOctetString(cert.getEncoded()))), attrs);
    }

    /** ContentInfo ::= SEQUENCE { data, [0] EXPLICIT OCTET STRING } */
    private static Asn1BerValue dataContentInfo(byte[] content) {
        return Asn1.newSequence(Asn1.newOid(OID_DATA),
                Asn1.newExplicitTag(0, Asn1.newOctetString(content)));
    }

    private static byte[] dataContent(Asn1BerValue contentInfo) throws IOException {
        List<Asn1BerValue> fields = contentInfo.tag(UniversalTag.SEQUENCE).count(2).sequence();
        // Anything other than PKCS#7 data content is refused.
        if (!fields.get(0).getOid().equals(OID_DATA)) {
            throw new IOException("Expected PKCS#7 data content");
        }
        return fields.get(1).tag(0).explicit().tag(UniversalTag.OCTET_STRING).getOctetString();
    }

    private static byte[] decryptContent(Asn1BerValue contentInfo, char[] password)
            throws GeneralSecurityException, AlgIdException {
        // EncryptedData sits under [0] EXPLICIT as { version, EncryptedContentInfo { type,
        // algorithm, [0] IMPLICIT content } }.
        List<Asn1BerValue> encryptedData = contentInfo.sequence().get(1).tag(0).explicit()
                .tag(UniversalTag.SEQUENCE).count(2).sequence();
        List<Asn1BerValue> encContentInfo = encryptedData.get(1).tag(UniversalTag.SEQUENCE)
                .count(3).sequence();
        Asn1BerValue encrypted = encContentInfo.get(2).tag(0);
        // A BER encoder may split the [0] IMPLICIT OCTET STRING into segments.
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        // The decoder joins segments only of universal OCTET STRINGs, so a constructed
        // context-specific [0] arrives here still split and is joined in order.
        for (Asn1BerValue segment : encrypted.constructed ? encrypted.values()
                : Collections.singletonList(encrypted)) {
            byte[] bytes = segment.getOctetString();
            content.write(bytes, 0, bytes.length);
        }
        // The cipher and its parameters come from the content's own AlgorithmIdentifier, not from
        // the store's defaults.
        return crypt(Cipher.DECRYPT_MODE, AlgorithmId.decode(encContentInfo.get(1)), password,
                content.toByteArray());
    }

    /**
     * MacData ::= SEQUENCE { mac DigestInfo, macSalt OCTET STRING, iterations INTEGER DEFAULT 1 }
     */
    private static void checkMac(Asn1BerValue macData, char[] password, byte[] authSafe)
            throws GeneralSecurityException, IOException {
        // Iterations default to 1 when MacData leaves them out.
        List<Asn1BerValue> fields = macData.tag(UniversalTag.SEQUENCE).count(2, 3).sequence();
        List<Asn1BerValue> digestInfo = fields.get(0).tag(UniversalTag.SEQUENCE).count(2)
                .sequence();
        int iterations = fields.size() == 3
                ? fields.get(2).tag(UniversalTag.INTEGER).getInteger().intValueExact() : 1;
        // The MAC algorithm name is "HmacPBE" followed by the digest's short name from
        // AlgorithmId.
        byte[] expected = mac("HmacPBE" + AlgorithmId.decode(digestInfo.get(0)).getShortAlg(),
                password,
                fields.get(1).tag(UniversalTag.OCTET_STRING).getOctetString(), iterations, authSafe);
        // MessageDigest.isEqual compares in time independent of where the bytes differ.
        if (!MessageDigest.isEqual(expected,
                digestInfo.get(1).tag(UniversalTag.OCTET_STRING).getOctetString())) {
            // A failed check surfaces as IOException caused by UnrecoverableKeyException, the form
            // KeyStore.load uses to signal a wrong password.
            throw new IOException("Integrity check failed",
                    new UnrecoverableKeyException("Wrong password or corrupted key store"));
        }
    }

    /** The MAC key comes from the password by the PKCS#12 KDF, which "HmacPBE" + digest does. */
    private static byte[] mac(String macAlg, char[] password, byte[] salt, int iterations,
            byte[] data) throws GeneralSecurityException {
        Mac mac = Mac.getInstance(macAlg);
        // The salt and iteration count travel in PBEParameterSpec; the key object only carries the
        // password.
        mac.init(pbeKey("PBE", password), new PBEParameterSpec(salt, iterations));
        return mac.doFinal(data);
    }

    /** The store's PBE algorithm with a fresh salt and IV. */
    private static AlgorithmId newPbeAlgId() {
        // Each call draws a new random salt and IV, so no two protected items share them.
        AlgorithmId algId = AlgorithmId.newInstance(PBE_ALG);
        algId.updateParams(new PBEParameterSpec(RandBytes.generate(SALT_LEN), ITERATIONS,
                new IvParameterSpec(RandBytes.generate(IV_LEN))));
        return algId;
    }

    private static byte[] crypt(int mode, AlgorithmId algId, char[] password, byte[] data)
            throws GeneralSecurityException {
        // The algorithm name picks both the cipher and the key factory that turns the password
        // into its key.
        Cipher cipher = Cipher.getInstance(algId.getAlg());
        cipher.init(mode, pbeKey(algId.getAlg(), password), algId.getParameterSpec());
        return cipher.doFinal(data);
    }

    private static SecretKey pbeKey(String alg, char[] password) throws GeneralSecurityException {
        // A null password is treated as empty; the spec's copy of the password is cleared in
        // finally, even when key generation fails.
        PBEKeySpec spec = new PBEKeySpec(password == null ? new char[0] : password);
        try {
            return SecretKeyFactory.getInstance(alg).generateSecret(spec);
        } finally {
            spec.clearPassword();
        }
    }

    private static String secretKeyOid(String keyAlg) throws KeyStoreException {
        // The match ignores case, so "HmacSHA256" and "HMACSHA256" both map to the same
        // identifier.
        switch (keyAlg.toUpperCase()) {
            case "AES":
                return Oids.OID_AES;
            case "HMACSHA1":
                return Oids.OID_HMACWITHSHA1;
            case "HMACSHA224":
                return Oids.OID_HMACWITHSHA224;
            case "HMACSHA256":
                return Oids.OID_HMACWITHSHA256;
            case "HMACSHA384":
                return Oids.OID_HMACWITHSHA384;
            case "HMACSHA512":
                return Oids.OID_HMACWITHSHA512;
            default:
                throw new KeyStoreException("Unsupported secret key algorithm " + keyAlg);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        // Reads to end of stream into memory without closing the stream.
        while ((n = in.read(buf)) != -1) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
