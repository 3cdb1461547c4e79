package com.oracle.jipher.tools.asn1;

import com.oracle.jipher.pki.internal.Util;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One ASN.1 value, decoded or built: its tag, and either its contents octets (primitive) or its
 * elements (constructed). The checks ({@code tag}, {@code count}) return this value or throw
 * {@link Asn1Exception}; the getters read the contents and do not check the tag.
 */
public final class Asn1BerValue {

    /**
     * Groups 1 to 4 are year, month, day and hour. Groups 5 and 6 are minutes and seconds. Group 7
     * holds the fraction digits after a dot or comma, and group 8 the zone, either Z or a signed
     * four-digit offset.
     */
    private static final Pattern GENERALIZED_TIME = Pattern.compile(
            "(\\d{4})(\\d{2})(\\d{2})(\\d{2})(\\d{2})?(\\d{2})?(?:[.,](\\d+))?(Z|[+-]\\d{4})?");

    /** The class of the tag. */
    public final TagClass tagClass;
    /** The tag number within its class. */
    public final int tagValue;
    /** True if the value holds elements rather than contents octets. */
    public final boolean constructed;

    private final byte[] contents;
    private final List<Asn1BerValue> elements;

    Asn1BerValue(TagClass tagClass, int tagValue, byte[] contents) {
        this.tagClass = tagClass;
        this.tagValue = tagValue;
        this.constructed = false;
        this.contents = contents;
        this.elements = null;
    }

    Asn1BerValue(TagClass tagClass, int tagValue, List<Asn1BerValue> elements) {
        this.tagClass = tagClass;
        this.tagValue = tagValue;
        this.constructed = true;
        this.contents = null;
        // The elements are copied and wrapped, so later changes to the caller's list do not reach
        // this value, and callers of values() cannot change it.
        this.elements = Collections.unmodifiableList(new ArrayList<>(elements));
    }

    /**
     * @param type the expected UNIVERSAL tag
     * @return this value
     * @throws Asn1Exception if the value has another tag
     */
    public Asn1BerValue tag(UniversalTag type) {
        if (!hasTag(type)) {
            throw new Asn1Exception("Expected " + type + " but found " + describeTag());
        }
        return this;
    }

    /**
     * @param tag the expected context-specific tag number
     * @return this value
     * @throws Asn1Exception if the value has another tag
     */
    public Asn1BerValue tag(int tag) {
        if (!hasTag(tag)) {
            throw new Asn1Exception("Expected [" + tag + "] but found " + describeTag());
        }
        return this;
    }

    /**
     * @param type a UNIVERSAL tag
     * @return true if the value has that tag
     */
    public boolean hasTag(UniversalTag type) {
        return tagClass == TagClass.UNIVERSAL && tagValue == type.tagNumber;
    }

    /**
     * @param tag a context-specific tag number
     * @return true if the value has that tag
     */
    public boolean hasTag(int tag) {
        return tagClass == TagClass.CONTEXT_SPECIFIC && tagValue == tag;
    }

    /**
     * @param count the expected number of elements
     * @return this value
     * @throws Asn1Exception if the value is primitive or holds another number of elements
     */
    public Asn1BerValue count(int count) {
        return count(count, count);
    }

    /**
     * @param min the least number of elements
     * @param max the greatest number of elements
     * @return this value
     * @throws Asn1Exception if the value is primitive or holds fewer or more elements
     */
    public Asn1BerValue count(int min, int max) {
        int size = values().size();
        if (size < min || size > max) {
            throw new Asn1Exception("Expected " + min + ".." + max + " elements but found " + size);
        }
        return this;
    }

    /**
     * @return the elements of this constructed value
     * @throws Asn1Exception if the value is primitive
     */
    public List<Asn1BerValue> values() {
        if (!constructed) {
            throw new Asn1Exception("Expected a constructed value but found " + describeTag());
        }
        return elements;
    }

    /**
     * @return the elements of this SEQUENCE (or other constructed value)
     */
    public List<Asn1BerValue> sequence() {
        return values();
    }

    /**
     * @return the elements of this SET (or other constructed value)
     */
    public List<Asn1BerValue> set() {
        return values();
    }

    /**
     * @return the one value inside this explicitly tagged value
     * @throws Asn1Exception if the value does not hold exactly one element
     */
    public Asn1BerValue explicit() {
        return count(1).values().get(0);
    }

    /**
     * @return the contents octets, read only, from position zero
     */
    public ByteBuffer content() {
        return ByteBuffer.wrap(contentOctets()).asReadOnlyBuffer();
    }

