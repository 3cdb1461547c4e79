/*
 * Builds the DER encoding of an OCSP request for one target certificate and its issuer. A Builder
 * gathers the options: the hash algorithm for the CertId, an optional nonce, an optional service
 * locator extension, an optional requestor name, and an optional signing key with a certificate
 * chain. build() assembles the TBSRequest from the requestor, the one-entry request list and the
 * request extensions. It signs the DER bytes of that TBSRequest when a key is set and wraps both
 * in the outer sequence. The resulting bytes, the two certificates and the nonce are then stored
 * in a new OcspRequest.
 */
package com.oracle.jipher.pki.ocsp;

import com.oracle.jipher.pki.internal.AlgIdException;
import com.oracle.jipher.pki.internal.AlgorithmId;
import com.oracle.jipher.pki.internal.Debug;
import com.oracle.jipher.pki.internal.Oids;
import com.oracle.jipher.pki.internal.RandBytes;
import com.oracle.jipher.pki.x509.AuthInfoAccess;
import com.oracle.jipher.pki.x509.GeneralName;
import com.oracle.jipher.tools.asn1.Asn1;
import com.oracle.jipher.tools.asn1.Asn1BerValue;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class OcspRequest
{
    /**
     * DER encoding made by Builder.build(); getEncoded hands out copies, so callers cannot change
     * the stored bytes.
     */
    private byte[] der;
    private X509Certificate targetCert, issuer;
    /**
     * Random bytes sent in the request extensions, or null when nonces were not enabled on the
     * builder.
     */
    private byte[] nonce;
    private Debug debug = Debug.getInstance("ocsp");

    /**
     * Package-private because OcspResponse treats this extension as the only critical extension it
     * supports.
     */
    static final String NONCE_OID = "1.3.6.1.5.5.7.48.1.2";
    private static final String SERVICE_LOCATOR_OID = "1.3.6.1.5.5.7.48.1.7";

    /**
     * Private, so instances come only from Builder.build(), which sets every field before
     * returning.
     */
    private OcspRequest()
    {}

    public X509Certificate getTarget()
    {
        return targetCert;
    }

    public X509Certificate getIssuer()
    {
        return issuer;
    }
    public byte[] getEncoded()
    {
        return Arrays.copyOf(der, der.length);
    }

    /**
     * @return the nonce
     */
    public byte[] getNonce()
    {
        // Null means no nonce was generated; otherwise each call returns a fresh copy.
        return nonce == null ? null : nonce.clone();
    }

    /**
     * Setters change this builder and return it for chaining. Each build() call encodes a new
     * request from the current settings and draws a new nonce when nonces are enabled.
     */
    public static class Builder
    {
        private X509Certificate targetCert, issuerCert;
        /**
         * Length in bytes of each generated nonce.
         */
        private static final int DEFAULT_NONCE_LEN = 16;

        private static final String DEFAULT_HASH_ALG = "SHA-1";
        /**
         * Names only the hash used for the CertId; it has no effect on signAlg.
         */
        private String hashAlg = DEFAULT_HASH_ALG;
        private boolean nonceEnabled;

        private boolean serviceLocatorEnabled;

        private String signAlg;
        private PrivateKey signKey;
        private List<X509Certificate> signCerts;
        private GeneralName requestor;

        private Debug debug = Debug.getInstance("OCSP");

        /**
         * 
         * @param target the certificate for which the request is made
         * @param issuer the issuer of this certificate
         */
        public Builder(X509Certificate target, X509Certificate issuer)
        {
            targetCert = target;
            issuerCert = issuer;
        }

        /**
         * Overrides the default hash algorithm used for the OCSP request.
         * Note: this setting does not apply for the (optional) signature of the OCSP request.
         * @param alg The hash algorithm, such as SHA-1, SHA-256, SHA-512 etc.
         * @return the builder.
         */
        public Builder hashAlg(String alg)
        {
            this.hashAlg = alg;
            return this;
        }

        /**
         * Enables/disables the use of a nonce during the OCSP request.
         * The default is false.
         */
        public Builder nonceEnabled(boolean include)
        {
            this.nonceEnabled = include;
            return this;
        }

        /**
         * Specifies the signing information for this OCSP request. If set,
         * the OCSP request will be signed.
         * @param alg The signature algorithm.  If null, the default will be: "SHA256with[RSA|DSA|ECDSA]"
         *  using the type of key specified in 'key'.
         * @param key The PrivateKey used to sign the OCSP request.
         * @param signCerts the certificate chain (including the signing certificate)
         */
        public Builder signInfo(String alg, PrivateKey key, X509Certificate... signCerts)
        {
            // The key is checked here, and a null alg is resolved at once. An unsupported key type
            // therefore throws IllegalArgumentException from this call rather than from build().
            if ( key == null )
            {
                throw new IllegalArgumentException("Signing PrivateKey must be specified.");
            }
            // For example, alg null with an "EC" key gives "SHA256withECDSA"; a non-null alg is
            // kept as given.
            this.signAlg = (alg == null) ? defaultSignAlg(key.getAlgorithm()) : alg;
            this.signKey = key;
            // Arrays.asList is backed by the varargs array rather than a copy. Calling signInfo
            // with no certificates gives an empty list, which getSignature treats like null and
            // omits the certs field.
            this.signCerts = (signCerts == null) ? null : Arrays.asList(signCerts);

            return this;
        }

        public Builder serviceLocatorEnabled(boolean enabled)
        {
            this.serviceLocatorEnabled = enabled;
            return this;
        }

        /**
         * 
         * @param requestor GeneralName identifying the client
         */
        public Builder requestor(GeneralName requestor)
        {
            this.requestor = requestor;
            return this;
        }

        public OcspRequest build() throws
                                   NoSuchAlgorithmException,
                                   SignatureException,
                                   CertificateEncodingException,
                                   InvalidKeyException
        {
            try
            {
                // The nonce is drawn here rather than in the setter, so two builds from one
                // builder carry different nonces.
                final byte[] nonce = nonceEnabled ? RandBytes.generate(DEFAULT_NONCE_LEN ) : null;
                final Asn1BerValue berValue = buildAsn1BerValue(nonce);

                final OcspRequest req = new OcspRequest();
                req.der = berValue.encodeDerOctets();
                req.targetCert = targetCert;
                req.issuer = issuerCert;
                req.nonce = nonce;
                return req;
            }
            catch (AlgIdException e)
            {
                // An AlgIdException raised while building algorithm identifiers is rethrown as
                // NoSuchAlgorithmException. This keeps build()'s checked exceptions to JCA types.
                throw new NoSuchAlgorithmException(e);
            }
        }

        /**
         * Matches the key algorithm name without regard to case; only EC, RSA and DSA keys get a
         * default, and any other name throws.
         */
        private String defaultSignAlg(String keyAlg)
        {
            if  ( "EC".equalsIgnoreCase(keyAlg) )
            {
                return "SHA256withECDSA";
            }
            else if  ( "RSA".equalsIgnoreCase(keyAlg) )
            {
                return "SHA256withRSA";
            }
            else if  ( "DSA".equalsIgnoreCase(keyAlg) )
            {
                return "SHA256WithDSA";
            }
            throw new IllegalArgumentException("Unsupported PrivateKey for signing.");
        }

        private Asn1BerValue buildAsn1BerValue(byte[] nonce) throws
                                                             AlgIdException,
                                                             NoSuchAlgorithmException,
                                                             SignatureException,
                                                             CertificateEncodingException,
                                                             InvalidKeyException
        {
            // Fields follow the OCSP TBSRequest order: requestorName [1], requestList,
            // requestExtensions [2], with version left out so its default applies. getRequestor
            // and getRequestExtensions give null when their option is off.
            final Asn1BerValue tbsReq = Asn1.newSequence(
                    getRequestor(),
                    getRequestList(),
                    getRequestExtensions(nonce));

            // The signature covers the DER bytes of tbsReq, so every TBSRequest field must be in
            // place before this call.
            final Asn1BerValue sig = getSignature(tbsReq);
            if (sig != null)
            {
                /*
                 * optionalSignature is encoded as [0] EXPLICIT
                 */
                return Asn1.newSequence( tbsReq, Asn1.newExplicitTag(0, sig) );
            }
            else
            {
                return Asn1.newSequence( tbsReq );
            }
        }

        private Asn1BerValue getRequestList() 
            throws AlgIdException, NoSuchAlgorithmException
        {
            // The request list always holds exactly one Request, for the target and issuer given
            // to the constructor.
            return Asn1.newSequence( getRequest(targetCert, issuerCert) );
        }

        private Asn1BerValue getRequestor()
        {
            // The GeneralName is decoded from its own encoding so it can be wrapped in the
            // explicit [1] tag.
            return requestor == null ?
                null :
                Asn1.newExplicitTag(1, Asn1.decodeOne(requestor.getEncoded()) );
        }

        private Asn1BerValue getRequestExtensions(byte[] nonce)
        {
            if (nonce == null)
            {
                return null;
            }

            // The extnValue OCTET STRING holds the DER of a second OCTET STRING that contains the
            // raw nonce, so the nonce is wrapped twice. No critical flag is written.
            final Asn1BerValue nonceExt = 
                Asn1.newSequence(
                    Asn1.newOid(NONCE_OID),
                    Asn1.newOctetString( Asn1.newOctetString(nonce).encodeDerOctets())
                );

            // Request extensions sit under an explicit [2] tag.
            return Asn1.explicit(2).newSequence( nonceExt );
        }

        /**
         * 
         * @param cert the certificate for which the request is made
         * @param issuerCert the issuer of the certificate
         * @return The ASN.1 representation of a single <code>Request</code>
         * @throws AlgIdException
         * @throws NoSuchAlgorithmException 
         */
        private Asn1BerValue getRequest(X509Certificate cert, X509Certificate issuerCert)
                throws AlgIdException, NoSuchAlgorithmException
        {
            // An unknown hashAlg name fails here, at build time, not when hashAlg() is called.
            final CertId certId = CertId.create(AlgorithmId.newInstance(hashAlg), cert, issuerCert);

            debug.println(()-> "Request for cert ["
                + cert.getSubjectX500Principal()
                + "] (id=" + certId + ")");
            // A Request is the CertId followed by the optional singleRequestExtensions.
            return Asn1.newSequence( certId.toAsn1BerValue(), getSingleRequestExtensions(cert));
        }

        private Asn1BerValue getSingleRequestExtensions(X509Certificate cert)
        {
            // Off unless serviceLocatorEnabled(true) was called.
            if (!serviceLocatorEnabled)
            {
                return null;
            }
            // Authority Information Access extension
            final byte[] aiaExt = cert.getExtensionValue(Oids.EXTN_AIA);
            if (aiaExt == null)
            {
                debug.println("No ServiceLocator extension added to request (AIA not present in cert)");
                return null;
            }
            final byte[] aiaContent = Asn1.decodeOne(aiaExt).getOctetString();
            // The locator value pairs the target certificate's issuer name with its AIA content,
            // both decoded so they nest as ASN.1 values.
            final Asn1BerValue serviceLocator = 
                   Asn1.newSequence(
                           Asn1.decodeOne(cert.getIssuerX500Principal().getEncoded()),
                           Asn1.decodeOne(aiaContent)
                   );

            debug.println(()-> "Adding ServiceLocator extension: "
                + AuthInfoAccess.decode(cert));

            final Asn1BerValue slExt = Asn1.newSequence(
                    Asn1.newOid(SERVICE_LOCATOR_OID),
                    Asn1.newOctetString(serviceLocator.encodeDerOctets())
            );
            // Single-request extensions use an explicit [0] tag.
            return Asn1.explicit(0).newSequence( slExt );
        }

        private Asn1BerValue getSignature(Asn1BerValue tbsReq) 
            throws AlgIdException, 
                   NoSuchAlgorithmException, 
                   InvalidKeyException, 
                   SignatureException, 
                   CertificateEncodingException
        {
            // No key means signInfo was never called, and the request goes out unsigned.
            if (signKey == null)
            {
                debug.println("Sign request = false.");
                return null;
            }
            final byte[] tbsBytes = tbsReq.encodeDerOctets();
            final byte[] signature = sign(tbsBytes);

            // signAlg is also turned into an AlgorithmIdentifier, so it must be a name both the
            // JCA Signature lookup and AlgorithmId accept.
            final AlgorithmId signId = AlgorithmId.newInstance(signAlg);

            debug.println(()-> "Sign request = true (alg=" + signAlg + ")");

            /*
             * Signature ::= SEQUENCE {
             *              signatureAlgorithm AlgorithmIdentifier,
             *              signature          BIT STRING,
             *              certs               [0] EXPLICIT SEQUENCE OF Certificate OPTIONAL }
             */
            final List<Asn1BerValue> sigContents = new ArrayList<>();
            sigContents.add(signId.toAsn1Value());
            // The raw signature bytes become the BIT STRING field.
            sigContents.add(Asn1.newBitString(signature));
            // The optional certs field is written only when at least one certificate was supplied.
            if (signCerts != null && !signCerts.isEmpty())
            {
                final List<Asn1BerValue> certList = new ArrayList<>();
                for (X509Certificate cert : signCerts)
                {
                    // Certificates are embedded in the order given to signInfo, each decoded from
                    // its encoding.
                    certList.add(Asn1.decodeOne(cert.getEncoded()));
                    debug.println(()-> "Including sign cert [" + cert.getSubjectX500Principal() + "]");
                }
                sigContents.add(Asn1.explicit(0).newSequence(certList));
            }
            return Asn1.newSequence( sigContents );
        }

        private byte[] sign(byte[] data) throws
                                         NoSuchAlgorithmException,
                                         InvalidKeyException,
                                         SignatureException
        {
            // A new Signature object on each call, looked up by name among the installed JCA
            // providers.
            final Signature sign = Signature.getInstance(signAlg);
            sign.initSign(signKey);
            sign.update(data);
            return sign.sign();
        }
    }
}
