/*
 * Decodes one RFC6960 SingleResponse into a status record that exposes revocation details, a
 * validity window and per-response extensions through the X509Extension interface. The static
 * decode method walks the sequence in order: the CertId, then the tagged status choice, then
 * thisUpdate, then the optional nextUpdate and extensions. It fills the private fields after
 * construction. The extension map and both OID sets stay null when no extensions element is
 * present, and the getters then return null.
 */
package com.oracle.jipher.pki.ocsp;

import com.oracle.jipher.pki.internal.AlgIdException;
import com.oracle.jipher.pki.internal.ExtensionHelper;
import com.oracle.jipher.tools.asn1.Asn1BerValue;
import com.oracle.jipher.tools.asn1.Asn1Exception;
import com.oracle.jipher.tools.asn1.UniversalTag;

import java.security.cert.CRLReason;
import java.security.cert.X509Extension;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * An object that contains details of the certificate status, as defined in RFC6960. It is returned
 * as part of an {@link OcspResponse} from an OCSP Responder.
 */
public class CertResponse implements X509Extension {
    public enum Status {
        /** Status for a certificate that has been revoked */
        REVOKED,

        /** Status for a certificate that has not been revoked */
        NOT_REVOKED,

        /** Status for a certificate that is unknown to the responder */
        UNKNOWN
    }

    // @formatter:off
    /* RFC6960
     * SingleResponse ::= SEQUENCE {
     *      certID                       CertID,
     *      certStatus                   CertStatus,
     *      thisUpdate                   GeneralizedTime,
     *      nextUpdate         [0]       EXPLICIT GeneralizedTime OPTIONAL,
     *      singleExtensions   [1]       EXPLICIT Extensions OPTIONAL }
     * CertStatus ::= CHOICE {
     *      good        [0]     IMPLICIT NULL,
     *      revoked     [1]     IMPLICIT RevokedInfo,
     *      unknown     [2]     IMPLICIT UnknownInfo }
     * RevokedInfo ::= SEQUENCE {
     *      revocationTime              GeneralizedTime,
     *      revocationReason    [0]     EXPLICIT CRLReason OPTIONAL }
     * UnknownInfo ::= NULL
     */
    // @formatter:on

    private Status status;
    /**
     * Package-visible so the client can print the identifier in its debug output for each decoded
     * response.
     */
    CertId certId;
    private Date revocationTime;
    private Date thisUpdate;
    /**
     * Null when the response omits the optional nextUpdate element.
     */
    private Date nextUpdate;
    /**
     * Null unless the status is REVOKED and the RevokedInfo carried the optional reason element.
     */
    private CRLReason reason;
    /**
     * These three fields are set together, only when an extensions element is present; the two
     * sets are filled by ExtensionHelper.processExtns.
     */
    private Map<String, byte[]> extns;
    private Set<String> nonCriticalExtns;
    private Set<String> criticalExtns;

    private CertResponse(Status status, CertId certId) {
        this.status = status;
        this.certId = certId;
    }

    public Status getStatus() {
        return status;
    }

    public Date getRevocationTime() {
        return revocationTime;
    }

    public CRLReason getRevocationReason() {
        return reason;
    }

    public Date getThisUpdate() {
        return thisUpdate;
    }

    public Date getNextUpdate() {
        return nextUpdate;
    }

    /**
     * True when thisUpdate <= date < nextUpdate, with no upper bound if nextUpdate is null. For
     * example, with thisUpdate 100 ms and nextUpdate 200 ms, dates 100 and 199 give true, while 99
     * and 200 give false.
     */
    public boolean isValid(Date date) {
        if (thisUpdate.getTime() > date.getTime()) {
            return false;
        }
        return (nextUpdate == null) ? true : nextUpdate.getTime() > date.getTime();
    }

    @Override
    public boolean hasUnsupportedCriticalExtension() {
        // Every critical extension counts as unsupported, since this class handles none; a
        // response without extensions reports false.
        return criticalExtns != null && !criticalExtns.isEmpty();
    }

