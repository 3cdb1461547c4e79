package com.oracle.jipher.pki.x509;

import com.oracle.jipher.pki.internal.GeneralNameValue;
import com.oracle.jipher.tools.asn1.Asn1;
import com.oracle.jipher.tools.asn1.Asn1BerValue;
import com.oracle.jipher.tools.asn1.Asn1Exception;

import javax.security.auth.x500.X500Principal;

/**
 * A class for encapsulating the contents (value) of any of X509 GeneralName
 * value.
 * TODO: more detailed description needed, perhaps including links to the
 *       standards that define what the GeneralName types mean.
 */
public class GeneralName {
    private GeneralNameValue name;
    private Type type;

    /**
     * Each constant's tag equals its ordinal. decode indexes values() by the context tag, so
     * constants must stay in tag order 0 to 8.
     */
    public enum Type {
        /**
         * Type representing a string as the OID for the type, followed by
         * an octet string.
         */
        OTHER_NAME(0),

        /**
         * Type representing an IA5String as an RFC822 Email address.
         */
        RFC822_NAME(1),

        /**
         * Type representing an IA5String as a DNS Hostname.
         */
        DNS_NAME(2),

        /**
         * Type representing a string as an X.400 Address
         */
        X400_ADDRESS(3),

        /**
         * Type representing a string which contains a Name as defined in ISO/IEC
         * 9594-2. The string contains comma separated sequences of Type=value
         * for a deconstruction of the entire directory name.
         */
        DIRECTORY_NAME(4),

        /**
         * Type representing a string as the content of an ASN.1 EdiPartyName
         */
        EDI_PARTY_NAME(5),

        /**
         * Type representing an IA5String as a URI
         */
        URI(6),

        /**
         * Type representing a string as the IP Address in dot-notation for IP4
         * or colon-notation for IPv6
         */
        IP_ADDRESS(7),

        /**
         * Type representing a RegisteredId OID represented as a string
         */
        REGISTERED_ID(8);

        int tag; // tag value
        Type(int t) {
            tag = t;
        }
    }

    private GeneralName(Type type, GeneralNameValue gn) {
        this.type = type;
        this.name = gn;
    }
    /**
     * Constructs a GeneralName of type DIRECTORY_NAME from a given {@code
     * directoryName}
     *
     * @param directoryName an X500 Principal
     */
    public GeneralName(X500Principal directoryName) {
        this(Type.DIRECTORY_NAME, new GeneralNameValue.DirName(directoryName));
    }

    /**
     * Constructs a GeneralName of the given {@code type}.
     *
     * @param type the GeneralName type
     * @param strRepn the string representation of the name.
     */
    public GeneralName(Type type, String strRepn) {
        this(type, GeneralNameValue.create(type, strRepn));
    }

    /**
     * Constructs a GeneralName of the given {@code type}.
     *
     * @param type the GeneralName type
     * @param valueDer the DER encoded octets of the representation of the name.
     */
    public GeneralName(Type type, byte[] valueDer) {
        this.type = type;
        // valueDer is decoded as it is, with no context tag to remove, because the caller supplies
        // the type.
        name = GeneralNameValue.decode(type, Asn1.decodeOne(valueDer));
    }

    /**
     * @return the GeneralName type of this GeneralName instance
     */
    public Type getType() {
        return type;
    }

    /**
     * Get a representation of the encapsulated value as the requested type.
     *
     * @param nameClass the requested type or return
     *
     * @return the representation of the GeneralName instance as a type T
     *
     * @throws IllegalArgumentException if the requested class {@code nameClass}
     *          does not match the GeneralName type.
     * @throws NullPointerException if {@code nameClass} is {@code null}
     */
    public <T> T getName(Class<T> nameClass) {
        // byte[] is matched exactly, while String and X500Principal also accept subclasses.
        if (nameClass == byte[].class) {
            return nameClass.cast(name.getEncoded());
        } else if (String.class.isAssignableFrom(nameClass)) {
            return nameClass.cast(name.toString());
        } else if (X500Principal.class.isAssignableFrom(nameClass)){
            if (getType() != Type.DIRECTORY_NAME) {
                throw new IllegalArgumentException("Cannot return " + getType()
                        + " as X500Principal");
            }
            // Only DIRECTORY_NAME holds a Name encoding that X500Principal can parse. Other types
            // are rejected above.
            return nameClass.cast(new X500Principal(name.getEncoded()));
        } else {
            throw new IllegalArgumentException("Cannot return " + getType() + " as "
                    + nameClass);
        }
    }

    /**
     * @return a copy of the encoded value of the GeneralName instance
     */
    public byte[] getEncoded() {
        // directoryName [4] uses an explicit tag because Name is a CHOICE, so the whole Name is
        // wrapped. Other types are tagged implicitly, replacing their universal tag.
        if (type == Type.DIRECTORY_NAME) {
            return Asn1.newExplicitTag(type.tag, name.toAsn1BerValue()).encodeDerOctets();
        }
        Asn1BerValue val = name.toAsn1BerValue();
        // Retagging keeps the value's constructed or primitive form, so a SEQUENCE value stays
        // constructed under the context tag.
        if (val.constructed) {
            return Asn1.implicit(type.tag).newSequence(val.values()).encodeDerOctets();
        } else {
            return Asn1.implicit(type.tag).newPrimitive(val.content()).encodeDerOctets();
        }
    }

    /**
     * @return a String describing the GeneralName represented
     */
    public String toString() {
        return type + ":" + name.toString();
    }

    /**
     * Get a GeneralName value for a given DER encoded GeneralName Sequence.
     *
     * @param generalNameEncoding A DER encoded GeneralName Sequence
     *
     * @return A GeneralName instance representing the GeneralName encoded octets
     */
    public static GeneralName decode(byte[] generalNameEncoding) {
        try {
            Asn1BerValue val = Asn1.decodeOne(generalNameEncoding);
            // Tags outside 0 to 8 are rejected before Type.values() is indexed, which would
            // otherwise throw ArrayIndexOutOfBoundsException.
            if (val.tagValue <0 || val.tagValue > 8) {
                throw new Asn1Exception("Unsupported tag value " + val.tagValue);
            }
            Type type = Type.values()[val.tagValue];
            if (type == Type.DIRECTORY_NAME) {
                // Removes the explicit [4] wrapper, mirroring getEncoded.
                return new GeneralName(type, GeneralNameValue.decode(type,
                        val.tag(val.tagValue).explicit()));
            } else {
                return new GeneralName(type, GeneralNameValue.decode(type,
                        val.tag(val.tagValue)));
            }
        } catch (Asn1Exception e) {
            throw new IllegalArgumentException("Invalid GeneralName encoding", e);
        }
    }

    /**
     * @param obj an object to compare with this {@code GeneralName} instance
     * @return {@code true} if {@code obj} is a {@code GeneralName} with the
     *      the same type and equivalent String representations of the name,
     *      otherwise, {@code false}.
     */
    public boolean equals(Object obj) {
        if (!(obj instanceof GeneralName)) {
            return false;
        }
        // Equality uses type and string form, so two encodings that render the same string compare
        // equal.
        return type == ((GeneralName)obj).type
                && name.toString().equals(((GeneralName)obj).name.toString());
    }

    /**
     * @return a hashcode for this instance
     */
    public int hashCode() {
        // Built from the same type and string form as equals, so equal names have equal hash
        // codes.
        return type.hashCode() + name.toString().hashCode();
    }
}
