package com.oracle.jipher.tools.asn1;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Static factory for ASN.1 values and the BER/DER decoder that reads them back.
 */
public final class Asn1 {

    private Asn1() {
    }

    /**
     * Decodes exactly one BER encoded value; anything after it is an error.
     *
     * @param encoding the encoded value
     * @return the decoded value
     * @throws Asn1DecodeException if the encoding is malformed
     */
    public static Asn1BerValue decodeOne(byte[] encoding) {
        // Decodes as BER, so DER rules are not enforced.
        return decodeOne(ByteBuffer.wrap(encoding), false);
    }

    /**
     * Decodes exactly one value from the remaining bytes of {@code buf}; anything after it is an
     * error.
     *
     * @param buf the encoding
     * @param der true if the encoding must be DER; what DER forbids then fails with
     *        {@link Asn1DerDecodeException}
     * @return the decoded value
     * @throws Asn1DecodeException if the encoding is malformed
     */
    public static Asn1BerValue decodeOne(ByteBuffer buf, boolean der) {
        // A read past the end at any depth surfaces as BufferUnderflowException. buf's position is
        // left wherever decoding stopped.
        try {
            Asn1BerValue value = decode(buf, der);
            if (buf.hasRemaining()) {
                throw new Asn1DecodeException("Unexpected data after the ASN.1 value");
            }
            return value;
        } catch (BufferUnderflowException e) {
            throw new Asn1DecodeException("Truncated ASN.1 encoding", e);
        }
    }

    private static Asn1BerValue decode(ByteBuffer buf, boolean der) {
        // The identifier octet holds the class in bits 8-7, the constructed flag in bit 6 and the
        // tag number in bits 5-1. For example, 0x30 is UNIVERSAL, constructed, tag 16.
        int first = buf.get() & 0xff;
        // The ordinal of each TagClass constant must equal its two class bits.
        TagClass tagClass = TagClass.values()[first >>> 6];
        boolean constructed = (first & 0x20) != 0;
        int tagValue = first & 0x1f;
        // Tag number 31 in the first octet means the real number follows in base-128 octets, with
        // the high bit set on all but the last. For example, 1F 81 00 gives 128.
        if (tagValue == 0x1f) {
            tagValue = 0;
            int b;
            do {
                b = buf.get() & 0xff;
                // This is checked before the shift, so a number too large for an int fails instead
                // of wrapping.
                if (tagValue > (Integer.MAX_VALUE >>> 7)) {
                    throw new Asn1DecodeException("Tag number too large");
                }
                tagValue = (tagValue << 7) | (b & 0x7f);
            } while ((b & 0x80) != 0);
            // DER requires numbers below 31 to sit in the first octet itself.
            if (der && tagValue < 0x1f) {
                throw new Asn1DerDecodeException("Non-minimal tag number encoding");
            }
        }

        int lengthByte = buf.get() & 0xff;
        // 0x80 is the indefinite form, where elements follow until two zero octets.
        if (lengthByte == 0x80) {
            if (der) {
                throw new Asn1DerDecodeException("Indefinite length is not allowed in DER");
            }
            if (!constructed) {
                throw new Asn1DecodeException("Indefinite length on a primitive value");
            }
            List<Asn1BerValue> elements = new ArrayList<>();
            // With fewer than two octets left, decode is still called, so it underflows and the
            // input is reported as truncated.
            while (buf.remaining() < 2 || buf.get(buf.position()) != 0
                    || buf.get(buf.position() + 1) != 0) {
                elements.add(decode(buf, false));
            }
            // Skips the two end-of-contents octets.
            buf.position(buf.position() + 2);
            return constructedValue(tagClass, tagValue, elements, false);
        }
        int length = lengthByte;
        // In the long form, the low seven bits count the length octets that follow. For example,
        // 82 01 00 gives 256.
        if (lengthByte > 0x80) {
            int n = lengthByte & 0x7f;
            // More than four length octets cannot fit in an int.
            if (n > 4) {
                throw new Asn1DecodeException("Length too large");
            }
            length = 0;
            for (int i = 0; i < n; i++) {
                length = (length << 8) | (buf.get() & 0xff);
            }
            // Four octets with the top bit set wrap to a negative int, for example 84 80 00 00 00.
            if (length < 0) {
                throw new Asn1DecodeException("Length too large");
            }
            // DER requires the short form below 128 and no leading zero length octet. For example,
            // 81 7F and 82 00 80 are both rejected.
            if (der && (length < 0x80 || (n > 1 && length < (1 << (8 * (n - 1)))))) {
                throw new Asn1DerDecodeException("Non-minimal length encoding");
            }
        }
        if (length > buf.remaining()) {
            throw new Asn1DecodeException("Length exceeds the available data");
        }
        // body shares content with buf but is limited to this value, so nested decoding cannot
        // read past it. A child that overruns its parent underflows and is reported as truncated.
        ByteBuffer body = buf.slice();
        body.limit(length);
        buf.position(buf.position() + length);

        if (!constructed) {
            byte[] contents = new byte[length];
            body.get(contents);
            // In DER, TRUE must be FF, 00 is FALSE, and any other single octet fails.
            if (der && tagClass == TagClass.UNIVERSAL && tagValue == UniversalTag.BOOLEAN.tagNumber
                    && length == 1 && contents[0] != 0 && contents[0] != (byte) 0xff) {
                throw new Asn1DerDecodeException("BOOLEAN TRUE must be 0xFF in DER");
            }
            return new Asn1BerValue(tagClass, tagValue, contents);
        }
        List<Asn1BerValue> elements = new ArrayList<>();
        while (body.hasRemaining()) {
            elements.add(decode(body, der));
        }
        return constructedValue(tagClass, tagValue, elements, der);
    }

