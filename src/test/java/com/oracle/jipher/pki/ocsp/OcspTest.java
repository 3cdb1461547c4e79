/*
 * Exercises the OCSP request builder and the response client against requests and responses made
 * with Bouncy Castle. makeCertificates builds a CA, a responder certificate and three end-entity
 * certificates for the good, revoked and unknown cases. The helpers id, good and sign assemble
 * responses about these certificates; sign wraps a basic response in a successful OCSP response
 * and embeds any certificates it is given. The tests cover request encoding, per-certificate
 * status, where the signature check gets its key, nonce and critical-extension checks, responder
 * error statuses, and an HTTP round trip to an in-process server whose debug trace is captured
 * from standard error.
 */
package com.oracle.jipher.pki.ocsp;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.oracle.jipher.pki.TestCerts;
import com.oracle.jipher.pki.x509.GeneralName;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.cert.CRLReason;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Date;

import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.ocsp.OCSPObjectIdentifiers;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cert.ocsp.BasicOCSPRespBuilder;
import org.bouncycastle.cert.ocsp.CertificateID;
import org.bouncycastle.cert.ocsp.CertificateStatus;
import org.bouncycastle.cert.ocsp.OCSPReq;
import org.bouncycastle.cert.ocsp.OCSPRespBuilder;
import org.bouncycastle.cert.ocsp.Req;
import org.bouncycastle.cert.ocsp.RespID;
import org.bouncycastle.cert.ocsp.RevokedStatus;
import org.bouncycastle.cert.ocsp.UnknownStatus;
import org.bouncycastle.operator.DigestCalculatorProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class OcspTest {

    /**
     * A fixed nonce that responses echo; tests pass it to processResponse as the expected value.
     */
    private static final byte[] NONCE = {1, 2, 3, 4, 5, 6, 7, 8};
    private static DigestCalculatorProvider digests;
    private static KeyPair caKeys;
    private static KeyPair responderKeys;
    private static X509Certificate ca;
    private static X509Certificate responder;
    private static X509Certificate ee;
    private static X509Certificate revoked;
    private static X509Certificate unknown;

    @BeforeAll
    static void makeCertificates() throws Exception {
        digests = new JcaDigestCalculatorProviderBuilder().build();
        caKeys = TestCerts.keyPair("RSA");
        responderKeys = TestCerts.keyPair("EC");
        ca = TestCerts.selfSigned("CN=OCSP CA", caKeys);
        responder = TestCerts.cert("CN=Responder", responderKeys.getPublic(), "CN=OCSP CA",
                caKeys.getPrivate());
        // Only ee carries an authority-information-access extension naming an OCSP location;
        // revoked and unknown are issued without it.
        Extension aia = new Extension(Extension.authorityInfoAccess, false,
                new AuthorityInformationAccess(new AccessDescription(AccessDescription.id_ad_ocsp,
                        new org.bouncycastle.asn1.x509.GeneralName(
                                org.bouncycastle.asn1.x509.GeneralName.uniformResourceIdentifier,
                                "http://127.0.0.1/ocsp"))).getEncoded());
        // ee, revoked and unknown all reuse the responder's public key; id tells them apart by
        // serial number.
        ee = TestCerts.cert("CN=Good", responderKeys.getPublic(), "CN=OCSP CA", caKeys.getPrivate(), aia);
        revoked = TestCerts.cert("CN=Revoked", responderKeys.getPublic(), "CN=OCSP CA", caKeys.getPrivate());
        unknown = TestCerts.cert("CN=Unknown", responderKeys.getPublic(), "CN=OCSP CA", caKeys.getPrivate());
    }

    private static CertificateID id(X509Certificate cert) throws Exception {
        // Cert IDs hash the issuer's name and key with SHA-1 and always name ca as issuer,
        // matching how the test certificates were issued.
        return new CertificateID(digests.get(CertificateID.HASH_SHA1), new JcaX509CertificateHolder(ca),
                cert.getSerialNumber());
    }

    private static Extensions extension(String oid, boolean critical, byte[] value) throws Exception {
        return new Extensions(new Extension(new org.bouncycastle.asn1.ASN1ObjectIdentifier(oid), critical,
                value));
    }

    private static Extensions nonce(byte[] nonce) throws Exception {
        return extension(OcspRequest.NONCE_OID, false, new DEROctetString(nonce).getEncoded());
    }

    /** A response by name with a good status for ee. */
    private static BasicOCSPRespBuilder good() throws Exception {
        // The responder is identified by the CA's subject name rather than a key hash;
        // getResponderIdName reports this name back.
        return new BasicOCSPRespBuilder(new RespID(X500Name.getInstance(ca.getSubjectX500Principal()
                .getEncoded()))).addResponse(id(ee), CertificateStatus.GOOD);
    }

    private static byte[] sign(BasicOCSPRespBuilder b, PrivateKey key, X509Certificate... embed)
            throws Exception {
        X509CertificateHolder[] chain = new X509CertificateHolder[embed.length];
        for (int i = 0; i < embed.length; i++) {
            chain[i] = new JcaX509CertificateHolder(embed[i]);
        }
        // The signature algorithm follows the key type: EC keys sign with ECDSA, and other keys
        // with RSA.
        String alg = key.getAlgorithm().equals("EC") ? "SHA256withECDSA" : "SHA256withRSA";
        // The signed basic response is wrapped in a SUCCESSFUL outer response, with the
        // certificates in embed included in the given order and producedAt set to now.
        return new OCSPRespBuilder().build(OCSPRespBuilder.SUCCESSFUL,
                b.build(new JcaContentSignerBuilder(alg).build(key), chain, new Date())).getEncoded();
    }

    @Test
    void requestCarriesCertIdNonceSignatureRequestorAndServiceLocator() throws Exception {
        // The SHA-256 hash shows up as the cert ID's hash OID, checked below. The request is
        // signed with the CA key and names a DNS requestor.
        OcspRequest req = new OcspRequest.Builder(ee, ca).hashAlg("SHA-256").nonceEnabled(true)
                .signInfo(null, caKeys.getPrivate(), ca)
                .requestor(new GeneralName(GeneralName.Type.DNS_NAME, "client.test"))
                .serviceLocatorEnabled(true).build();
        // Bouncy Castle parses our encoding, so each field is checked by an independent decoder.
        OCSPReq bc = new OCSPReq(req.getEncoded());
        Req single = bc.getRequestList()[0];
        assertEquals(NISTObjectIdentifiers.id_sha256, single.getCertID().getHashAlgOID());
        assertTrue(single.getCertID().matchesIssuer(new JcaX509CertificateHolder(ca), digests));
        assertEquals(ee.getSerialNumber(), single.getCertID().getSerialNumber());
        // The service locator goes in the single request's extensions, not in the request-wide
        // ones.
        assertNotNull(single.getSingleRequestExtensions()
                .getExtension(OCSPObjectIdentifiers.id_pkix_ocsp_service_locator));
        // The request-wide nonce extension holds the nonce wrapped in a DER OCTET STRING.
        assertArrayEquals(new DEROctetString(req.getNonce()).getEncoded(),
                bc.getExtension(OCSPObjectIdentifiers.id_pkix_ocsp_nonce).getExtnValue().getOctets());
        assertTrue(bc.isSignatureValid(new JcaContentVerifierProviderBuilder().build(ca.getPublicKey())));
        assertEquals(new org.bouncycastle.asn1.x509.GeneralName(
                org.bouncycastle.asn1.x509.GeneralName.dNSName, "client.test"), bc.getRequestorName());
    }

    @Test
    void responseGivesEachCertificatesStatus() throws Exception {
        // Times are cut to whole seconds so they compare equal after passing through the encoded
        // response. revokedAt is one hour in the past and next is one hour ahead.
        Date revokedAt = new Date(System.currentTimeMillis() / 1000 * 1000 - 3600000);
        Date next = new Date(System.currentTimeMillis() / 1000 * 1000 + 3600000);
        BasicOCSPRespBuilder b = good()
                .addResponse(id(revoked), new RevokedStatus(revokedAt, 1), new Date(), next, null)
                .addResponse(id(unknown), new UnknownStatus());
        OcspResponse rsp = new OcspClient().processResponse(sign(b, caKeys.getPrivate(), ca));

        CertResponse good = rsp.getResponse(ee, ca);
        assertEquals(CertResponse.Status.NOT_REVOKED, good.getStatus());
        // The good entry has no nextUpdate, so getNextUpdate is null and the entry counts as valid
        // now.
        assertNull(good.getNextUpdate());
        assertTrue(good.isValid(new Date()));
        CertResponse bad = rsp.getResponse(revoked, ca);
        assertEquals(CertResponse.Status.REVOKED, bad.getStatus());
        assertEquals(revokedAt, bad.getRevocationTime());
        assertEquals(CRLReason.KEY_COMPROMISE, bad.getRevocationReason());
        assertEquals(next, bad.getNextUpdate());
        // One millisecond after nextUpdate, the revoked entry is no longer valid.
        assertFalse(bad.isValid(new Date(next.getTime() + 1)));
        assertEquals(CertResponse.Status.UNKNOWN, rsp.getResponse(unknown, ca).getStatus());
        // The CA's own serial was never listed, so the lookup returns null rather than an UNKNOWN
        // entry.
        assertNull(rsp.getResponse(ca, ca));
        assertEquals(ca.getSubjectX500Principal(), rsp.getResponderIdName());
        // Only the embedded CA certificate is reported as a signing certificate.
        assertEquals(Collections.singletonList(ca), rsp.getSigningCerts());
        assertEquals(3, rsp.getResponses().size());
    }

    @Test
    void signatureIsCheckedWithResponderCertOrFirstEmbeddedOne() throws Exception {
        // Signed by the CA with nothing embedded, so verification works only when the client is
        // given ca; a default client has no certificate to check against.
        byte[] byCa = sign(good(), caKeys.getPrivate());
        assertNotNull(new OcspClient(ca).processResponse(byCa).getResponse(ee, ca));
        assertThrows(OcspException.class, () -> new OcspClient().processResponse(byCa));

        // This response names its responder by a SHA-1 hash of the responder key and embeds
        // responder, then ca. The default client verifies it with the first embedded certificate.
        BasicOCSPRespBuilder byKey = new BasicOCSPRespBuilder(
                new RespID(new JcaX509CertificateHolder(responder).getSubjectPublicKeyInfo(),
                        digests.get(RespID.HASH_SHA1))).addResponse(id(ee), CertificateStatus.GOOD);
        byte[] byResponder = sign(byKey, responderKeys.getPrivate(), responder, ca);
        assertNotNull(new OcspClient().processResponse(byResponder).getResponderIdHash());
        // A client fixed to ca rejects it, because the CA key did not sign it.
        assertThrows(OcspException.class, () -> new OcspClient(ca).processResponse(byResponder));

        byte[] tampered = byCa.clone();
        // Flipping the last bit corrupts the encoding, so processing must fail.
        tampered[tampered.length - 1] ^= 1;
        assertThrows(OcspException.class, () -> new OcspClient(ca).processResponse(tampered));
    }

    @Test
    void nonceIsCheckedUnlessIgnored() throws Exception {
        // Nonce cases: a matching nonce passes, a different expected nonce fails, a response
        // without a nonce fails when one is expected, and IGNORE_NONCE accepts a mismatch.
        byte[] withNonce = sign(good().setResponseExtensions(nonce(NONCE)), caKeys.getPrivate(), ca);
        byte[] other = {9, 9};
        assertNotNull(new OcspClient().processResponse(withNonce, NONCE));
        assertThrows(OcspException.class, () -> new OcspClient().processResponse(withNonce, other));
        byte[] without = sign(good(), caKeys.getPrivate(), ca);
        assertThrows(OcspException.class, () -> new OcspClient().processResponse(without, NONCE));
        assertNotNull(new OcspClient(OcspClient.Flag.IGNORE_NONCE).processResponse(withNonce, other));
    }

    @Test
    void unsupportedCriticalExtensionIsRefusedUnlessIgnored() throws Exception {
        byte[] critical = sign(good().setResponseExtensions(extension("1.2.3.4", true, new byte[] {5, 0})),
                caKeys.getPrivate(), ca);
        assertThrows(OcspException.class, () -> new OcspClient().processResponse(critical));
        // With IGNORE_UNSUPPORTED_CRITICAL_EXT the response is accepted, and the unknown OID is
        // still reported.
        OcspResponse rsp = new OcspClient(OcspClient.Flag.IGNORE_UNSUPPORTED_CRITICAL_EXT)
                .processResponse(critical);
        assertEquals(Collections.singleton("1.2.3.4"), rsp.getCriticalExtensionOIDs());
        // A nonce marked critical is a supported extension, so it does not count as an unsupported
        // critical one.
        byte[] criticalNonce = sign(good().setResponseExtensions(
                extension(OcspRequest.NONCE_OID, true, new DEROctetString(NONCE).getEncoded())),
                caKeys.getPrivate(), ca);
        assertFalse(new OcspClient().processResponse(criticalNonce, NONCE).hasUnsupportedCriticalExtension());
    }

    @Test
    void singleResponseExtensionsKeepTheirCriticality() throws Exception {
        // Extensions on single responses: revoked's entry gets a non-critical one and unknown's
        // entry a critical one. Both statuses are GOOD here; only the extensions differ.
        BasicOCSPRespBuilder b = good().addResponse(id(revoked), CertificateStatus.GOOD,
                extension("1.2.3.5", false, new byte[] {5, 0}));
        b.addResponse(id(unknown), CertificateStatus.GOOD, extension("1.2.3.6", true, new byte[] {5, 0}));
        OcspResponse rsp = new OcspClient().processResponse(sign(b, caKeys.getPrivate(), ca));
        CertResponse nonCritical = rsp.getResponse(revoked, ca);
        assertEquals(Collections.singleton("1.2.3.5"), nonCritical.getNonCriticalExtensionOIDs());
        assertFalse(nonCritical.hasUnsupportedCriticalExtension());
        // getExtensionValue returns the raw value wrapped in an OCTET STRING header, tag 4 and
        // length 2, placed before the two stored bytes.
        assertArrayEquals(new byte[] {4, 2, 5, 0}, nonCritical.getExtensionValue("1.2.3.5"));
        // An unknown critical extension on a single response is flagged on that entry, while
        // processing of the whole response still succeeds.
        assertTrue(rsp.getResponse(unknown, ca).hasUnsupportedCriticalExtension());
    }

    @Test
    void responderErrorStatusIsReported() throws Exception {
        // A TRY_LATER response has no body; the client must turn the status into an exception
        // whose message names it.
        byte[] tryLater = new OCSPRespBuilder().build(OCSPRespBuilder.TRY_LATER, null).getEncoded();
        OcspException e = assertThrows(OcspException.class, () -> new OcspClient().processResponse(tryLater));
        assertTrue(e.getMessage().contains("Try later"), e.getMessage());
    }

    @Test
    void queryOverHttpWithDebugTrace() throws Exception {
        // Port 0 lets the system pick a free port, which is read back below through getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // The handler acts as a responder: it reads the whole request, echoes its nonce and
            // answers GOOD for the first cert ID. Any failure, including a request without a
            // nonce, becomes a 500.
            try (InputStream in = exchange.getRequestBody(); OutputStream out = exchange.getResponseBody()) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                for (int c; (c = in.read()) != -1; ) {
                    body.write(c);
                }
                OCSPReq req = new OCSPReq(body.toByteArray());
                byte[] nonce = ASN1OctetString.getInstance(req.getExtension(
                        OCSPObjectIdentifiers.id_pkix_ocsp_nonce).getExtnValue().getOctets()).getOctets();
                byte[] rsp = sign(new BasicOCSPRespBuilder(new RespID(new X500Name("CN=OCSP CA")))
                        .addResponse(req.getRequestList()[0].getCertID(), CertificateStatus.GOOD)
                        .setResponseExtensions(nonce(nonce)), caKeys.getPrivate(), ca);
                exchange.sendResponseHeaders(200, rsp.length);
                out.write(rsp);
            } catch (Exception e) {
                exchange.sendResponseHeaders(500, -1);
            }
        });
        // The more specific /down context takes precedence over / and always answers 503 with no
        // body.
        server.createContext("/down", exchange -> {
            exchange.sendResponseHeaders(503, -1);
            exchange.close();
        });
        server.start();
        PrintStream err = System.err;
        ByteArrayOutputStream trace = new ByteArrayOutputStream();
        // OCSP debug tracing is enabled and standard error is redirected before the request and
        // client are built, so their trace lines are captured. Both are restored in finally, even
        // if an assertion fails.
        System.setProperty("java.security.debug", "ocsp");
        System.setErr(new PrintStream(trace, true, "UTF-8"));
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            OcspRequest req = new OcspRequest.Builder(ee, ca).nonceEnabled(true).build();
            OcspClient client = new OcspClient();
            OcspResponse rsp = client.queryResponse((HttpURLConnection) new URL(base + "/").openConnection(), req);
            assertEquals(CertResponse.Status.NOT_REVOKED, rsp.getResponse(ee, ca).getStatus());
            // A 503 reply must surface as an OcspException.
            assertThrows(OcspException.class, () -> client.queryResponse(
                    (HttpURLConnection) new URL(base + "/down").openConnection(), req));
        } finally {
            System.setErr(err);
            System.clearProperty("java.security.debug");
            server.stop(0);
        }
        // Checked only after standard error is restored, so a failure message goes to the real
        // stream.
        assertTrue(trace.toString("UTF-8").contains("ocsp:CertResponse NOT_REVOKED"), trace.toString("UTF-8"));
    }
}
