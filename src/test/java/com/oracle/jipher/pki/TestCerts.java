/*
 * Makes real key pairs and X.509 certificates for tests through the JCA and Bouncy Castle. A
 * certificate is signed with the issuer's private key, and a self-signed one uses a single pair as
 * both subject and issuer. Serial numbers come from one shared counter, so certificates made in
 * the same JVM run get distinct serials.
 */
package com.oracle.jipher.pki;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.concurrent.atomic.AtomicLong;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/** Test helper: key pairs and certificates made with Bouncy Castle. */
public final class TestCerts {

    /**
     * Incremented atomically before each use, so the first certificate gets serial 1001, even when
     * tests run in parallel.
     */
    private static final AtomicLong SERIAL = new AtomicLong(1000);

    private TestCerts() {
    }

    public static KeyPair keyPair(String alg) throws Exception {
        KeyPairGenerator kpg = KeyPairGenerator.getInstance(alg);
        // EC keys get 256 bits, and any other algorithm gets 2048.
        kpg.initialize("EC".equals(alg) ? 256 : 2048);
        return kpg.generateKeyPair();
    }

    /** A certificate for {@code subject}, signed by {@code issuerKey}, with the given extensions. */
    public static X509Certificate cert(String subject, PublicKey key, String issuer,
            PrivateKey issuerKey, Extension... extensions) throws Exception {
        long now = System.currentTimeMillis();
        // Validity runs from 60000 ms (one minute) before now to 86400000 ms (one day) after, so
        // the certificate is already valid when checked straight away.
        X509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(new X500Name(issuer),
                BigInteger.valueOf(SERIAL.incrementAndGet()), new Date(now - 60000),
                new Date(now + 86400000L), new X500Name(subject), key);
        for (Extension e : extensions) {
            b.addExtension(e);
        }
        // The signature algorithm follows the issuer key: SHA256withECDSA for an EC key,
        // SHA256withRSA otherwise.
        String sigAlg = "EC".equals(issuerKey.getAlgorithm()) ? "SHA256withECDSA" : "SHA256withRSA";
        return new JcaX509CertificateConverter().getCertificate(
                b.build(new JcaContentSignerBuilder(sigAlg).build(issuerKey)));
    }

    /** A self-signed certificate. */
    public static X509Certificate selfSigned(String subject, KeyPair kp, Extension... extensions)
            throws Exception {
        return cert(subject, kp.getPublic(), subject, kp.getPrivate(), extensions);
    }

    /** The given values as bytes. */
    public static byte[] bytes(int... values) {
        byte[] b = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            b[i] = (byte) values[i];
        }
        return b;
    }
}