    /**
     * A constructed OCTET STRING or character string (BER only) is joined into one primitive
     * value, so that its getters and its DER re-encoding see the whole string.
     */
    private static Asn1BerValue constructedValue(TagClass tagClass, int tagValue,
            List<Asn1BerValue> elements, boolean der) {
        // Only universal OCTET STRING and character string types are joined. Every other
        // constructed value keeps its elements.
        UniversalTag type = tagClass == TagClass.UNIVERSAL ? UniversalTag.of(tagValue) : null;
        if (type != UniversalTag.OCTET_STRING && (type == null || type.charset == null)) {
            return new Asn1BerValue(tagClass, tagValue, elements);
        }
        if (der) {
            throw new Asn1DerDecodeException("Constructed " + type + " is not allowed in DER");
        }
        ByteArrayOutputStream joined = new ByteArrayOutputStream();
        for (Asn1BerValue segment : elements) {
            // Each segment must carry the same universal tag and be primitive, so nested
            // constructed segments are rejected.
            if (!segment.hasTag(type) || segment.constructed) {
                throw new Asn1DecodeException("Invalid segment in constructed " + type);
            }
            byte[] contents = segment.contentOctets();
            joined.write(contents, 0, contents.length);
        }
        return new Asn1BerValue(tagClass, tagValue, joined.toByteArray());
    }

    /**
     * @param values the elements; null elements are left out
     * @return a SEQUENCE of the given elements, in the given order
     */
    public static Asn1BerValue newSequence(Asn1BerValue... values) {
        return newSequence(Arrays.asList(values));
    }

    /**
     * @param values the elements; null elements are left out
     * @return a SEQUENCE of the given elements, in the given order
     */
    public static Asn1BerValue newSequence(List<Asn1BerValue> values) {
        return universal(UniversalTag.SEQUENCE, present(values));
    }

    /**
     * @param values the elements; null elements are left out
     * @return a SET of the given elements, in DER order (by tag)
     */
    public static Asn1BerValue newSet(Asn1BerValue... values) {
        return newSet(Arrays.asList(values));
    }

    /**
     * @param values the elements; null elements are left out
     * @return a SET of the given elements, in DER order (by tag)
     */
    public static Asn1BerValue newSet(List<Asn1BerValue> values) {
        List<Asn1BerValue> sorted = present(values);
        // DER orders SET elements by tag: first by class in TagClass order, then by number.
        // List.sort is stable, so elements with equal tags keep their given order.
        sorted.sort(Comparator.comparing((Asn1BerValue v) -> v.tagClass)
                .thenComparingInt(v -> v.tagValue));
        return universal(UniversalTag.SET, sorted);
    }

    /**
     * @param values the elements; null elements are left out
     * @return a SET OF the given elements, in DER order (by encoding)
     */
    public static Asn1BerValue newSetOf(Asn1BerValue... values) {
        return newSetOf(Arrays.asList(values));
    }