    /**
     * @return the contents read as an OBJECT IDENTIFIER, in dotted form
     */
    public String getOid() {
        byte[] c = contentOctets();
        // Empty contents hold no arc. A last octet with its top bit set leaves an arc unfinished,
        // and the loop would drop that arc without notice.
        if (c.length == 0 || (c[c.length - 1] & 0x80) != 0) {
            throw new Asn1ContentDecodeException("Malformed OBJECT IDENTIFIER");
        }
        StringBuilder sb = new StringBuilder();
        BigInteger arc = BigInteger.ZERO;
        for (byte b : c) {
            // Each octet adds seven bits. BigInteger keeps arcs of any length from overflowing.
            arc = arc.shiftLeft(7).or(BigInteger.valueOf(b & 0x7f));
            if ((b & 0x80) == 0) {
                if (sb.length() == 0) {
                    // The first subidentifier packs two arcs as 40 * X + Y, and from 80 up X is
                    // always 2. For example, 42 gives "1.2" and 120 gives "2.40".
                    int top = arc.compareTo(BigInteger.valueOf(80)) >= 0 ? 2 : arc.intValue() / 40;
                    sb.append(top).append('.').append(arc.subtract(BigInteger.valueOf(40L * top)));
                } else {
                    sb.append('.').append(arc);
                }
                arc = BigInteger.ZERO;
            }
        }
        return sb.toString();
    }

    /**
     * @return the contents read as an INTEGER
     */
    public BigInteger getInteger() {
        byte[] c = contentOctets();
        if (c.length == 0) {
            throw new Asn1ContentDecodeException("Empty INTEGER");
        }
        // Contents are read as big-endian two's complement, so FF is -1 and 00 FF is 255.
        return new BigInteger(c);
    }

    /**
     * @return the contents read as an ENUMERATED
     */
    public BigInteger getEnumerated() {
        return getInteger();
    }

    /**
     * @return the contents read as a BOOLEAN
     */
    public boolean getBoolean() {
        byte[] c = contentOctets();
        if (c.length != 1) {
            throw new Asn1ContentDecodeException("Malformed BOOLEAN");
        }
        // Any nonzero octet reads as true, not only FF.
        return c[0] != 0;
    }

    /**
     * Checks that the contents are those of a NULL (empty).
     */
    public void getNull() {
        if (contentOctets().length != 0) {
            throw new Asn1ContentDecodeException("Malformed NULL");
        }
    }

    /**
     * @return a copy of the contents, read as an OCTET STRING
     */
    public byte[] getOctetString() {
        return contentOctets().clone();
    }

    /**
     * @return the contents read as a BIT STRING: named bit n is index n, bit 0 being the top bit
     *         of the first octet
     */
    public BitSet getBitString() {
        byte[] c = bitStringContents();
        // The first octet counts the unused low bits of the last octet. For example, 03 followed
        // by two octets gives 16 - 3 = 13 bits.
        int bits = (c.length - 1) * 8 - c[0];
        BitSet set = new BitSet();
        for (int i = 0; i < bits; i++) {
            // Bit i lies in octet 1 + i / 8, counted from that octet's top bit. For example, i = 9
            // tests 0x40 of the third contents octet.
            if ((c[1 + i / 8] & (0x80 >>> (i % 8))) != 0) {
                set.set(i);
            }
        }
        return set;
    }

    /**
     * @return the octets of the contents read as a BIT STRING, without the unused-bits octet
     */
    public byte[] getBitStringOctets() {
        byte[] c = bitStringContents();
        return Arrays.copyOfRange(c, 1, c.length);
    }