    @Override
    public byte[] getExtensionValue(String oid) {
        if (extns == null) {
            return null;
        }
        byte[] val = extns.get(oid);
        if (val == null) {
            return null;
        }
        // Returns a copy so callers cannot change the stored extension bytes.
        return val.clone();
    }

    @Override
    public Set<String> getCriticalExtensionOIDs() {
        if (criticalExtns == null) {
            return null;
        }
        return Collections.unmodifiableSet(criticalExtns);
    }

    @Override
    public Set<String> getNonCriticalExtensionOIDs() {
        if (nonCriticalExtns == null) {
            return null;
        }
        return Collections.unmodifiableSet(nonCriticalExtns);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(status);
        if (reason != null) {
            sb.append("(").append(reason).append(")");
        }
        sb.append(":").append(certId);
        return sb.toString();
    }

    static CertResponse decode(Asn1BerValue rspVal) throws AlgIdException {
        // Three mandatory elements plus up to two optional ones (nextUpdate, singleExtensions)
        // give a count of 3 to 5.
        List<Asn1BerValue> singleRspContents = rspVal.tag(UniversalTag.SEQUENCE).count(3, 5)
                .sequence();
        CertId certId = CertId.decode(singleRspContents.get(0));
        Asn1BerValue certStatus = singleRspContents.get(1);
        Date revTime = null;
        CRLReason reason = null;
        Status status;

        // The status is recognised only by its context tag: [0] good maps to NOT_REVOKED, [1] to
        // REVOKED, and [2] to UNKNOWN.
        if (certStatus.hasTag(0)) {
            status = Status.NOT_REVOKED;
        } else if (certStatus.hasTag(1)) {
            status = Status.REVOKED;
            // The implicitly tagged RevokedInfo holds the revocation time and, if present, an
            // explicitly [0]-tagged reason.
            List<Asn1BerValue> timeReason = certStatus.tag(1).count(1, 2).sequence();
            revTime = timeReason.get(0).tag(UniversalTag.GeneralizedTime).getGeneralizedTime();
            if (timeReason.size() == 2) {
                // intValueExact throws ArithmeticException if the enumerated value does not fit in
                // an int.
                reason = ExtensionHelper.getReason(timeReason.get(1).tag(0).explicit()
                        .tag(UniversalTag.ENUMERATED).getEnumerated().intValueExact());
            }
        } else if (certStatus.hasTag(2)) {
            status = Status.UNKNOWN;
        } else {
            throw new Asn1Exception("Invalid cert status tag value.");
        }

        CertResponse rsp = new CertResponse(status, certId);
        rsp.reason = reason;
        rsp.revocationTime = revTime;
        rsp.thisUpdate = singleRspContents.get(2).tag(UniversalTag.GeneralizedTime)
                .getGeneralizedTime();

        int nextIndex = 3;
        // Index 3 is read as nextUpdate only when it carries tag [0]; otherwise nextIndex stays 3
        // and that element is taken as the extensions. For example, 4 elements with [1] at index 3
        // give no nextUpdate and extensions from index 3, while 5 elements give nextUpdate at
        // index 3 and extensions at index 4.
        if (singleRspContents.size() > nextIndex && singleRspContents.get(nextIndex).hasTag(0)) {
            rsp.nextUpdate = singleRspContents.get(nextIndex++).explicit()
                    .tag(UniversalTag.GeneralizedTime).getGeneralizedTime();
        }

        if (singleRspContents.size() > nextIndex) {
            // The sets are created first because processExtns fills them while building the value
            // map.
            rsp.criticalExtns = new HashSet<>();
            rsp.nonCriticalExtns = new HashSet<>();
            rsp.extns = ExtensionHelper
                    .processExtns(singleRspContents.get(nextIndex).tag(1).explicit().sequence(),
                            rsp.nonCriticalExtns, rsp.criticalExtns);
        }
        return rsp;
    }
}