    /**
     * @param values the elements; null elements are left out
     * @return a SET OF the given elements, in DER order (by encoding)
     */
    public static Asn1BerValue newSetOf(List<Asn1BerValue> values) {
        List<Asn1BerValue> sorted = present(values);
        // Elements are compared by their full DER encodings.
        sorted.sort((a, b) -> compareEncodings(a.encodeDerOctets(), b.encodeDerOctets()));
        return universal(UniversalTag.SET, sorted);
    }

    /**
     * @param oid an OBJECT IDENTIFIER in dotted form, such as "2.5.4.3"
     * @return the OBJECT IDENTIFIER value
     * @throws Asn1Exception if {@code oid} is not a valid OBJECT IDENTIFIER
     */
    public static Asn1BerValue newOid(String oid) {
        // The -1 limit keeps trailing empty arcs, so "1.2." fails the digit check.
        String[] arcs = oid.split("\\.", -1);
        if (arcs.length < 2) {
            throw new Asn1Exception("Malformed OBJECT IDENTIFIER: " + oid);
        }
        BigInteger[] numbers = new BigInteger[arcs.length];
        for (int i = 0; i < arcs.length; i++) {
            // Only decimal digits pass, so signs, spaces and empty arcs are rejected.
            if (!arcs[i].matches("[0-9]+")) {
                throw new Asn1Exception("Malformed OBJECT IDENTIFIER: " + oid);
            }
            numbers[i] = new BigInteger(arcs[i]);
        }
        BigInteger forty = BigInteger.valueOf(40);
        // The first arc must be 0, 1 or 2. Under 0 or 1, the second arc must be below 40.
        if (numbers[0].compareTo(BigInteger.valueOf(2)) > 0
                || (numbers[0].compareTo(BigInteger.valueOf(2)) < 0 && numbers[1].compareTo(forty) >= 0)) {
            throw new Asn1Exception("Malformed OBJECT IDENTIFIER: " + oid);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        writeBase128(out, numbers[0].multiply(forty).add(numbers[1]));
        for (int i = 2; i < numbers.length; i++) {
            writeBase128(out, numbers[i]);
        }
        return new Asn1BerValue(TagClass.UNIVERSAL, UniversalTag.OBJECT_IDENTIFIER.tagNumber,
                out.toByteArray());
    }

    /**
     * @param value the number
     * @return the INTEGER value
     */
    public static Asn1BerValue newInteger(int value) {
        return newInteger(BigInteger.valueOf(value));
    }

    /**
     * @param value the number
     * @return the INTEGER value
     */
    public static Asn1BerValue newInteger(BigInteger value) {
        // toByteArray gives the shortest two's-complement form, as INTEGER requires. For example,
        // 128 gives 00 80 and -1 gives FF.
        return universal(UniversalTag.INTEGER, value.toByteArray());
    }

    /**
     * @param value the octets
     * @return the OCTET STRING value
     */
    public static Asn1BerValue newOctetString(byte[] value) {
        // The array is cloned, so later changes to the caller's array do not reach the value.
        return universal(UniversalTag.OCTET_STRING, value.clone());
    }

    /**
     * @return the NULL value
     */
    public static Asn1BerValue newNull() {
        return universal(UniversalTag.NULL, new byte[0]);
    }

    /**
     * @param octets the bits, a whole number of octets
     * @return the BIT STRING value, with no unused bits
     */
    public static Asn1BerValue newBitString(byte[] octets) {
        // The leading contents octet is the unused-bit count, left at zero. For example, {AB}
        // gives contents 00 AB.
        byte[] contents = new byte[octets.length + 1];
        System.arraycopy(octets, 0, contents, 1, octets.length);
        return universal(UniversalTag.BIT_STRING, contents);
    }

    /**
     * @param value the text
     * @param type a restricted character string type, such as BMPString or IA5String
     * @return the character string value
     * @throws Asn1Exception if {@code type} is not a character string type
     */
    public static Asn1BerValue newRcs(String value, UniversalTag type) {
        if (type.charset == null) {
            throw new Asn1Exception(type + " is not a character string type");
        }
        // String.getBytes replaces characters the charset cannot map instead of throwing.
        return universal(type, value.getBytes(type.charset));
    }

    /**
     * @param tag the context-specific tag number
     * @param value the value to wrap
     * @return {@code [tag] EXPLICIT value}
     */
    public static Asn1BerValue newExplicitTag(int tag, Asn1BerValue value) {
        return new Asn1BerValue(TagClass.CONTEXT_SPECIFIC, tag, Collections.singletonList(value));
    }

    /**
     * @param tag the context-specific tag number
     * @return a factory of {@code [tag] EXPLICIT} values
     */
    public static ExplicitTag explicit(int tag) {
        return new ExplicitTag(tag);
    }

    /**
     * @param tag the context-specific tag number
     * @return a factory of {@code [tag] IMPLICIT} values
     */
    public static ImplicitTag implicit(int tag) {
        return new ImplicitTag(tag);
    }

    /**
     * Makes values under a context-specific {@code [n] EXPLICIT} tag.
     */
    public static final class ExplicitTag {
        private final int tag;

        private ExplicitTag(int tag) {
            this.tag = tag;
        }

        /**
         * @param values the elements; null elements are left out
         * @return {@code [n] EXPLICIT SEQUENCE {values}}
         */
        public Asn1BerValue newSequence(Asn1BerValue... values) {
            return newExplicitTag(tag, Asn1.newSequence(values));
        }

        /**
         * @param values the elements; null elements are left out
         * @return {@code [n] EXPLICIT SEQUENCE {values}}
         */
        public Asn1BerValue newSequence(List<Asn1BerValue> values) {
            return newExplicitTag(tag, Asn1.newSequence(values));
        }
    }

    /**
     * Makes values under a context-specific {@code [n] IMPLICIT} tag.
     */
    public static final class ImplicitTag {
        private final int tag;

        private ImplicitTag(int tag) {
            this.tag = tag;
        }

        /**
         * @param values the elements; null elements are left out
         * @return a constructed {@code [n]} value holding the elements
         */
        public Asn1BerValue newSequence(List<Asn1BerValue> values) {
            // The implicit tag replaces the SEQUENCE tag, so the elements sit directly under [n]
            // and the value stays constructed.
            return new Asn1BerValue(TagClass.CONTEXT_SPECIFIC, tag, present(values));
        }

        /**
         * @param contents the contents octets, from the buffer's position to its limit
         * @return a primitive {@code [n]} value with those contents
         */
        public Asn1BerValue newPrimitive(ByteBuffer contents) {
            byte[] bytes = new byte[contents.remaining()];
            // Reads through a duplicate, so the caller's buffer position is unchanged.
            contents.duplicate().get(bytes);
            return new Asn1BerValue(TagClass.CONTEXT_SPECIFIC, tag, bytes);
        }
    }

    private static Asn1BerValue universal(UniversalTag type, byte[] contents) {
        return new Asn1BerValue(TagClass.UNIVERSAL, type.tagNumber, contents);
    }

    private static Asn1BerValue universal(UniversalTag type, List<Asn1BerValue> elements) {
        return new Asn1BerValue(TagClass.UNIVERSAL, type.tagNumber, elements);
    }

    private static List<Asn1BerValue> present(List<Asn1BerValue> values) {
        List<Asn1BerValue> list = new ArrayList<>();
        for (Asn1BerValue v : values) {
            if (v != null) {
                list.add(v);
            }
        }
        return list;
    }

    /** Unsigned octet comparison, the shorter padded with trailing zero octets (X.690 11.6). */
    private static int compareEncodings(byte[] a, byte[] b) {
        // For example, 31 03 sorts before 31 03 01, because the missing third octet counts as
        // zero. x - y stays within plus or minus 255.
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int x = i < a.length ? a[i] & 0xff : 0;
            int y = i < b.length ? b[i] & 0xff : 0;
            if (x != y) {
                return x - y;
            }
        }
        return 0;
    }

    static void writeBase128(ByteArrayOutputStream out, BigInteger value) {
        // There is one group per seven bits, with at least one group, so zero writes 00. For
        // example, 840 has 10 bits, so it takes two groups and encodes as 86 48.
        int groups = Math.max(1, (value.bitLength() + 6) / 7);
        for (int i = groups - 1; i >= 0; i--) {
            int b = value.shiftRight(7 * i).intValue() & 0x7f;
            // All octets but the last carry the continuation bit.
            out.write(i > 0 ? b | 0x80 : b);
        }
    }
}
