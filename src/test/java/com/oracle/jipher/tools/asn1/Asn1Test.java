/*
 * Checks the ASN.1 codec: strict DER versus lenient BER decoding, re-encoding to DER, builders for
 * sequences, sets, tags, OIDs and bit strings, string and time readers, and the checks that throw
 * Asn1Exception. Each test builds its own input, mostly raw octets through TestCerts.bytes.
 */
package com.oracle.jipher.tools.asn1;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static com.oracle.jipher.pki.TestCerts.bytes;

import com.oracle.jipher.pki.TestCerts;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collections;
import java.util.Date;

import org.junit.jupiter.api.Test;

class Asn1Test {

    @Test
    void certificateDerDecodesAndReencodesToTheSameBytes() throws Exception {
        // A generated certificate is DER, so decoding with the strict flag set and re-encoding
        // must reproduce it byte for byte.
        byte[] der = TestCerts.selfSigned("CN=Codec,O=Test", TestCerts.keyPair("EC")).getEncoded();
        Asn1BerValue cert = Asn1.decodeOne(ByteBuffer.wrap(der), true);
        assertArrayEquals(der, cert.encodeDerOctets());
        assertEquals(3, cert.tag(UniversalTag.SEQUENCE).count(3).sequence().size());
    }

    @Test
    void derRefusesWhatBerAllows() {
        // Each input is legal BER but breaks one DER rule: an indefinite length, a long-form
        // length under 128, a zero-padded length, and an octet string split into constructed
        // pieces.
        byte[] indefinite = bytes(0x30, 0x80, 0x05, 0x00, 0x00, 0x00);
        byte[] longFormLength = bytes(0x04, 0x81, 0x01, 0xAA);
        byte[] paddedLength = bytes(0x04, 0x82, 0x00, 0x81, 0xAA);
        byte[] constructedOctets = bytes(0x24, 0x80, 0x04, 0x01, 0xAA, 0x04, 0x01, 0xBB, 0x00, 0x00);
        for (byte[] ber : Arrays.asList(indefinite, longFormLength, paddedLength, constructedOctets)) {
            assertThrows(Asn1DerDecodeException.class, () -> Asn1.decodeOne(ByteBuffer.wrap(ber), true));
        }
        // Without the strict flag the inputs decode, and re-encoding gives the indefinite SEQUENCE
        // its definite length 2.
        assertArrayEquals(bytes(0x30, 0x02, 0x05, 0x00), Asn1.decodeOne(indefinite).encodeDerOctets());
        assertArrayEquals(bytes(0xAA), Asn1.decodeOne(longFormLength).getOctetString());
        assertArrayEquals(bytes(0xAA, 0xBB), Asn1.decodeOne(constructedOctets).getOctetString());
    }

    @Test
    void malformedOrTrailingInputIsRefused() {
        // Refused: a byte left after a complete NULL, a length of 5 with one content byte, and an
        // indefinite length with no end-of-contents octets.
        assertThrows(Asn1DecodeException.class, () -> Asn1.decodeOne(bytes(0x05, 0x00, 0x05)));
        assertThrows(Asn1DecodeException.class, () -> Asn1.decodeOne(bytes(0x04, 0x05, 0x01)));
        assertThrows(Asn1DecodeException.class, () -> Asn1.decodeOne(bytes(0x30, 0x80, 0x05, 0x00)));
        // An INTEGER with no content octets decodes, failing only when its value is read.
        assertThrows(Asn1ContentDecodeException.class, () -> Asn1.decodeOne(bytes(0x02, 0x00)).getInteger());
    }

    @Test
    void newSequenceLeavesOutNulls() {
        Asn1BerValue seq = Asn1.newSequence(null, Asn1.newNull(), null, Asn1.newInteger(5));
        assertArrayEquals(bytes(0x30, 0x05, 0x05, 0x00, 0x02, 0x01, 0x05), seq.encodeDerOctets());
    }

    @Test
    void setsAreInDerOrder() {
        Asn1BerValue setOf = Asn1.newSetOf(Asn1.newInteger(300), Asn1.newInteger(2));
        // DER sorts SET OF members by encoding, so 2 (02 01 02) precedes 300 (02 02 01 2C).
        assertArrayEquals(bytes(0x31, 0x07, 0x02, 0x01, 0x02, 0x02, 0x02, 0x01, 0x2C), setOf.encodeDerOctets());
        Asn1BerValue set = Asn1.newSet(Asn1.newOctetString(new byte[0]), Asn1.newInteger(1));
        // The INTEGER, tag 2, sorts ahead of the OCTET STRING, tag 4.
        assertEquals(BigInteger.ONE, set.set().get(0).getInteger());
    }

