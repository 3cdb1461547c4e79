/*
 * Sends OCSP requests over HTTP and turns the responder's DER reply into an OcspResponse after
 * checking it. queryResponse posts the encoded request, reads the body and passes the bytes, with
 * the request's nonce, to processResponse. processResponse unwraps the outer OCSPResponse,
 * checking its status and response type, then decodes the BasicOCSPResponse and verifies its
 * signature over the tbsResponseData. After that it decodes the responder id, producedAt, each
 * single response and the extensions. Configuration is fixed at construction: the two flags relax
 * only the nonce check and the critical-extension check. If a responder certificate is given, it
 * is used for signature verification in place of the certificates embedded in the response.
 */
package com.oracle.jipher.pki.ocsp;

import com.oracle.jipher.pki.internal.AlgIdException;
import com.oracle.jipher.pki.internal.AlgorithmId;
import com.oracle.jipher.pki.internal.Debug;
import com.oracle.jipher.pki.internal.ExtensionHelper;
import com.oracle.jipher.pki.internal.Util;
import com.oracle.jipher.tools.asn1.Asn1;
import com.oracle.jipher.tools.asn1.Asn1BerValue;
import com.oracle.jipher.tools.asn1.Asn1Exception;
import com.oracle.jipher.tools.asn1.UniversalTag;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

public class OcspClient {
    public static enum Flag {
        /** Disables verifying the nonce, if one is present in the response */
        IGNORE_NONCE,

        /** Disables checking whether the response contains unknown critical extensions */
        IGNORE_UNSUPPORTED_CRITICAL_EXT
    }

    /**
     * The only responseType OID that decodeBasicResponse accepts; any other type is rejected.
     */
    private static final String OID_BASIC_RESPONSE = "1.3.6.1.5.5.7.48.1.1";
    private X509Certificate responderCert;
    private boolean allowNonceIgnore;
    private boolean allowUnsupportedCritical;
    private Debug debug = Debug.getInstance("ocsp");

    public OcspClient() {
    }

    /**
     * Flags that are not passed leave their checks enabled. Repeated flags have no extra effect,
     * and an empty array behaves like the no-argument constructor.
     */
    public OcspClient(Flag... flags) {
        for (Flag f : flags) {
            if (f == Flag.IGNORE_NONCE) {
                allowNonceIgnore = true;
            } else if (f == Flag.IGNORE_UNSUPPORTED_CRITICAL_EXT) {
                allowUnsupportedCritical = true;
            }
        }
    }

    /**
     * Constructs a new OcspClient that will use {@code responderCert} to verify the signature on
     * the OCSP response.
     */
    public OcspClient(X509Certificate responderCert, Flag... flags) {
        this(flags);
        // When responderCert is null, checkSignature falls back to the first certificate embedded
        // in the response.
        this.responderCert = responderCert;
    }

