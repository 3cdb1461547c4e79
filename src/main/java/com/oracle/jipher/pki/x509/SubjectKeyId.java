package com.oracle.jipher.pki.x509;

import com.oracle.jipher.tools.asn1.Asn1;
import com.oracle.jipher.tools.asn1.Asn1Exception;
import com.oracle.jipher.tools.asn1.UniversalTag;

import java.security.cert.X509Extension;

/**
 * A class that encapsulates an X509 Subject Key Identifier extension
 */
public final class SubjectKeyId implements X509ExtnValue {
    private static final String OID = "2.5.29.14";
    /**
     * The inner DER of the KeyIdentifier OCTET STRING, not the wrapper from getExtensionValue.
     */
    private byte[] encoding;
    private byte[] keyId;

    private SubjectKeyId(byte[] encoding, byte[] keyId) {
        this.encoding = encoding;
        this.keyId = keyId;
    }
    /**
     * Gets the encoding of the SubjectKeyId extension.
     *
     * @return the DER encoding
     */
    @Override
    public byte[] getEncoded() {
        return encoding.clone();
    }

    public byte[] getKeyId() {
        // Cloned so callers cannot change the stored identifier.
        return keyId.clone();
    }

    /**
     * Construct an instance of this class, decoded from the encoding returned
     * from {@code X509Extension.getExtensionValue("2.5.29.14")}.
     *
     * @param extnObject X509Extension
     *
     * @return A new instance of {@code SubjectKeyId} with the {@code keyId}
     * value obtained from the X509 extension
     */
    public static SubjectKeyId decode(X509Extension extnObject) {
        byte[] value = extnObject.getExtensionValue(OID);

        if (value == null) {
            // A missing extension gives null rather than an exception.
            return null;
        }

        try {
            byte[] keyIdDer = Asn1.decodeOne(value).tag(UniversalTag.OCTET_STRING).getOctetString();
            // KeyIdentifier is itself an OCTET STRING, so a second layer is removed to reach the
            // raw identifier bytes.
            byte[] idBytes = Asn1.decodeOne(keyIdDer).tag(UniversalTag.OCTET_STRING).getOctetString();

            return new SubjectKeyId(keyIdDer, idBytes);
        } catch (Asn1Exception e) {
            throw new IllegalArgumentException("Object contained invalid SubjectKeyId extension.");
        }
    }

}
