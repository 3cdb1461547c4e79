/*
 * Keeps the attributes of a PKCS#12 bag as a map from attribute OID string to the ASN.1 SET
 * holding that attribute's values, and converts between that map, the DER structure and KeyStore
 * attribute objects. An instance comes from create() for an empty map, create(friendlyName,
 * localKeyId) for a new entry, or load for parsed input. The setters and addAttributes then change
 * that same map, and toAsn1Value or toAttributeSet render it. The LinkedHashMap keeps insertion
 * order, so toAsn1Value lists attributes in the order they were first put.
 */
package com.oracle.jipher.pki.internal;

import com.oracle.jipher.tools.asn1.Asn1;
import com.oracle.jipher.tools.asn1.Asn1BerValue;
import com.oracle.jipher.tools.asn1.UniversalTag;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PKCS12Attribute;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

class P12Attributes {
    
    private static final String OID_ATTR_FRIENDLYNAME     = "1.2.840.113549.1.9.20";
    private static final String OID_ATTR_LOCALKEYID       = "1.2.840.113549.1.9.21";
    private static final String OID_ATTR_TRUSTEDKEYUSAGE  = "2.16.840.1.113894.746875.1.1";
    private static final String OID_ANY_USAGE             = "2.5.29.37.0";

    /**
     * Values are the whole SET rather than a single value, so attributeToValue can wrap them back
     * unchanged as SEQUENCE { OID, SET }. Putting an OID that is already present replaces its
     * value but keeps its original position.
     */
    private Map<String, Asn1BerValue> bagAttrs;

    private P12Attributes(Map<String, Asn1BerValue> bagAttrs) {
        this.bagAttrs = bagAttrs;
    }
        
    void setFriendlyName(String friendlyName) {
        bagAttrs.put(OID_ATTR_FRIENDLYNAME, 
                Asn1.newSet(Asn1.newRcs(friendlyName, UniversalTag.BMPString)));
    }
    
    /**
     * Returns null when the attribute is absent. Otherwise it reads only the first element of the
     * stored SET as a BMPString; for parsed input, load has already checked that this is the only
     * element.
     */
    String getFriendlyName() {
        if (!bagAttrs.containsKey(OID_ATTR_FRIENDLYNAME))
            return null;
        return bagAttrs.get(OID_ATTR_FRIENDLYNAME)
                       .set()
                       .get(0)
                       .getRcs(UniversalTag.BMPString);
    }
    
    byte[] getLocalKeyId() {
        if (!bagAttrs.containsKey(OID_ATTR_LOCALKEYID))
            return null;
        return bagAttrs.get(OID_ATTR_LOCALKEYID)
                       .set()
                       .get(0)
                       .getOctetString();
    }
    
    boolean hasTrustAttr() {
        return bagAttrs.containsKey(OID_ATTR_TRUSTEDKEYUSAGE);
    }
    
    Asn1BerValue toAsn1Value() {
        List<Asn1BerValue> attrList = new ArrayList<>();
        for (Map.Entry<String, Asn1BerValue> entry : bagAttrs.entrySet()) {
            attrList.add(attributeToValue(entry));
        }
        return Asn1.newSetOf(attrList);
    }
    
    /**
     * Each entry is re-encoded as a DER Attribute SEQUENCE and passed to PKCS12Attribute. The
     * HashSet drops the insertion order that the map keeps.
     */
    Set<KeyStore.Entry.Attribute> toAttributeSet() {
        Set<KeyStore.Entry.Attribute> set = new HashSet<>();
        for (Map.Entry<String, Asn1BerValue> entry : bagAttrs.entrySet()) {
            set.add(new PKCS12Attribute(attributeToValue(entry).encodeDerOctets()));
        }
        return set;
    }
    
    /**
     * Adds the trusted key usage attribute, allowing any usage.
     */
    void addTrustedUsage() {
        bagAttrs.put(OID_ATTR_TRUSTEDKEYUSAGE, Asn1.newSetOf(Asn1.newOid(OID_ANY_USAGE)));
    }
        

