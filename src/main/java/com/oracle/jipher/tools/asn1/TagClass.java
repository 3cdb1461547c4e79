package com.oracle.jipher.tools.asn1;

/**
 * The class associated with an ASN.1 tag.
 */
public enum TagClass {
    /** Tags which relate to types defined in {@code X.680} or one of its procedures. */
    UNIVERSAL,
    /** Tags which relate to types defined in other ITU-T or ISO/IEC specifications. */
    APPLICATION,
    /** Tags which relate to types defined in a specific application or scope. */
    CONTEXT_SPECIFIC,
    /** Tags which relate to types defined privately by an enterprise. */
    PRIVATE;

}