    @Test
    void explicitAndImplicitTagsAreContextSpecific() {
        assertArrayEquals(bytes(0xA1, 0x02, 0x05, 0x00), Asn1.newExplicitTag(1, Asn1.newNull()).encodeDerOctets());
        assertArrayEquals(bytes(0xA2, 0x04, 0x30, 0x02, 0x05, 0x00),
                Asn1.explicit(2).newSequence(Asn1.newNull()).encodeDerOctets());
        // Implicit tagging keeps the primitive or constructed form of the value it replaces: 0x86
        // here, 0xA3 for the sequence below.
        assertArrayEquals(bytes(0x86, 0x02, 0x61, 0x62),
                Asn1.implicit(6).newPrimitive(ByteBuffer.wrap(bytes(0x61, 0x62))).encodeDerOctets());
        Asn1BerValue implicitSeq = Asn1.implicit(3).newSequence(Collections.singletonList(Asn1.newNull()));
        assertArrayEquals(bytes(0xA3, 0x02, 0x05, 0x00), implicitSeq.encodeDerOctets());
        assertEquals(implicitSeq, Asn1.decodeOne(implicitSeq.encodeDerOctets()).tag(3));
        // Tag number 31 needs the high-tag-number form, which must survive re-encoding.
        assertArrayEquals(bytes(0xBF, 0x1F, 0x00), Asn1.decodeOne(bytes(0xBF, 0x1F, 0x00)).encodeDerOctets());
    }

    @Test
    void failedChecksThrowAsn1Exception() {
        Asn1BerValue seq = Asn1.newSequence(Asn1.newNull());
        assertThrows(Asn1Exception.class, () -> seq.tag(UniversalTag.SET));
        assertThrows(Asn1Exception.class, () -> seq.tag(0));
        assertThrows(Asn1Exception.class, () -> seq.count(2));
        assertThrows(Asn1Exception.class, () -> seq.count(2, 3));
        assertThrows(Asn1Exception.class, () -> Asn1.newNull().sequence());
        assertThrows(Asn1Exception.class, () -> Asn1.newNull().getRcs());
        // Passing checks return the same value, so they chain.
        assertEquals(seq, seq.tag(UniversalTag.SEQUENCE).count(1).count(0, 1));
    }

    @Test
    void bitStringNamedBitsCountFromTheTopBit() {
        // The leading 0x05 marks five unused bits; in 0xA0 named bits 0 and 2 are set, counting
        // from the top bit.
        BitSet bits = Asn1.decodeOne(bytes(0x03, 0x02, 0x05, 0xA0)).getBitString();
        assertEquals(BitSet.valueOf(new long[] {0b101}), bits);
        Asn1BerValue built = Asn1.newBitString(bytes(0x01, 0x80));
        // In 01 80 the last bit of the first byte is bit 7, the top bit of the second is bit 8.
        assertEquals(BitSet.valueOf(new long[] {(1L << 7) | (1L << 8)}), built.getBitString());
        assertArrayEquals(bytes(0x01, 0x80), built.getBitStringOctets());
    }

    @Test
    void oidsAreCheckedAndRoundTrip() {
        // Each breaks one rule: a single arc, first arc above 2, second arc 40 under arc 1, an
        // empty arc, a non-digit, no text.
        for (String bad : new String[] {"1", "3.1", "1.40", "1..2", "1.2.a", ""}) {
            assertThrows(Asn1Exception.class, () -> Asn1.newOid(bad), bad);
        }
        // The first two arcs pack into one byte: 40 × 2 + 5 = 0x55.
        assertArrayEquals(bytes(0x06, 0x03, 0x55, 0x1D, 0x0E), Asn1.newOid("2.5.29.14").encodeDerOctets());
        String big = "2.25.329800735698586629295641978511506172918";
        assertEquals(big, Asn1.decodeOne(Asn1.newOid(big).encodeDerOctets()).getOid());
        assertEquals("2.999.3", Asn1.newOid("2.999.3").toString());
    }

    @Test
    void generalizedTimeForms() {
        Date utc = new Date(1704164645000L); // 2024-01-02T03:04:05Z
        assertEquals(utc, time("20240102030405Z"));
        // .5 adds 500 milliseconds; below, 04:04:05 at +0100 is 03:04:05 UTC.
        assertEquals(new Date(utc.getTime() + 500), time("20240102030405.5Z"));
        assertEquals(utc, time("20240102040405+0100"));
        assertThrows(Asn1ContentDecodeException.class, () -> time("2024"));
        assertThrows(Asn1ContentDecodeException.class, () -> time("20241302030405Z"));
    }

    private static Date time(String text) {
        // Parses the characters of an IA5String value as GeneralizedTime.
        return Asn1.newRcs(text, UniversalTag.IA5String).getGeneralizedTime();
    }

    @Test
    void stringsAreReadByTheirOwnOrTheGivenType() {
        Asn1BerValue bmp = Asn1.decodeOne(Asn1.newRcs("Zoë", UniversalTag.BMPString).encodeDerOctets());
        assertEquals("Zoë", bmp.getRcs());
        assertEquals("Zoë", bmp.toString());
        Asn1BerValue tagged = Asn1.decodeOne(bytes(0x82, 0x02, 0x61, 0x62));
        // A context-specific tag carries no string type, so the caller names one.
        assertEquals("ab", tagged.getRcs(UniversalTag.IA5String));
    }
}