    /**
     * The friendly name, local key id and trust attributes are skipped, so a caller's set cannot
     * override the values managed by the setters. Any other attribute whose OID is already present
     * replaces the earlier value. An attribute that is not a PKCS12Attribute aborts with
     * KeyStoreException, and attributes added before it stay in the map.
     */
    void addAttributes(Set<KeyStore.Entry.Attribute> attrs) throws KeyStoreException {
        for (KeyStore.Entry.Attribute attribute: attrs) {
            if (!(attribute instanceof PKCS12Attribute)) {
                throw new KeyStoreException("Invalid attribute, expected to be " + 
                                            "PKCS12Attribute");
            }
            PKCS12Attribute attr = (PKCS12Attribute)attribute;

            // Never add the standard attrs
            if (attribute.getName().equals(OID_ATTR_FRIENDLYNAME) ||
                    attribute.getName().equals(OID_ATTR_LOCALKEYID) || 
                    attribute.getName().equals(OID_ATTR_TRUSTEDKEYUSAGE)) {
                // ignore 
                continue;
            }
            // Decoding the DER gives the OID and the raw SET of values as ASN.1 objects, which is
            // the same form that load stores.
            Asn1BerValue attrAsn1 = Asn1.decodeOne(attr.getEncoded());
            List<Asn1BerValue> val = attrAsn1
                    .count(2) // Attribute ::= SEQUENCE { OID, Set<Value> }
                    .tag(UniversalTag.SEQUENCE)
                    .sequence();
            bagAttrs.put(val.get(0)
                      .tag(UniversalTag.OBJECT_IDENTIFIER)
                      .getOid(), 
                      val.get(1));
        }
    }
        
    static P12Attributes create() {
        return new P12Attributes(new LinkedHashMap<>());
    }
    
    static P12Attributes create(String friendlyName, byte[] localKeyId) {
        
        Map<String, Asn1BerValue> attrMap = new LinkedHashMap<>();
        
        // The friendly name is always added, even when localKeyId is null. A null localKeyId only
        // leaves that attribute out, so getLocalKeyId later returns null.
        attrMap.put(OID_ATTR_FRIENDLYNAME, 
                Asn1.newSetOf(Asn1.newRcs(friendlyName, UniversalTag.BMPString)));

        if (localKeyId != null) {
            attrMap.put(OID_ATTR_LOCALKEYID, 
                Asn1.newSetOf(Asn1.newOctetString(localKeyId)));
        }

        return new P12Attributes(attrMap);
    }

    /**
     * Parses a SET OF Attribute, in which each element must be a two-element SEQUENCE starting
     * with an OID or the tag and count checks throw. Friendly name and local key id must each hold
     * exactly one BMPString or OCTET STRING, and trust usage must hold only OIDs. Other attributes
     * are stored without checks. A repeated OID overwrites the earlier value.
     */
    static P12Attributes load(Asn1BerValue val) {      
        
        Map<String, Asn1BerValue> attrMap = new LinkedHashMap<>();
        
        List<Asn1BerValue> attrs = val.tag(UniversalTag.SET).set();
        for (Asn1BerValue attr : attrs) {
            List<Asn1BerValue> attrContent = attr.tag(UniversalTag.SEQUENCE)
                    .count(2)
                    .sequence();
            String oid = attrContent.get(0)
                      .tag(UniversalTag.OBJECT_IDENTIFIER)
                      .getOid();
            if (oid.equals(OID_ATTR_FRIENDLYNAME) || oid.equals(OID_ATTR_LOCALKEYID)) {
                // should have only one value
                List<Asn1BerValue> attrValues = attrContent.get(1)
                        .tag(UniversalTag.SET)
                        .count(1)
                        .set();
                // Only BMPString / OCTET STRING supported as values for these attributes.
                if (oid.equals(OID_ATTR_FRIENDLYNAME)) {
                    // The tag call is made only for its check, and its result is discarded.
                    attrValues.get(0)
                            .tag(UniversalTag.BMPString);                    
                } else {
                    attrValues.get(0)
                            .tag(UniversalTag.OCTET_STRING);
                }
            } else if (oid.equals(OID_ATTR_TRUSTEDKEYUSAGE)) {
                List<Asn1BerValue> usageOids = attrContent.get(1)
                        .tag(UniversalTag.SET)
                        .set();
                for (Asn1BerValue uOid : usageOids) {
                    uOid
                            .tag(UniversalTag.OBJECT_IDENTIFIER)
                            .getOid();
                }
            } else {
                // nothing mandatory for other attributes
            }
            attrMap.put(oid, attrContent.get(1));
        }

        return new P12Attributes(attrMap);
    }
    
    /**
     * Builds Attribute ::= SEQUENCE { OID, SET } from a map entry. Both output methods use it, so
     * they encode entries the same way.
     */
    private Asn1BerValue attributeToValue(Map.Entry<String, Asn1BerValue> entry) {
        return Asn1.newSequence(Asn1.newOid(entry.getKey()), entry.getValue());
    }
    
}
