/*
 * Finds the value of one attribute in an X.500 distinguished name. A keyword or dotted OID is
 * first resolved to an OID. The principal's DER encoding is then decoded and walked name by name
 * until an attribute of that type turns up. The keyword table is built once when the class loads
 * and is only read afterwards.
 */
package com.oracle.jipher.pki.x509;

import com.oracle.jipher.tools.asn1.Asn1;
import com.oracle.jipher.tools.asn1.Asn1BerValue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.security.auth.x500.X500Principal;

public final class X500Util {

    private X500Util() {} // Prevents instantiation.

    /**
     * Returns the value of the first matching attribute in encoding order, or null if none
     * matches; keywords ignore case, so "cn" resolves to 2.5.4.3.
     */
    public static String getAttributeValue(X500Principal dn, String attributeType) {
        // Map the keyword to OID (assume OID if not a known keyword)
        String oidStr = KEYWORD_OID_MAP.get(attributeType.toUpperCase());
        if (oidStr == null) {
            if (attributeType.toUpperCase().startsWith("OID.")) {
                oidStr = attributeType.substring(4);
            } else {
                oidStr = attributeType;
            }
        }
        // Check OID is valid
        Asn1BerValue oid;
        // Any string that is neither a table keyword nor a valid OID fails here and is reported as
        // IllegalArgumentException.
        try {
            oid = Asn1.newOid(oidStr);
        } catch (Exception e) {
            throw new IllegalArgumentException("Invalid attribute type, keyword or OID expected.");
        }
        // The name is a SEQUENCE of RDNs, each a SET of SEQUENCEs holding the type OID first and
        // the value second.
        List<Asn1BerValue> rdns = Asn1.decodeOne(dn.getEncoded()).sequence();
        for (Asn1BerValue rdn : rdns) {
            List<Asn1BerValue> atvs = rdn.set();
            for (Asn1BerValue atv : atvs) {
                List<Asn1BerValue> typeAndVal = atv.sequence();
                Asn1BerValue typeOid = typeAndVal.get(0);
                // A multi-valued RDN is searched in set order, and the first equal type anywhere
                // in the name wins.
                if (oid.equals(typeOid)) {
                    return typeAndVal.get(1).getRcs();
                }
            }
        }
        return null;
    }

    /**
     * Keys are upper case, which is why the lookup upper-cases its input.
     */
    private static final Map<String, String> KEYWORD_OID_MAP = loadKeywordMap();

    private static Map<String, String> loadKeywordMap() {
        Map<String, String> map = new HashMap<>();
        map.put("CN", "2.5.4.3");
        map.put("SURNAME", "2.5.4.4");
        map.put("SERIALNUMBER", "2.5.4.5");
        map.put("C", "2.5.4.6");
        map.put("L", "2.5.4.7");
        map.put("ST", "2.5.4.8");
        map.put("STREET", "2.5.4.9");
        map.put("O", "2.5.4.10");
        map.put("OU", "2.5.4.11");
        map.put("T", "2.5.4.12");
        map.put("GIVENNAME", "2.5.4.42");
        map.put("INITIALS", "2.5.4.43");
        map.put("GENERATION", "2.5.4.44");
        map.put("DNQ", "2.5.4.46");
        // DNQ and DNQUALIFIER share one OID, so either keyword finds the same attribute.
        map.put("DNQUALIFIER", "2.5.4.46");
        map.put("DC", "0.9.2342.19200300.100.1.25");
        map.put("UID", "0.9.2342.19200300.100.1.1");
        map.put("EMAILADDRESS", "1.2.840.113549.1.9.1");
        return map;
    }

}
