package com.oracle.jipher.pki.x509;

import java.security.cert.CRLReason;
import java.util.Collections;
import java.util.List;

import javax.security.auth.x500.X500Principal;

/**
 * An IETF RFC-5280 Distribution Point Object to be obtained from a CrlDistributionPoints object.
 * The representation is defined as:
 *
 * <pre>
 * &nbsp;&nbsp;&nbsp;&nbsp;DistributionPoint ::= SEQUENCE {
 * &nbsp;&nbsp;&nbsp;&nbsp;distributionPoint [0] DistributionPointName OPTIONAL,
 * &nbsp;&nbsp;&nbsp;&nbsp;reasons [1] ReasonFlags OPTIONAL,
 * &nbsp;&nbsp;&nbsp;&nbsp;cRLIssuer [2] GeneralNames OPTIONAL}
 *
 * &nbsp;&nbsp;&nbsp;&nbsp;DistributionPointName ::= CHOICE {
 * &nbsp;&nbsp;&nbsp;&nbsp;fullName [0] GeneralNames,
 * &nbsp;&nbsp;&nbsp;&nbsp;nameRelativeToCRLIssuer [1] RelativeDistinguishedName }
 * </pre>
 *
 * Any of the optional fields might be null.
 *
 * <p>This class contains a list of <code>CRLReason</code> values, the
 * permitted reasons of the distribution point. These reasons under
 * the <code>DistributionPoint</code> class are:
 * keyCompromise(1)
 * cACompromise(2)
 * affiliationChanged (3)
 * superseded (4)
 * cessationOfOperation (5)
 * certificateHold (6)
 * privilegeWithdrawn (9)
 * aACompromise (10)
 * </p>
 * <p>The getter for the reasons will either return {@code null} if the list is
 * not present, or it will return an immutable view of the list.</p>
 *
 */
public class DistributionPoint {
    private List<GeneralName> fullName;
    private List<CRLReason> reasons;
    private List<GeneralName> issuer;
    private X500Principal relativeName;

    /**
     * Any argument may be null, meaning that element was absent. The lists are stored without
     * copying, so the caller must not change them afterwards.
     */
    DistributionPoint(List<GeneralName> fullName, X500Principal relativeName,
            List<CRLReason> reasons, List<GeneralName> crlIssuer) {
        this.fullName = fullName;
        this.relativeName = relativeName;
        this.reasons = reasons;
        this.issuer = crlIssuer;
    }
    /**
     * @return the fullName contents of the CrlDistributionPoint if the name
     * contents contains a GeneralName Sequence, or {@code null} if the name
     * contents is missing or contains an RDN
     */
    public List<GeneralName> getFullName() {
        if (fullName == null) return null;
        // A view over the stored list, so the caller cannot modify it.
        return Collections.unmodifiableList(fullName);
    }

    /**
     * @return the relativeName contents of the CrlDistributionPoint if the name
     * contents contains a RelativeDistinguishedName, or {@code null} if the name
     * contents is missing or contains a GeneralNames Sequence object
     */
    public X500Principal getRelativeName() {
        // X500Principal is immutable, so the stored instance is returned directly.
        return relativeName;
    }

    /**
     * @return the list of reasons for revocation of the CRL, which may be {@code null}
     */
    public List<CRLReason> getReasons() {
        if (reasons == null) return null;
        // An unmodifiable view over the stored list. A null list stays null.
        return Collections.unmodifiableList(reasons);
    }

    /**
     * @return the cRLIssuer which can be {@code null}.
     */
    public List<GeneralName> getCrlIssuer() {
        // A missing cRLIssuer is returned as null, not as an empty list.
        if (issuer == null) return issuer;
        return Collections.unmodifiableList(issuer);
    }

    public String toString() {
        // Only fields that are present are printed, so a point with every field null prints "".
        StringBuilder sb = new StringBuilder();
        if (fullName != null) {
            sb.append("fullName=").append(fullName).append(",");
        }
        if (relativeName != null) {
            sb.append("relativeName=").append(relativeName.getName()).append(",");
        }
        if (reasons != null) {
            sb.append("reasons=").append(reasons);
        }
        if (issuer != null) {
            sb.append("cRLIssuer=").append(issuer);
        }
        return sb.toString();
    }
}
