package com.oracle.jipher.tools.asn1;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * The UNIVERSAL class tags used by the codec, each with its tag number. The restricted character
 * string types also carry the character set their contents octets are read and written in.
 */
public enum UniversalTag {
    BOOLEAN(1),
    INTEGER(2),
    BIT_STRING(3),
    OCTET_STRING(4),
    NULL(5),
    OBJECT_IDENTIFIER(6),
    ENUMERATED(10),
    UTF8String(12, StandardCharsets.UTF_8),
    SEQUENCE(16),
    SET(17),
    PrintableString(19, StandardCharsets.US_ASCII),
    /**
     * T61String is read and written as ISO-8859-1, one octet per character.
     */
    T61String(20, StandardCharsets.ISO_8859_1),
    IA5String(22, StandardCharsets.US_ASCII),
    GeneralizedTime(24),
    VisibleString(26, StandardCharsets.US_ASCII),
    /**
     * UniversalString uses four big-endian octets per character. Its charset is looked up by name.
     */
    UniversalString(28, Charset.forName("UTF-32BE")),
    BMPString(30, StandardCharsets.UTF_16BE);

    /** The tag number of this type within the UNIVERSAL class. */
    public final int tagNumber;

    /** The character set of a restricted character string type, null for other types. */
    final Charset charset;

    UniversalTag(int tagNumber) {
        this(tagNumber, null);
    }

    UniversalTag(int tagNumber, Charset charset) {
        this.tagNumber = tagNumber;
        this.charset = charset;
    }

    /**
     * Returns the constant with the given tag number, or null if the codec does not know it.
     */
    static UniversalTag of(int tagNumber) {
        // Tag numbers are distinct, so at most one constant matches.
        for (UniversalTag t : values()) {
            if (t.tagNumber == tagNumber) {
                return t;
            }
        }
        return null;
    }
}