    /**
     * Sends the given {@link OcspRequest req} to the responder at the URL represented by
     * {@code connection}, and returns the corresponding {@link OcspResponse}.
     */
    public OcspResponse queryResponse(HttpURLConnection connection, OcspRequest req)
            throws IOException, OcspException {
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "application/ocsp-request");
        connection.setDoOutput(true);
        OutputStream out = null;
        InputStream is = null;
        byte[] rspBytes;
        try {
            out = connection.getOutputStream();
            out.write(req.getEncoded());
            debug.println(() -> "Sent request bytes to  " + connection);
            // Any status other than 200 raises an error before the body is read; the finally block
            // still closes the output stream.
            int respCode = connection.getResponseCode();
            if (respCode != HttpURLConnection.HTTP_OK) {
                throw new OcspException("HTTP response was " + respCode);
            }
            is = connection.getInputStream();
            rspBytes = readFromStream(is);
            debug.println(() -> "Received response from " + connection);
        } finally {
            if (out != null) {
                out.close();
            }
            if (is != null) {
                is.close();
            }
        }
        // Passing the request's nonce makes processResponse require a matching nonce in the reply;
        // a null nonce skips that check.
        return processResponse(rspBytes, req.getNonce());
    }

    /**
     * Processes the given bytes as an OCSP response, verifying the signature and returning the
     * corresponding {@link OcspResponse}. If {@code expectedNonce} is not {@code null}, validates
     * the nonce in the response with {@code expectedNonce}, and throws an exception if validation
     * fails. Will not perform nonce validation if {@link OcspClient.Flag#IGNORE_NONCE} is set.
     */
    public OcspResponse processResponse(byte[] respBytes, byte[] expectedNonce)
            throws OcspException {
        try {
            byte[] basicResponseBytes = decodeBasicResponse(Asn1.decodeOne(respBytes));
            Asn1BerValue basicRsp = Asn1.decodeOne(ByteBuffer.wrap(basicResponseBytes), true);
            List<Asn1BerValue> basicRspContents = basicRsp.tag(UniversalTag.SEQUENCE).count(3, 4)
                    .sequence();
            Asn1BerValue tbsRspData = basicRspContents.get(0);
            AlgorithmId signAlg = AlgorithmId.decode(basicRspContents.get(1));
            // The signature is carried in a BIT STRING; only its octets are passed on for
            // verification.
            byte[] sigBytes = basicRspContents.get(2).getBitStringOctets();

            // The optional fourth element holds the [0]-tagged certificates; null when it is
            // absent.
            List<X509Certificate> certs = (basicRspContents.size() == 4)
                    ? processCerts(basicRspContents.get(3))
                    : null;

            // Re-encoding tbsResponseData as DER gives the bytes that are checked against the
            // signature. Verification runs before any response fields are decoded into the result.
            checkSignature(signAlg, certs, tbsRspData.encodeDerOctets(), sigBytes);

            OcspResponse ocspResp = processTbsResponseData(tbsRspData, expectedNonce);
            ocspResp.certs = certs;
            return ocspResp;
        } catch (Asn1Exception | AlgIdException e) {
            throw new OcspException("Invalid response received", e);
        }
    }

    // Same as processResponse(), but without nonce checking
    public OcspResponse processResponse(byte[] respBytes) throws OcspException {
        return processResponse(respBytes, null);
    }

    private byte[] decodeBasicResponse(Asn1BerValue ocspResponse) throws OcspException {
        List<Asn1BerValue> rspContents = ocspResponse.count(1, 2).sequence();
        BigInteger status = rspContents.get(0).getEnumerated();
        // Status 0 means successful; any other value is turned into a message by getErrorMessage.
        if (!status.equals(BigInteger.ZERO)) { // zero == successful
            throw new OcspException("Responder error received: " + getErrorMessage(status));
        }

        List<Asn1BerValue> rspBytes = rspContents.get(1).tag(0).explicit()
                .tag(UniversalTag.SEQUENCE).count(2).sequence();
        String oid = rspBytes.get(0).getOid();
        if (!oid.equals(OID_BASIC_RESPONSE)) {
            throw new OcspException("Unsupported response type: " + oid);
        }
        // The OCTET STRING holds the encoded BasicOCSPResponse, which the caller decodes again.
        return rspBytes.get(1).getOctetString();
    }

    private OcspResponse processTbsResponseData(Asn1BerValue tbsRspData, byte[] expectedNonce)
            throws OcspException, AlgIdException {
        OcspResponse ocspResponse = new OcspResponse();
        // ResponseData holds an optional [0] version, responderID, producedAt, responses and
        // optional [1] extensions, hence 3 to 5 elements.
        List<Asn1BerValue> responseDataContents = tbsRspData.count(3, 5).tag(UniversalTag.SEQUENCE)
                .sequence();
        Iterator<Asn1BerValue> iter = responseDataContents.iterator();
        Asn1BerValue next = iter.next();
        // The version appears only when tagged [0], and only the value 0 is accepted; when it is
        // absent, the first element is the responder id.
        if (next.hasTag(0)) {
            BigInteger v = next.explicit().tag(UniversalTag.INTEGER).getInteger();
            next = iter.next();
            if (!v.equals(BigInteger.ZERO)) {
                throw new OcspException("OCSP response version (" + v + ") not supported.");
            }
        }
        processResponderId(ocspResponse, next);
        ocspResponse.producedAt = iter.next().tag(UniversalTag.GeneralizedTime)
                .getGeneralizedTime();
        processResponses(ocspResponse, iter.next());

        // next should take us to the extensions
        List<Asn1BerValue> extns = iter.hasNext()
                ? iter.next().explicit().tag(UniversalTag.SEQUENCE).sequence()
                : null;
        // Runs even when extns is null, so an expected nonce that is missing is still reported.
        processResponseExtns(ocspResponse, extns, expectedNonce);
        return ocspResponse;
    }

    private List<X509Certificate> processCerts(Asn1BerValue certsTagged) throws OcspException {
        List<X509Certificate> certs = new ArrayList<>();
        List<Asn1BerValue> certValues = certsTagged.tag(0).explicit().tag(UniversalTag.SEQUENCE)
                .sequence();
        // Each element is re-encoded to DER and parsed by the X.509 CertificateFactory; list order
        // is kept because checkSignature may use the first entry.
        for (Asn1BerValue certVal : certValues) {
            certs.add(readCert(certVal));
        }
        return certs;
    }

    private void processResponses(OcspResponse ocspResponse, Asn1BerValue responseSeq)
            throws AlgIdException {
        // Each SingleResponse is decoded in order; a decode failure aborts the whole response.
        List<Asn1BerValue> responses = responseSeq.tag(UniversalTag.SEQUENCE).sequence();
        List<CertResponse> certResps = new ArrayList<>();
        for (Asn1BerValue rsp : responses) {
            CertResponse certRsp = CertResponse.decode(rsp);
            debug.println(() -> "CertResponse " + certRsp.getStatus()
                    + ": id=(" + certRsp.certId + ")");
            certResps.add(certRsp);
        }
        ocspResponse.responses = certResps;
    }

    private void processResponderId(OcspResponse ocspResponse, Asn1BerValue responderId)
            throws OcspException {
        // ResponderID is a choice: [1] byName carries a DER Name that becomes an X500Principal,
        // and [2] byKey carries a key hash as octets.
        if (responderId.hasTag(1)) {
            ocspResponse.responderName = new X500Principal(
                    responderId.explicit().encodeDerOctets());
            debug.println(() -> "Response from responderId: name=" + ocspResponse.responderName);
        } else if (responderId.hasTag(2)) {
            ocspResponse.responderKeyHash = responderId.explicit().getOctetString();
            debug.println(() -> "Response from responderId: keyHash=0x"
                    + Util.toHex(ocspResponse.responderKeyHash));
        } else {
            throw new OcspException("Invalid responderId content in response");
        }
    }

    private void processResponseExtns(OcspResponse ocspResponse, List<Asn1BerValue> extns,
            byte[] expectedNonce)
            throws OcspException {
        Set<String> nonCritical = new HashSet<>();
        Set<String> critical = new HashSet<>();
        Map<String, byte[]> allExtns = ExtensionHelper.processExtns(extns, nonCritical, critical);
        // Extension fields are left unset when there are none, so the response reports no
        // extensions.
        if (!allExtns.isEmpty()) {
            ocspResponse.extns = allExtns;
            ocspResponse.nonCriticalExtOids = nonCritical;
            ocspResponse.criticalExtOids = critical;
        }

        // The nonce is checked before critical extensions, so a nonce mismatch is reported first.
        verifyNonce(allExtns.get(OcspRequest.NONCE_OID), expectedNonce);
        if (ocspResponse.hasUnsupportedCriticalExtension()) {
            if (allowUnsupportedCritical) {
                debug.println("Ignoring unsupported critical extensions");
            } else {
                debug.println(() -> {
                    // The logged set leaves out the nonce OID, listing only the other critical
                    // extensions.
                    Set<String> crit = new HashSet<>(ocspResponse.getCriticalExtensionOIDs());
                    crit.remove(OcspRequest.NONCE_OID);
                    return "Unsupported critical extensions in response: " + crit;
                });
                throw new OcspException("Response contains unsupported critical extensions.");
            }
        }
    }

    private void verifyNonce(byte[] nonceExtValue, byte[] expectedNonce) throws OcspException {
        // Nothing is checked when no nonce was expected, or when IGNORE_NONCE was set.
        if (expectedNonce == null) {
            return;
        }
        if (allowNonceIgnore) {
            debug.println("Skipping nonce check as per IGNORE_NONCE flag");
            return;
        }

        if (nonceExtValue == null) {
            throw new OcspException("Response did not contain expected nonce.");
        }
        // The stored extension value is decoded as an OCTET STRING whose contents are themselves
        // decoded as an OCTET STRING holding the nonce bytes, so two layers are unwrapped.
        byte[] nonceValueDer = Asn1.decodeOne(nonceExtValue).tag(UniversalTag.OCTET_STRING)
                .getOctetString();
        byte[] nonceBytes = Asn1.decodeOne(nonceValueDer).tag(UniversalTag.OCTET_STRING)
                .getOctetString();
        if (!Arrays.equals(nonceBytes, expectedNonce)) {
            debug.println(() -> "Actual nonce (0x" + Util.toHex(nonceBytes)
                    + ") != expected (0x" + Util.toHex(expectedNonce) + ")");
            throw new OcspException("Response did not contain expected nonce.");
        }
    }

    private void checkSignature(AlgorithmId sigAlg, List<X509Certificate> certs, byte[] tbs,
            byte[] signature) throws OcspException {

        // With no configured certificate and no embedded ones, there is no key to verify with.
        if (responderCert == null && (certs == null || certs.isEmpty())) {
            throw new OcspException(
                    "No responder cert specified, and response did not contain certificates");
        }
        // A configured responder certificate takes precedence over the embedded certificates.
        Certificate verCert = responderCert != null ? responderCert : certs.get(0);
        try {
            // The algorithm name comes from the response's signature AlgorithmIdentifier. A
            // missing algorithm, an unusable key and signature errors are all
            // GeneralSecurityExceptions, and all are wrapped below.
            Signature verifier = Signature.getInstance(sigAlg.getAlg());
            verifier.initVerify(verCert);
            verifier.update(tbs);
            if (!verifier.verify(signature)) {
                throw new OcspException("Signature verification failed.");
            }
        } catch (GeneralSecurityException e) {
            throw new OcspException("Failed to verify signature", e);
        }
    }

    private X509Certificate readCert(Asn1BerValue certDecoded) throws OcspException {
        try {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            return (X509Certificate) cf.generateCertificate(
                    new ByteArrayInputStream(certDecoded.encodeDerOctets()));
        } catch (CertificateException e) {
            throw new OcspException("Could not read certificate in response", e);
        }
    }

    private static String getErrorMessage(BigInteger status) {
        // @formatter:off
        /* From RFC6960:
         * OCSPResponseStatus ::= ENUMERATED {
         *      successful            (0),  --Response has valid confirmations
         *      malformedRequest      (1),  --Illegal confirmation request
         *      internalError         (2),  --Internal error in issuer
         *      tryLater              (3),  --Try again later
         *                                  --(4) is not used
         *      sigRequired           (5),  --Must sign the request
         *      unauthorized          (6)   --Request unauthorized
         * }
         */
        // @formatter:on

        switch (status.intValueExact()) {
            // Code 4 is unused in the enumeration, so it falls to the default along with any other
            // unlisted value.
            case 1:
                return "Malformed request";
            case 2:
                return "Internal error";
            case 3:
                return "Try later";
            case 5:
                return "Signature required";
            case 6:
                return "Request unauthorized";
            default:
                return "Unknown error";
        }
    }

    private static byte[] readFromStream(InputStream is) throws IOException {
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        int len;
        // Reads 1024 bytes at a time until read returns -1 at end of stream.
        while ((len = is.read(buf)) != -1) {
            bout.write(buf, 0, len);
        }
        return bout.toByteArray();
    }
}
