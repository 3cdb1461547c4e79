package com.oracle.jipher.pki.ocsp;

import com.oracle.jipher.pki.internal.ExtensionHelper;
import com.oracle.jipher.pki.internal.Util;

import java.security.NoSuchAlgorithmException;
import java.security.cert.X509Certificate;
import java.security.cert.X509Extension;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

/**
 * Represents an OCSP Response.
 */
public class OcspResponse implements X509Extension
{
    X500Principal responderName;
    byte[] responderKeyHash;
    Date producedAt;
    List<X509Certificate> certs;
    Map<String, byte[]> extns;
    Set<String> nonCriticalExtOids;
    Set<String> criticalExtOids;
    List<CertResponse> responses;

    OcspResponse()
    {}

    /**
     *
     * @param cert the certificate to look up
     * @param issuerCert the issuer of the certificate
     * @return The {@link CertResponse} corresponding to the input certificate,
     *  or null if no response was present for the input certificate.
     */
    public CertResponse getResponse(X509Certificate cert, X509Certificate issuerCert)
    {
        CertResponse certResp = null;

        // The CertId is recomputed with each response's own hash algorithm, since responders may
        // use a different one than the request did. The first match wins.
        for (final CertResponse response : responses) {
            try {
                final CertId id = CertId.create(response.certId.hashAlg,
                                          cert,
                                          issuerCert);
                if (response.certId.equals(id)) {
                    certResp = response;
                    break;
                }
            } catch (NoSuchAlgorithmException e) {
                // CertId could not be created -- ignore
            }
        }
        return certResp;
    }
    /**
     * @return the producedAt
     */
    public Date getProducedAt()
    {
        return producedAt;
    }


    /**
     * Returns the responderId field of the OCSPResponse.
     *
     * @return The X.500 name of the responder, is non-null iff responderId field
     *  specifies the byName option. 
     */
    public X500Principal getResponderIdName()
    {
        return responderName;
    }

    /**
     * Returns SHA-1 hash of responder's public key.
     * @return the SHA-1 hash of responder's public key, if the responderId 
     *  field specifies the byKey option, or <code>null</code> otherwise.
     */
    public byte[] getResponderIdHash()
    {
        return responderKeyHash == null ? null : responderKeyHash.clone();
    }

    /**
     * Returns the list of certificates, if present in this OCSPResponse.
     */
    public List<X509Certificate> getSigningCerts()
    {
        // Null is kept distinct from an empty list to show the certs field was absent.
        if ( certs == null )
        {
            return null;
        }

        return Collections.unmodifiableList(certs);
    }

    /**
     * Returns the mandatory list of per-certificate responses in this OCSPResponse.
     * @return a <code>List</code> consisting of the per-certificate responses in 
     * this OCSPResponse.
     */
    public List<CertResponse> getResponses()
    {
        // Assumes responses was set during parsing; a null list would throw here.
        return Collections.unmodifiableList(responses);
    }

    @Override
    public byte[] getExtensionValue(String oid)
    {
        if (extns == null)
        {
            return null;
        }
        final byte[] val = extns.get(oid);
        return val == null ? null : val.clone();
    }

    @Override
    public Set<String> getCriticalExtensionOIDs()
    {
        if (criticalExtOids == null)
        {
            return null;
        }
        return Collections.unmodifiableSet(criticalExtOids);
    }

    @Override
    public Set<String> getNonCriticalExtensionOIDs()
    {
        if (nonCriticalExtOids == null)
        {
            return null;
        }
        return Collections.unmodifiableSet(nonCriticalExtOids);
    }

    @Override
    public boolean hasUnsupportedCriticalExtension()
    {
        if (criticalExtOids == null || criticalExtOids.isEmpty())
        {
            return false;
        }
        // Only the nonce is accepted as a critical extension; any other critical OID, alone or
        // alongside the nonce, counts as unsupported.
        return criticalExtOids.size() > 1 ||
               !criticalExtOids.contains(OcspRequest.NONCE_OID);
    }


    @Override
    public String toString()
    {
        final StringBuilder sb = new StringBuilder();
        sb.append("[").append(System.lineSeparator());
        if (responderName != null)
        {
            sb.append("responderName=").append(responderName);
        }
        else
        {
            sb.append("responderHash=")
              .append(Util.toHex(responderKeyHash));
        }
        sb.append(",").append(System.lineSeparator());
        sb.append("producedAt=").append(producedAt)
          .append(",").append(System.lineSeparator());

        sb.append("responses=").append(responses)
          .append(System.lineSeparator());

        sb.append("ext=");
        if (extns != null)
        {
            sb.append(ExtensionHelper.extnPrinter(extns));
        }
        sb.append(System.lineSeparator());
        sb.append("]");
        return sb.toString();
    }
}
