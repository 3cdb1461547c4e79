/*
 * Checks the decoding of certificate extensions and the GeneralName and X500Util helpers against
 * encodings built with Bouncy Castle. withExtension wraps each extension in a self-signed
 * certificate, while plain has none, so each decoder is also shown to return null when its
 * extension is absent. Decoded extensions and general names must re-encode to the exact input
 * bytes. The GeneralName tests cover construction from text, decoding, round trips and refusals;
 * the last test reads distinguished-name attributes by keyword or OID.
 */
package com.oracle.jipher.pki.x509;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static com.oracle.jipher.pki.TestCerts.bytes;

import com.oracle.jipher.pki.TestCerts;

import java.security.KeyPair;
import java.security.cert.CRLReason;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.OtherName;
import org.bouncycastle.asn1.x509.ReasonFlags;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class X509Test {

    private static KeyPair keys;
    private static X509Certificate plain;

    @BeforeAll
    static void makeKeys() throws Exception {
        // One EC key signs every certificate built here; the key type plays no part in the checks.
        keys = TestCerts.keyPair("EC");
        plain = TestCerts.selfSigned("CN=Plain", keys);
    }

    private static X509Certificate withExtension(Extension extension) throws Exception {
        return TestCerts.selfSigned("CN=Extended", keys, extension);
    }

    /**
     * Builds a Bouncy Castle name from a context tag number and text, giving the reference
     * encoding that our GeneralName is compared with.
     */
    private static org.bouncycastle.asn1.x509.GeneralName bcName(int tag, String name) {
        return new org.bouncycastle.asn1.x509.GeneralName(tag, name);
    }

    @Test
    void authorityInfoAccessIsDecoded() throws Exception {
        int uri = org.bouncycastle.asn1.x509.GeneralName.uniformResourceIdentifier;
        // Two OCSP descriptions, one caIssuers description, and one with an unregistered method
        // OID and a DNS name (tag 2).
        AuthorityInformationAccess bcAia = new AuthorityInformationAccess(new AccessDescription[] {
            new AccessDescription(AccessDescription.id_ad_ocsp, bcName(uri, "http://ocsp1.test")),
            new AccessDescription(AccessDescription.id_ad_caIssuers, bcName(uri, "http://ca.test/ca.cer")),
            new AccessDescription(AccessDescription.id_ad_ocsp, bcName(uri, "http://ocsp2.test")),
            new AccessDescription(new ASN1ObjectIdentifier("1.2.3.4"), bcName(2, "other.test"))});
        AuthInfoAccess aia = AuthInfoAccess.decode(withExtension(
                new Extension(Extension.authorityInfoAccess, false, bcAia.getEncoded())));
        // getOcsp keeps both OCSP locations in encoding order.
        assertEquals(Arrays.asList(new GeneralName(GeneralName.Type.URI, "http://ocsp1.test"),
                new GeneralName(GeneralName.Type.URI, "http://ocsp2.test")), aia.getOcsp());
        assertEquals("http://ca.test/ca.cer", aia.getCaIssuers().get(0).getName(String.class));
        // Method OIDs are listed once each, in first-seen order, so the second OCSP entry adds
        // nothing: four descriptions give three OIDs.
        assertEquals(Arrays.asList("1.3.6.1.5.5.7.48.1", "1.3.6.1.5.5.7.48.2", "1.2.3.4"), aia.getMethodOids());
        assertEquals(GeneralName.Type.DNS_NAME, aia.getLocations("1.2.3.4").get(0).getType());
        assertArrayEquals(bcAia.getEncoded(), aia.getEncoded());
        // toString lists each method, naming ocsp and caIssuers and giving other methods by OID,
        // with a comma after every group.
        assertEquals("ocsp: [URI:http://ocsp1.test, URI:http://ocsp2.test],caIssuers: [URI:http://ca.test/ca.cer],"
                + "1.2.3.4: [DNS_NAME:other.test],", aia.toString());
        assertNull(AuthInfoAccess.decode(plain));
        // The bytes named oneFieldDescription must be refused with IllegalArgumentException rather
        // than read.
        byte[] oneFieldDescription = bytes(0x30, 0x07, 0x30, 0x05, 0x06, 0x03, 0x2A, 0x03, 0x04);
        assertThrows(IllegalArgumentException.class, () -> AuthInfoAccess.decode(withExtension(
                new Extension(Extension.authorityInfoAccess, false, oneFieldDescription))));
    }

    @Test
    void crlDistributionPointsAreDecoded() throws Exception {
        GeneralNames uri = new GeneralNames(bcName(6, "http://crl.test/a.crl"));
        GeneralNames issuer = new GeneralNames(bcName(4, "CN=CRL Issuer"));
        // Three reason bits are set; getReasons returns them as CRLReason values in this order.
        ReasonFlags reasons = new ReasonFlags(ReasonFlags.keyCompromise | ReasonFlags.privilegeWithdrawn
                | ReasonFlags.aACompromise);
        // The second point is named relative to the CRL issuer and has no reasons or issuer.
        DistributionPointName relative = new DistributionPointName(
                DistributionPointName.NAME_RELATIVE_TO_CRL_ISSUER, new RDN(BCStyle.CN, new DERUTF8String("dp2")));
        CRLDistPoint cdp = new CRLDistPoint(new DistributionPoint[] {
            new DistributionPoint(new DistributionPointName(uri), reasons, issuer),
            new DistributionPoint(relative, null, null)});
        CrlDistributionPoints decoded = CrlDistributionPoints.decode(withExtension(
                new Extension(Extension.cRLDistributionPoints, false, cdp.getEncoded())));

        com.oracle.jipher.pki.x509.DistributionPoint first = decoded.getAll().get(0);
        assertEquals("http://crl.test/a.crl", first.getFullName().get(0).getName(String.class));
        assertEquals(Arrays.asList(CRLReason.KEY_COMPROMISE, CRLReason.PRIVILEGE_WITHDRAWN,
                CRLReason.AA_COMPROMISE), first.getReasons());
        assertEquals(new X500Principal("CN=CRL Issuer"), first.getCrlIssuer().get(0).getName(X500Principal.class));
        // The first point has a full name and so no relative name; the second point is the
        // reverse.
        assertNull(first.getRelativeName());
        com.oracle.jipher.pki.x509.DistributionPoint second = decoded.getAll().get(1);
        // The relative RDN comes back as a one-attribute X500Principal.
        assertEquals(new X500Principal("CN=dp2"), second.getRelativeName());
        assertNull(second.getFullName());
        assertNull(second.getReasons());
        assertArrayEquals(cdp.getEncoded(), decoded.getEncoded());
        assertNull(CrlDistributionPoints.decode(plain));
    }

    @Test
    void subjectKeyIdIsDecoded() throws Exception {
        byte[] id = {1, 2, 3, 4, 5};
        SubjectKeyId ski = SubjectKeyId.decode(withExtension(
                new Extension(Extension.subjectKeyIdentifier, false, new DEROctetString(id).getEncoded())));
        assertArrayEquals(id, ski.getKeyId());
        assertArrayEquals(new DEROctetString(id).getEncoded(), ski.getEncoded());
        assertNull(SubjectKeyId.decode(plain));
    }

    @Test
    void generalNamesFromTextEncodeAsTheStandardSays() throws Exception {
        // Columns: type, the context tag Bouncy Castle uses for it, input text, and the text
        // expected after decoding. Only the IPv6 case changes: leading zeros in a group are
        // dropped (0db8 becomes db8), but zero groups are not compressed.
        Object[][] cases = {
            {GeneralName.Type.RFC822_NAME, 1, "a@example.com", "a@example.com"},
            {GeneralName.Type.DNS_NAME, 2, "www.example.com", "www.example.com"},
            {GeneralName.Type.URI, 6, "http://example.com/", "http://example.com/"},
            {GeneralName.Type.IP_ADDRESS, 7, "192.168.1.255", "192.168.1.255"},
            {GeneralName.Type.IP_ADDRESS, 7, "2001:0db8:0:0:0:0:0:1", "2001:db8:0:0:0:0:0:1"},
            {GeneralName.Type.REGISTERED_ID, 8, "1.2.3.4", "1.2.3.4"}};
        for (Object[] c : cases) {
            GeneralName gn = new GeneralName((GeneralName.Type) c[0], (String) c[2]);
            byte[] expected = bcName((Integer) c[1], (String) c[2]).getEncoded();
            assertArrayEquals(expected, gn.getEncoded(), (String) c[2]);
            // Rebuilding from the type and the raw name bytes must give an equal name.
            assertEquals(gn, new GeneralName(gn.getType(), gn.getName(byte[].class)));
            GeneralName decoded = GeneralName.decode(expected);
            assertEquals(gn, decoded);
            assertEquals(c[3], decoded.getName(String.class));
        }
        X500Principal dn = new X500Principal("CN=Alice, O=Example");
        GeneralName dirName = new GeneralName(dn);
        // Text given as a DIRECTORY_NAME is parsed into a name equal to one built from the
        // principal.
        assertEquals(dirName, new GeneralName(GeneralName.Type.DIRECTORY_NAME, "CN=Alice, O=Example"));
        assertEquals(dn, GeneralName.decode(dirName.getEncoded()).getName(X500Principal.class));
        // Directory names are explicitly tagged, so the first byte is the constructed context tag
        // [4] that wraps the DER name.
        assertEquals(0xA4, dirName.getEncoded()[0] & 0xff);
    }

    @Test
    void generalNamesOnlyDecodableAreDecoded() throws Exception {
        byte[] other = new org.bouncycastle.asn1.x509.GeneralName(0, new OtherName(
                new ASN1ObjectIdentifier("1.3.6.1.4.1.311.20.2.3"), new DERUTF8String("upn@test"))).getEncoded();
        // An other-name decodes with its type OID and value shown in toString, and it re-encodes
        // to the same bytes.
        GeneralName otherName = GeneralName.decode(other);
        assertEquals("OTHER_NAME:1.3.6.1.4.1.311.20.2.3: upn@test", otherName.toString());
        assertArrayEquals(other, otherName.getEncoded());

        byte[] edi = bytes(0xA5, 0x0E, 0xA0, 0x05, 0x0C, 0x03, 'x', 'y', 'z', 0xA1, 0x05, 0x0C, 0x03, 'a', 'b', 'c');
        // An EDI party name shows both assigner and party; when the assigner is missing, only the
        // party appears.
        assertEquals("EDI_PARTY_NAME:assigner=xyz,party=abc", GeneralName.decode(edi).toString());
        assertArrayEquals(edi, GeneralName.decode(edi).getEncoded());
        byte[] partyOnly = bytes(0xA5, 0x07, 0xA1, 0x05, 0x0C, 0x03, 'a', 'b', 'c');
        assertEquals("party=abc", GeneralName.decode(partyOnly).getName(String.class));

        byte[] x400 = bytes(0xA3, 0x03, 0x02, 0x01, 0x05);
        // An X.400 address is shown as a hash sign followed by hex, and it re-encodes unchanged.
        assertEquals("X400_ADDRESS:#3003020105", GeneralName.decode(x400).toString());
        assertArrayEquals(x400, GeneralName.decode(x400).getEncoded());
    }

    @Test
    void generalNameRefusals() {
        GeneralName dns = new GeneralName(GeneralName.Type.DNS_NAME, "a.test");
        // The same text under a different type is a different name.
        assertNotEquals(dns, new GeneralName(GeneralName.Type.URI, "a.test"));
        // getName converts only to types that fit the name: a DNS name cannot become an
        // X500Principal or an Integer.
        assertThrows(IllegalArgumentException.class, () -> dns.getName(X500Principal.class));
        assertThrows(IllegalArgumentException.class, () -> dns.getName(Integer.class));
        // decode refuses both of these byte strings with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> GeneralName.decode(bytes(0x89, 0x00)));
        assertThrows(IllegalArgumentException.class, () -> GeneralName.decode(bytes(0x04, 0x00)));
        // Refused IP texts: three IPv4 parts, an octet above 255, the compressed :: IPv6 form, and
        // an IPv6 group longer than four hex digits.
        for (String ip : new String[] {"1.2.3", "1.2.3.256", "2001:db8::1", "1:2:3:4:5:6:7:12345"}) {
            assertThrows(IllegalArgumentException.class, () -> new GeneralName(GeneralName.Type.IP_ADDRESS, ip), ip);
        }
        // OTHER_NAME cannot be built from text at all, and this is reported as unsupported rather
        // than invalid.
        assertThrows(UnsupportedOperationException.class,
                () -> new GeneralName(GeneralName.Type.OTHER_NAME, "x"));
    }

    @Test
    void distinguishedNameAttributesByKeywordOrOid() {
        // The first RDN has multiple values, so UID is found even though it shares that RDN with
        // CN.
        X500Principal dn = new X500Principal(
                "CN=Alice + UID=u1, OU=Dev, O=Example, C=GB, EMAILADDRESS=alice@example.com");
        // Keywords match in any case, and an OID is accepted with or without the OID. prefix.
        assertEquals("Alice", X500Util.getAttributeValue(dn, "CN"));
        assertEquals("Alice", X500Util.getAttributeValue(dn, "cn"));
        assertEquals("Alice", X500Util.getAttributeValue(dn, "OID.2.5.4.3"));
        assertEquals("Alice", X500Util.getAttributeValue(dn, "2.5.4.3"));
        assertEquals("u1", X500Util.getAttributeValue(dn, "UID"));
        assertEquals("GB", X500Util.getAttributeValue(dn, "C"));
        assertEquals("alice@example.com", X500Util.getAttributeValue(dn, "EMAILADDRESS"));
        // An attribute the name lacks gives null, while an unknown keyword is refused.
        assertNull(X500Util.getAttributeValue(dn, "L"));
        assertThrows(IllegalArgumentException.class, () -> X500Util.getAttributeValue(dn, "XX"));
    }
}