    /**
     * @return the contents read as a GeneralizedTime; without a zone the time is local
     */
    public Date getGeneralizedTime() {
        String text = new String(contentOctets(), StandardCharsets.US_ASCII);
        Matcher m = GENERALIZED_TIME.matcher(text);
        if (!m.matches()) {
            throw new Asn1ContentDecodeException("Malformed GeneralizedTime: " + text);
        }
        String zone = m.group(8);
        // "Z" maps to GMT, and "+0530" to the ID "GMT+0530". Without a zone the JVM default zone
        // applies, so the result depends on the host.
        TimeZone tz = zone == null ? TimeZone.getDefault()
                : TimeZone.getTimeZone(zone.equals("Z") ? "GMT" : "GMT" + zone);
        Calendar cal = new GregorianCalendar(tz);
        // clear() zeroes every field, including milliseconds, so fields left unset read as zero.
        cal.clear();
        // Non-lenient, so an out-of-range field such as month 13 throws in getTime instead of
        // rolling into the next year.
        cal.setLenient(false);
        cal.set(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)) - 1,
                Integer.parseInt(m.group(3)), Integer.parseInt(m.group(4)),
                m.group(5) == null ? 0 : Integer.parseInt(m.group(5)),
                m.group(6) == null ? 0 : Integer.parseInt(m.group(6)));
        if (m.group(7) != null) {
            // The fraction is padded or cut to three digits of milliseconds. For example, ".5"
            // gives 500 and ".1234" gives 123, and further digits are dropped.
            cal.set(Calendar.MILLISECOND, Integer.parseInt((m.group(7) + "00").substring(0, 3)));
        }
        try {
            return cal.getTime();
        } catch (IllegalArgumentException e) {
            throw new Asn1ContentDecodeException("Invalid GeneralizedTime: " + text, e);
        }
    }

    /**
     * @param type a restricted character string type
     * @return the contents read as that string type, whatever this value's own tag
     */
    public String getRcs(UniversalTag type) {
        if (type.charset == null) {
            throw new Asn1Exception(type + " is not a character string type");
        }
        return new String(contentOctets(), type.charset);
    }

    /**
     * @return the contents read as the character string type of this value's own tag
     * @throws Asn1Exception if the value is not a character string
     */
    public String getRcs() {
        UniversalTag type = universalType();
        if (type == null || type.charset == null) {
            throw new Asn1Exception("Expected a character string but found " + describeTag());
        }
        return getRcs(type);
    }

    /**
     * @return the DER encoding of this value
     */
    public byte[] encodeDerOctets() {
        byte[] c = contentOctets();
        ByteArrayOutputStream out = new ByteArrayOutputStream(c.length + 8);
        // The TagClass ordinal becomes the two class bits, so its constants must stay in
        // class-number order. 0x20 marks the constructed form.
        int first = (tagClass.ordinal() << 6) | (constructed ? 0x20 : 0);
        // Tag numbers from 31 up take the high form: low bits 0x1F, then the number in base 128.
        if (tagValue < 0x1f) {
            out.write(first | tagValue);
        } else {
            out.write(first | 0x1f);
            Asn1.writeBase128(out, BigInteger.valueOf(tagValue));
        }
        // Below 128 the length is one octet. Otherwise 0x80 | n comes first, then n big-endian
        // octets, so 300 gives 82 01 2C.
        if (c.length < 0x80) {
            out.write(c.length);
        } else {
            // n is the number of octets the length needs. 300 needs 9 bits, which gives n = 2.
            int n = (32 - Integer.numberOfLeadingZeros(c.length) + 7) / 8;
            out.write(0x80 | n);
            for (int i = n - 1; i >= 0; i--) {
                // write keeps only the low eight bits of its argument.
                out.write(c.length >>> (8 * i));
            }
        }
        out.write(c, 0, c.length);
        return out.toByteArray();
    }

    @Override
    public boolean equals(Object obj) {
        // Equality and hash go by the DER encoding, so they re-encode the whole tree on every
        // call. A decoded BER value equals its DER form.
        return obj instanceof Asn1BerValue
                && Arrays.equals(encodeDerOctets(), ((Asn1BerValue) obj).encodeDerOctets());
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(encodeDerOctets());
    }

    /**
     * @return the readable text of a primitive value (a string's text, an OID, a number), else
     *         "#" followed by the hex of the DER encoding
     */
    @Override
    public String toString() {
        UniversalTag type = constructed ? null : universalType();
        if (type != null) {
            if (type.charset != null) {
                return getRcs(type);
            }
            switch (type) {
                case OBJECT_IDENTIFIER:
                    return getOid();
                case INTEGER:
                case ENUMERATED:
                    return getInteger().toString();
                case BOOLEAN:
                    return String.valueOf(getBoolean());
                case GeneralizedTime:
                    // The raw text is shown, so no zone conversion applies. contents is set here
                    // because a constructed value never reaches this switch.
                    return new String(contents, StandardCharsets.US_ASCII);
                default:
                    break;
            }
        }
        return "#" + Util.toHex(encodeDerOctets());
    }

    /** The contents octets: a primitive's own, or the DER encodings of the elements. */
    byte[] contentOctets() {
        // For a constructed value the contents are rebuilt by encoding every element on each call,
        // always in definite length.
        if (!constructed) {
            return contents;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Asn1BerValue element : elements) {
            byte[] der = element.encodeDerOctets();
            out.write(der, 0, der.length);
        }
        return out.toByteArray();
    }

    private byte[] bitStringContents() {
        byte[] c = contentOctets();
        // The unused-bit count must be 0 to 7, and it must be 0 when no octet follows.
        if (c.length == 0 || c[0] < 0 || c[0] > 7 || (c.length == 1 && c[0] != 0)) {
            throw new Asn1ContentDecodeException("Malformed BIT STRING");
        }
        return c;
    }

    private UniversalTag universalType() {
        // A tag number the enum does not know gives null, and callers then fall back to class and
        // number.
        return tagClass == TagClass.UNIVERSAL ? UniversalTag.of(tagValue) : null;
    }

    private String describeTag() {
        UniversalTag type = universalType();
        return type != null ? type.toString() : tagClass + " " + tagValue;
    }
}
