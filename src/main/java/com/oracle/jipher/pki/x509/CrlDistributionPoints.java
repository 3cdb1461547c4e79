package com.oracle.jipher.pki.x509;

import com.oracle.jipher.tools.asn1.Asn1;
import com.oracle.jipher.tools.asn1.Asn1BerValue;
import com.oracle.jipher.tools.asn1.Asn1Exception;
import com.oracle.jipher.tools.asn1.UniversalTag;

import java.security.cert.CRLReason;
import java.security.cert.X509Extension;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.List;

import javax.security.auth.x500.X500Principal;

/**
 * A  class that encapsulates the contents (value) of the CRL Distribution Points X.509
 * standard extension, defined in <a href="https://tools.ietf.org/rfc/rfc5280.txt">IETF
 * RFC-5280</a>, as follows:
 *
 * <pre>
 * <i>&nbsp;&nbsp;&nbsp;&nbsp;CRLDistributionPoints ::= SEQUENCE SIZE (1..MAX) OF DistributionPoint
 *
 * &nbsp;&nbsp;&nbsp;&nbsp;DistributionPoint ::= SEQUENCE {
 * &nbsp;&nbsp;&nbsp;&nbsp;distributionPoint [0] DistributionPointName OPTIONAL,
 * &nbsp;&nbsp;&nbsp;&nbsp;reasons [1] ReasonFlags OPTIONAL,
 * &nbsp;&nbsp;&nbsp;&nbsp;cRLIssuer [2] GeneralNames OPTIONAL }
 *
 * &nbsp;&nbsp;&nbsp;&nbsp;DistributionPointName ::= CHOICE {
 * &nbsp;&nbsp;&nbsp;&nbsp;fullName [0] GeneralNames,
 * &nbsp;&nbsp;&nbsp;&nbsp;nameRelativeToCRLIssuer [1]  RelativeDistinguishedName }
 *
 * &nbsp;&nbsp;&nbsp;&nbsp;ReasonFlags ::= BIT STRING {
 * &nbsp;&nbsp;&nbsp;&nbsp;unused (0),<br>
 * &nbsp;&nbsp;&nbsp;&nbsp;keyCompromise (1),<br>
 * &nbsp;&nbsp;&nbsp;&nbsp;cACompromise (2),<br>
 * &nbsp;&nbsp;&nbsp;&nbsp;affiliationChanged (3),<br>
 * &nbsp;&nbsp;&nbsp;&nbsp;superseded (4),<br>
 * &nbsp;&nbsp;&nbsp;&nbsp;cessationOfOperation (5),<br>
 * &nbsp;&nbsp;&nbsp;&nbsp;certificateHold (6),<br>
 * &nbsp;&nbsp;&nbsp;&nbsp;privilegeWithdrawn (7),<br>
 * &nbsp;&nbsp;&nbsp;&nbsp;aACompromise (8) }
 * </i>
 * </pre>
 *
 * <ul>
 * <li><i>distributionPoint</i> contains the CRL Distribution Point details.
 * It may either be a full name contained in a GeneralNames instances, or a
 * relative distinguished name which in turn may include one or more
 * NameComponents.</li>
 *
 * <li><i>reasons</i> contains the reasons that a certificate might be revoked
 * which use the CRL described in the DistributionPoint.</li>
 *
 * <li><i>cRLIssuer</i> contains one or more GeneralNames indicating the source of
 * the revocation information. This may be the CA that issued the certificate
 * whose status is being checked, or some other authority.</li>
 * </ul>
 *
 * <p>
 * Where a {@code CrlDistributionPoints} instance contains a
 * standalone-generated encoding, then {@linkplain #getEncoded} returns
 * that DER-encoding.
 *
 *
 */
public class CrlDistributionPoints implements X509ExtnValue {

    private static final String OID = "2.5.29.31";
    private byte[] encoding;
    /**
     * Keeps the extension's order. It is exposed only through the unmodifiable view from getAll.
     */
    private List<DistributionPoint> dps;

    private CrlDistributionPoints(byte[] encoding, List<DistributionPoint> dps) {
        this.encoding = encoding;
        this.dps = dps;
    }

    @Override
    public byte[] getEncoded() {
        // Holds the inner CRLDistributionPoints DER. The clone stops callers from altering the
        // stored bytes.
        return encoding.clone();
    }

    public List<DistributionPoint> getAll() {
        // The list cannot be changed through this view, but the DistributionPoint objects in it
        // are the stored instances.
        return Collections.unmodifiableList(dps);
    }

    @Override
    public String toString() {
        return "CRLDistributionPoints:=" + dps.toString();
    }

