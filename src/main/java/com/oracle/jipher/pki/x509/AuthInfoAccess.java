package com.oracle.jipher.pki.x509;

import com.oracle.jipher.pki.internal.Oids;
import com.oracle.jipher.tools.asn1.Asn1;
import com.oracle.jipher.tools.asn1.Asn1BerValue;
import com.oracle.jipher.tools.asn1.Asn1Exception;
import com.oracle.jipher.tools.asn1.UniversalTag;

import java.security.cert.X509Extension;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * An <a href="https://tools.ietf.org/html/rfc5280#section-4.2.2.1">IETF
 * RFC-5280 section 4.2.2.1</a> compliant implementation of a certificate's
 * Authority Information Access (AIA) X.509 extension.
 * <p>
 * The certificate extension contains a sequence of Access Descriptions, each
 * one indicating an alternative method to retrieve information about the
 * issuing authority and where that information might be found.
 * <p>
 * The access methods can be expressed as OID strings such as
 * {@code "1.3.6.1.5.5.7.48.1"}, and this class supports special access methods
 * with the strings:
 * <ul>
 * <li>{@link #OID_CA_ISSUERS}</li>
 * <li>{@link #OID_OCSP}</li>
 * </ul>
 * <p>
 * An instance of this class is therefore a collection associating access method
 * identifying strings (OIDs) to a list of where such information for that
 * method might be found. For example, to identify an OCSP endpoint for a
 * certificate check with the issuing authority (CA), the OID
 * {@link #OID_OCSP} is used to retrieve one or more GeneralName instances
 * indicating potential OCSP endpoints.
 *
 */
public class AuthInfoAccess implements X509ExtnValue {

    // CA Access Methods
    // OCSP ::== 1.3.6.1.5.5.7.48.1
    // CA Issuers ::== 1.3.6.1.5.5.7.48.2
    private static final String OID_OCSP = "1.3.6.1.5.5.7.48.1";
    /**
     * The two OIDs are the access methods that getOcsp and getCaIssuers look up and that toString
     * shows by short name.
     */
    private static final String OID_CA_ISSUERS = "1.3.6.1.5.5.7.48.2";

    /**
     * Built as a LinkedHashMap in decode, so keys keep the order in which each method OID first
     * appears in the extension. Each list holds its names in encoding order.
     */
    private Map<String, List<GeneralName>> accessDescriptionMap;
    /**
     * Holds the inner DER (the AuthorityInfoAccessSyntax SEQUENCE), not the OCTET STRING wrapper
     * that getExtensionValue returns.
     */
    private byte[] encoding;

    /**
     * Constructs an instance of an AuthInfoAccess X.509 extension.
     *
     * @param der The full DER encoding of the entire extension value.
     *     
     * @param accessDescriptionMap A map where an access method (OID)
     * 		corresponds to one or more GeneralNames (i.e. more than one
     * 		GeneralName can correspond to the same access method OID
     */
    private AuthInfoAccess(byte[] der, Map<String, List<GeneralName>> accessDescriptionMap) {
        this.accessDescriptionMap = accessDescriptionMap;
        this.encoding = der;
    }

    /**
     * Returns the encoding of this AuthInfoAccess extension.
     *
     * @return a copy of the DER encoding of the authInfoAccess extension
     *         value
     */
    public byte[] getEncoded() {
        return encoding.clone();
    }

    /**
     * Returns the Access Description for the specified Access Method.
     *
     * @param accessMethodOid The OID of the access method
     * 		
     * @return The <code>List</code> of GeneralNames for a given accessMethod
     *         OID, or {@code null} if no names exist for the accessMethodOid
     *         provided
     */
    public List<GeneralName> getLocations(String accessMethodOid) {
        // Returns the stored list itself, not a view, so changes made by the caller show up in
        // this instance. The result is null for an absent OID and never an empty list, because a
        // list is only created when a name is added to it.
        return accessDescriptionMap.get(accessMethodOid);
    }

    /**
     * Returns the Access Description for the OID_OCSP access method.
     *
     * @return The <code>List</code> of {@link GeneralName}s, {@code null} if
     *         none exist
     */
    public List<GeneralName> getOcsp() {
        List<GeneralName> locations = getLocations(OID_OCSP);
        return locations == null ? null : Collections.unmodifiableList(locations);
    }

    /**
     * Returns the Access Description for the OID_CA_ISSUERS access method.
     *
     * @return The <code>List</code> of {@link GeneralName}s, {@code null} if
     *         none exist
     */
    public List<GeneralName> getCaIssuers() {
        List<GeneralName> locations = getLocations(OID_CA_ISSUERS);
        return locations == null ? null : Collections.unmodifiableList(locations);
    }

    /**
     * Get a list of Access Methods which are method values within the
     * AuthInfoAccess.
     *
     * @return the method values
     */
    public List<String> getMethodOids() {
        // A copy in first-appearance order, so changing the returned list does not touch the map.
        return new ArrayList<>(accessDescriptionMap.keySet());
    }

    /**
     * Decode a DER encoded (AuthorityInfoAccess extension) to an
     * AuthInfoAccess instance.
     * <p>
     * The encoded data represents the following ASN.1 definitions:
     *
     * <pre>
     *  AuthorityInfoAccessSyntax  ::=  SEQUENCE SIZE (1..MAX) OF AccessDescription
     *
     * AccessDescription  ::=  SEQUENCE {
     *      accessMethod          OBJECT IDENTIFIER,
     *      accessLocation        GeneralName  }
     * </pre>
     *
     * @param x509Object an X.509 Extension
     * @return The AuthInfoAccess instance, (or {@code null} if the object
     *         has no Authority Info Access extension)
     */
    public static AuthInfoAccess decode(X509Extension x509Object) {

        // 1.3.6.1.5.5.7.1.1 oid for Authority Info Access
        byte[] value = x509Object.getExtensionValue(Oids.EXTN_AIA);

        // A missing extension gives null rather than an exception.
        if (value == null) {
            return null;
        }
        Map<String, List<GeneralName>> accessDescriptions = new LinkedHashMap<>();
        byte[] extVal;
        try {
            // getExtensionValue returns the value wrapped in an OCTET STRING, so that layer is
            // removed before the SEQUENCE is parsed.
            extVal = Asn1.decodeOne(value).tag(UniversalTag.OCTET_STRING).getOctetString();

            List<Asn1BerValue> aias =
                Asn1.decodeOne(extVal).tag(UniversalTag.SEQUENCE).sequence();

            for (Asn1BerValue aia: aias) {
                // Each AccessDescription must have exactly two elements. Any other count raises
                // Asn1Exception, which is rethrown below as IllegalArgumentException.
                List<Asn1BerValue> oidAndName =
                    aia.count(2).sequence();

                String oid = oidAndName.get(0).getOid();
                // The whole element is re-encoded, context tag included, because
                // GeneralName.decode picks the type from that tag.
                byte[] generalName = oidAndName.get(1).encodeDerOctets();
                GeneralName gn = GeneralName.decode(generalName);

                // Repeated method OIDs share one list. For example, two OCSP descriptions give
                // getOcsp() a list of two names.
                accessDescriptions.computeIfAbsent(oid,k -> new ArrayList<>()).add(gn);
            }

        } catch (Asn1Exception e) {
            throw new IllegalArgumentException("Invalid CRL Distribution Points encoding.", e);
        }

        return new AuthInfoAccess(extVal, accessDescriptions);
    }

    /**
     * Returns a string equivalent representation of this AuthInfoAccess.
     */
    public String toString() {
        StringBuilder sb = new StringBuilder();

        for (Map.Entry<String, List<GeneralName>> entry : accessDescriptionMap.entrySet()) {
            if (entry.getKey().equals(OID_CA_ISSUERS)) {
                sb.append("caIssuers: ").append(entry.getValue()).append(",");
            } else if (entry.getKey().equals(OID_OCSP)) {
                sb.append("ocsp: ").append(entry.getValue()).append(",");
            } else {
                sb.append(entry.getKey()).append(": ").append(entry.getValue()).append(",");
            }
        }

        // Every entry ends with a comma, and an empty map gives "".
        return sb.toString();
    }
}
