package com.oracle.jipher.pki.ocsp;

import com.oracle.jipher.pki.internal.AlgIdException;
import com.oracle.jipher.pki.internal.AlgorithmId;
import com.oracle.jipher.pki.internal.Util;
import com.oracle.jipher.tools.asn1.Asn1;
import com.oracle.jipher.tools.asn1.Asn1BerValue;
import com.oracle.jipher.tools.asn1.UniversalTag;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.List;

/**
 * An object that contains details of a certificate, as defined in RFC6960. It is used by the client
 * as part of an OCSP request, and is included in the OCSP response.
 */
class CertId {
    /*
     * RFC6960:
     *  CertID          ::=     SEQUENCE {
     *      hashAlgorithm       AlgorithmIdentifier,
     *      issuerNameHash      OCTET STRING, -- Hash of issuer's DN
     *      issuerKeyHash       OCTET STRING, -- Hash of issuer's public key
     *      serialNumber        CertificateSerialNumber }
     */
    AlgorithmId hashAlg;
    private byte[] issuerNameHash;
    private byte[] issuerKeyHash;
    private BigInteger serialNumber;

    private CertId(AlgorithmId id, byte[] nameHash, byte[] keyHash, BigInteger serial) {
        hashAlg = id;
        issuerNameHash = nameHash;
        issuerKeyHash = keyHash;
        serialNumber = serial;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof CertId)) {
            return false;
        }
        CertId other = (CertId) obj;
        // Only the algorithm returned by getAlg() is compared, so anything else AlgorithmId holds
        // does not affect equality.
        return hashAlg.getAlg().equals(other.hashAlg.getAlg()) &&
                Arrays.equals(issuerKeyHash, other.issuerKeyHash) &&
                Arrays.equals(issuerNameHash, other.issuerNameHash) &&
                serialNumber.equals(other.serialNumber);
    }

    @Override
    public int hashCode() {
        // Built from the same four values as equals(), so equal CertIds always give equal hash
        // codes.
        return hashAlg.getAlg().hashCode() + new BigInteger(issuerKeyHash).hashCode() +
                new BigInteger(issuerNameHash).hashCode() + serialNumber.hashCode();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(hashAlg.getAlg()).append(",serial=").append(serialNumber);
        sb.append(",nameHash=").append(Util.toHex(issuerNameHash));
        sb.append(",keyHash=").append(Util.toHex(issuerKeyHash));
        return sb.toString();
    }

    Asn1BerValue toAsn1BerValue() throws AlgIdException {
        return Asn1.newSequence(hashAlg.toAsn1Value(),
                Asn1.newOctetString(issuerNameHash), Asn1.newOctetString(issuerKeyHash),
                Asn1.newInteger(serialNumber));
    }

    /**
     * Returns a CertId for the certificate specified by {@code cert}, using the hash algorithm
     * specified by {@code hashAlgId}. {@code issuer} must be the certificate of issuer of
     * {@code cert}.
     */
    static CertId create(AlgorithmId hashAlgId, X509Certificate cert,
            X509Certificate issuer) throws NoSuchAlgorithmException {
        return new CertId(hashAlgId,
                hash(hashAlgId.getAlg(), cert.getIssuerX500Principal().getEncoded()),
                getIssuerKeyHash(hashAlgId.getAlg(), issuer.getPublicKey()),
                cert.getSerialNumber());
    }

    static CertId decode(Asn1BerValue value) throws AlgIdException {
        // count(4) rejects a CertID with any other number of elements, so the fixed positions read
        // below are always present.
        List<Asn1BerValue> certIdContents = value.tag(UniversalTag.SEQUENCE).count(4).sequence();
        AlgorithmId algId = AlgorithmId.decode(certIdContents.get(0));
        byte[] iNameHash = certIdContents.get(1).tag(UniversalTag.OCTET_STRING).getOctetString();
        byte[] iKeyHash = certIdContents.get(2).tag(UniversalTag.OCTET_STRING).getOctetString();
        BigInteger serial = certIdContents.get(3).tag(UniversalTag.INTEGER).getInteger();
        return new CertId(algId, iNameHash, iKeyHash, serial);
    }

    private static byte[] hash(String alg, byte[] tbh) throws NoSuchAlgorithmException {
        // Throws NoSuchAlgorithmException when no installed provider supports the name, and
        // create() passes it on to its caller.
        MessageDigest md = MessageDigest.getInstance(alg);
        return md.digest(tbh);
    }

    private static byte[] getIssuerKeyHash(String hashAlg, PublicKey issuerKey)
            throws NoSuchAlgorithmException {
        /*
         * RFC6960:
         * Since CAs may use the same Name and serial number when superceding
         * their own public key, and since keys may be updated without
         * changing the CA's Name, it is necessary to include an unambiguous
         * identifier of the public key that is associated with the private
         * key used to sign the certificate in question.
         * ...
         *   The value of issuerKeyHash is the hash of the value (excluding tag
         * and length) of the subject public key field in the issuer's
         * certificate.
         */
        Asn1BerValue subjectKeyInfo = Asn1.decodeOne(issuerKey.getEncoded());
        // Element 1 of the SubjectPublicKeyInfo is the subjectPublicKey BIT STRING, and content()
        // gives its value without tag and length, as the RFC text requires. Its leading byte is
        // the unused-bits count, not key data, so it is skipped before hashing.
        ByteBuffer subKeyContent = subjectKeyInfo.sequence().get(1).content();
        subKeyContent.get(); // exclude unused bits field
        byte[] toBeHashed = new byte[subKeyContent.remaining()];
        subKeyContent.get(toBeHashed);
        return hash(hashAlg, toBeHashed);
    }
}