    public static CrlDistributionPoints decode(X509Extension extnObject) {
        // A null value means the extension is absent, so decode returns null.
        byte[] value = extnObject.getExtensionValue(OID);
        if (value == null) {
            return null;
        }
        List<DistributionPoint> dpList = new ArrayList<>();
        byte[] extVal;

        try {
            // Removes the OCTET STRING wrapper added by getExtensionValue.
            extVal = Asn1.decodeOne(value).tag(UniversalTag.OCTET_STRING).getOctetString();

            List<Asn1BerValue> dps = Asn1.decodeOne(extVal).tag(UniversalTag.SEQUENCE).sequence();

            for (Asn1BerValue dp: dps) {
                // One malformed point aborts the whole decode. Unchecked Asn1Exceptions from dp
                // and getReason end up as IllegalArgumentException.
                dpList.add(decodeDistributionPoint(dp));
            }
        } catch (Asn1Exception e) {
            throw new IllegalArgumentException("Invalid CRL Distribution Points encoding.", e);
        }

        return new CrlDistributionPoints(extVal, dpList);
    }

    /**
     * Decodes one DistributionPoint. Elements absent from the encoding stay null, and if a tag
     * repeats, the later element replaces the earlier one.
     */
    private static DistributionPoint decodeDistributionPoint(Asn1BerValue dp) {
        // one or more content values
        List<Asn1BerValue> dpContents = dp.tag(UniversalTag.SEQUENCE).count(1, 3).sequence();

        List<GeneralName> fullName = null;
        List<GeneralName> crlIssuer = null;
        X500Principal relativeName = null;
        List<CRLReason> reasons = null;

        for (Asn1BerValue val: dpContents) {
            if (val.hasTag(0)) {
                // The [0] wrapper is explicit because DistributionPointName is a CHOICE. The inner
                // tag then selects fullName [0] or nameRelativeToCRLIssuer [1].
                Asn1BerValue dpName = val.tag(0).explicit();
                if (dpName.hasTag(0)) {
                    List<Asn1BerValue> fullNameGns = dpName.tag(0).sequence();
                    fullName = new ArrayList<>();
                    for (Asn1BerValue nameGn: fullNameGns) {
                        fullName.add(GeneralName.decode(nameGn.encodeDerOctets()));
                    }
                } else if (dpName.hasTag(1)) {
                    // TODO: Does this need to be turned to a GeneralName DirectoryName for storage (why?)
                    List<Asn1BerValue> rdns = dpName.tag(1).set();
                    // X500Principal needs a full Name, so the RDN's SET is wrapped in a SEQUENCE.
                    // This gives a Name made of exactly one RDN.
                    byte[] rdnDer = Asn1.newSequence(Asn1.newSet(rdns)).encodeDerOctets();
                    relativeName = new X500Principal(rdnDer);
                } else {
                    throw new Asn1Exception("Unexpected tag for distributionPoint");
                }
            } else if (val.hasTag(1)) {
                // ReasonFlags
                reasons = new ArrayList<>();
                BitSet bitString = val.getBitString();
                // BitSet.size() is the allocated capacity (a multiple of 64), not the bit-string
                // length, so every set bit is visited. A set bit above 8 makes getReason throw.
                for (int i = 0; i < bitString.size(); i++) {
                    if (bitString.get(i)) {
                        reasons.add(getReason(i));
                    }
                }

            } else if (val.hasTag(2)) {
                //cRLIssuer
                List<Asn1BerValue> fullNameGns = val.tag(2).sequence();
                crlIssuer = new ArrayList<>();
                for (Asn1BerValue nameGn: fullNameGns) {
                    crlIssuer.add(GeneralName.decode(nameGn.encodeDerOctets()));
                }
            } else {
                throw new Asn1Exception("Unexpected context specific tag value.");
            }

        }

        return new DistributionPoint(fullName, relativeName, reasons, crlIssuer);
    }

    private static CRLReason getReason(int i) {
        // cannot use Enumerations here - because they are not contiguous
        // keyCompromise(1), cACompromise(2), affiliationChanged (3),
        //    superseded (4), cessationOfOperation (5), certificateHold (6),
        //    removeFromCRL (8),
        //    privilegeWithdrawn (9),
        //    aACompromise (10)
        if (i <= 6) {
            // Correct only because the first seven CRLReason constants are declared in the same
            // order as the bits. For example, bit 2 gives CA_COMPROMISE.
            return CRLReason.values()[i];
        } else if (i == 7) {
            // Bits 7 and 8 map to constants with ordinals 9 and 10, because CRLReason declares
            // UNUSED and REMOVE_FROM_CRL between them.
            return CRLReason.PRIVILEGE_WITHDRAWN;
        } else if (i == 8) {
            return CRLReason.AA_COMPROMISE;
        } else {
            throw new Asn1Exception("Unknown CRL Reason");
        }
    }
}
