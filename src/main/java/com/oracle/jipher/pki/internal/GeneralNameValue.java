package com.oracle.jipher.pki.internal;

import com.oracle.jipher.pki.x509.GeneralName;
import com.oracle.jipher.tools.asn1.Asn1;
import com.oracle.jipher.tools.asn1.Asn1BerValue;
import com.oracle.jipher.tools.asn1.UniversalTag;

import java.util.Arrays;
import java.util.List;

import javax.security.auth.x500.X500Principal;

/**
 * A value of a GeneralName type.
 *  
 */
public abstract class GeneralNameValue {
    
    /**
     * Factory method for the construction of GeneralNameValue objects
     * @param type the type of the GeneralName
     * @param value the value of the GeneralName
     * @return a GeneralNameValue object
     */
    public static GeneralNameValue create(GeneralName.Type type, String value) {
        // Null inputs are rejected before dispatch. OTHER_NAME, X400_ADDRESS and EDI_PARTY_NAME
        // reach the default branch because they can only be decoded, not created from a string.
        if (type == null || value == null) {
            throw new IllegalArgumentException("Inputs cannot be null");
        }
        switch(type) {
            case RFC822_NAME:
                return new Rfc822(value);
            case DNS_NAME:
                return new DnsName(value);
            case DIRECTORY_NAME:
                // The string goes through X500Principal, so an invalid distinguished name fails
                // here with that class's exception.
                return new DirName(new X500Principal(value));
            case REGISTERED_ID:
                return new RegisteredId(value);
            case IP_ADDRESS:
                return new IpAddress(value);
            case URI:
                return new Uri(value);
            default:
                throw new UnsupportedOperationException("Creation of " + type + " not supported");
        }
    }
    
    /**
     * Unlike create, this accepts all nine GeneralName kinds. The value is expected to be the
     * already-untagged inner form of each kind.
     */
    public static GeneralNameValue decode(GeneralName.Type type, Asn1BerValue value) {
        switch (type) {
            case RFC822_NAME:
                return new Rfc822(value);
            case DNS_NAME:
                return new DnsName(value);
            case DIRECTORY_NAME:
                return new DirName(value);
            case REGISTERED_ID:
                return new RegisteredId(value);
            case IP_ADDRESS:
                return new IpAddress(value);
            case URI:
                return new Uri(value);
            case OTHER_NAME:
                return new OtherName(value);
            case X400_ADDRESS:
                return new OrAddress(value);
            case EDI_PARTY_NAME:
                return new EdiPartyName(value);
            default:
                throw new IllegalArgumentException("Invalid type");        
        }        
    }

    /**
     * Get the string representation of the GeneralName value.
     * 
     * @return the string representation of the GeneralName value
     */
    @Override
    public String toString() {
        return str;
    }
    
    /**
     * Set by every subclass constructor. It is what toString returns.
     */
    String str;
    
    /**
     * Convert this GeneralName value to its ASN.1 representation.
     * 
     * @return the ASN.1 representation of this GeneralName value.
     */
    public abstract Asn1BerValue toAsn1BerValue();
    
    /**
     * Get the DER encoding of the ASN.1 representation of this 
     * GeneralName value.
     * 
     * @return the DER encoding
     */
    public byte[] getEncoded() {
        return toAsn1BerValue().encodeDerOctets();
    }
    
    /**
     * Encapsulates the directory name (ASN.1 Name) value of a GeneralName 
     * (that is of type DIRECTORY NAME).
     * 
     */
    public static class DirName extends GeneralNameValue {
        X500Principal dir;
        
        public DirName(X500Principal value) {
            dir = value;
            str = dir.getName();
        }
        
        DirName(Asn1BerValue value) {
            // Re-encodes the decoded value to DER so X500Principal can parse the Name from bytes.
            this(new X500Principal(value.encodeDerOctets()));
        }
        
        @Override
        public Asn1BerValue toAsn1BerValue() {
            // Re-decodes the principal's DER each time, so the result mirrors the stored Name
            // exactly.
            return Asn1.decodeOne(dir.getEncoded());
        }
    }
    
    /**
     * Encapsulates the URI value of a GeneralName (that is of type URI).
     *
     */
    public static class Uri extends GeneralNameValue {
        Uri(String str) {
            this.str = str;
        }
        
        Uri(Asn1BerValue value) {
            this(value.getRcs(UniversalTag.IA5String));
        }

        @Override
        public Asn1BerValue toAsn1BerValue() {
            return Asn1.newRcs(this.str, UniversalTag.IA5String);
        }
    }
    
    /**
     * Encapsulates the rfc822Name value of a GeneralName (that is of type 
     * RFC822 NAME).
     */    
    public static class Rfc822 extends GeneralNameValue {
        Rfc822(String value) {
            this.str = value;
        }
        
        Rfc822(Asn1BerValue value) {
            this(value.getRcs(UniversalTag.IA5String));
        }

        @Override
        public Asn1BerValue toAsn1BerValue() {
            return Asn1.newRcs(str, UniversalTag.IA5String);
        }
    }
    
    /**
     * Encapsulates the dNSName value of a GeneralName (that is of type 
     * DNS NAME).
     * 
     */
    public static class DnsName extends GeneralNameValue {
        DnsName(String value) {
            this.str = value;
        }
        
        DnsName(Asn1BerValue value) {
            this(value.getRcs(UniversalTag.IA5String));
        }

        @Override
        public Asn1BerValue toAsn1BerValue() {
            return Asn1.newRcs(str, UniversalTag.IA5String);
        }
    }
    
    /**
     * Encapsulates the iPAddress value of a GeneralName (that is of type 
     * IP ADDRESS).
     * 
     * Essentially, the ASN.1 representation is just an Octet String, but
     * this class provides utility methods for creating user friendly string
     * representations of an IP address.
     * 
     */
    public static class IpAddress extends GeneralNameValue {
        byte[] bytes;
        
        private IpAddress(byte[] bytes) {
            this.bytes = bytes;
            this.str = toIpStr(this.bytes);
        }
        
        IpAddress(String value) {
            this(ipAddressToBytes(value));
        }
        
        IpAddress(Asn1BerValue value) {
            this(value.getOctetString());
        }
        
        private static String toIpStr(byte[] bytes) {
            if (bytes.length == 4 || bytes.length == 8) {
                String ip = toIpV4(bytes);
                if (bytes.length == 8) {
                    ip += "/" + toIpV4(Arrays.copyOfRange(bytes, 4, 8));
                }
                return ip;
            } else if (bytes.length == 16 || bytes.length == 32) {
                String ip = toIpV6(bytes);
                if (bytes.length == 32) {
                    ip += "/" + toIpV6(Arrays.copyOfRange(bytes, 16, 32));
                }
                return ip;
            } else
                throw new IllegalArgumentException("Invalid IP Address");
        }
        
        private static String toIpV4(byte[] bytes) {
            // The & 0xff turns Java's signed byte into 0..255, so byte -1 prints as "255" and not
            // as "-1".
            return (bytes[0] & 0xff) + "." + (bytes[1] & 0xff) +
                   "." + (bytes[2] & 0xff) + "." + (bytes[3] & 0xff);
        }
        
        /**
         * Formats eight 16-bit groups in lowercase hex, with no leading zeros and no "::"
         * compression, e.g. bytes 20 01 0d b8 00 00 ... 00 01 give "2001:db8:0:0:0:0:0:1". Only
         * the first 16 bytes are read, so the caller passes the second half of a 32-byte value as
         * its own array.
         */
        private static String toIpV6(byte[] bytes) {
            StringBuilder str = new StringBuilder(39);
            for (int i = 0; i < 8; i++) {
                str.append(Integer.toHexString( ((bytes[i<<1]<<8)&0xFF00) | 
                                                 (bytes[(i<<1)+1]&0xFF) ));
                if (i < 7)
                    str.append(":");                        
            }
            return str.toString();
        }

        @Override
        public Asn1BerValue toAsn1BerValue() {
            return Asn1.newOctetString(bytes);
        }
        
        private static byte[] ipV4ToBytes(String value) {
            String octets[] = value.split("\\.");
            if (octets.length != 4)
                throw new IllegalArgumentException("Invalid IP v4 Address");
            byte[] ret = new byte[4];
            for (int i = 0; i < 4; i++) {
                try {
                    int octet = Integer.parseInt(octets[i]);
                    if (octet >= 0 && octet <= 255)
                        ret[i] = (byte)octet;
                    else
                        throw new IllegalArgumentException("Invalid IP Address");
                } catch (NumberFormatException ex) {
                    throw new IllegalArgumentException("Invalid IP Address");
                }
            }
            return ret;
        }
        
        private static byte[] ipV6ToBytes(String value) {
            // Only hex digits and colons pass this check, so "::" shorthand, embedded IPv4 and a
            // "/mask" suffix never parse. Because split drops trailing empty strings, "::" also
            // fails the count of 8.
            if (!value.matches("[a-fA-F0-9:]+")) 
                throw new IllegalArgumentException("Invalid IPV6 address");
            String[] parts = value.split(":");
            if (parts.length != 8)
                throw new IllegalArgumentException("Invalid IPV6 address");
            byte[] ret = new byte[16];
            for (int i = 0; i < parts.length; ++i) {
                String str = "";
                // Each group is left-padded to four hex digits, e.g. "db8" becomes "0db8", giving
                // the bytes 0x0d and 0xb8. An empty group such as "1::2" is padded to "0000".
                if (parts[i].length() > 4) throw new IllegalArgumentException("Invalid IPV6 Address");
                for (int j = 0; j < 4 - parts[i].length(); ++j) {
                    str += "0";
                }
                str += parts[i];
                ret[2*i] = (byte) Integer.parseInt(str.substring(0,2), 16);
                ret[2*i+1] = (byte) Integer.parseInt(str.substring(2,4), 16);
            }
            return ret;
        }
        
        private static byte[] ipAddressToBytes(String value) {
            // Any dot sends the value down the IPv4 path, so a "/mask" form or a mixed IPv6 form
            // is not accepted by create.
            if (value.contains(".")) { // IPV4
                return ipV4ToBytes(value);
            } else { // IPV6
                return ipV6ToBytes(value);
            }
        }
    }
    
    /**
     * Encapsulates the rid value of a GeneralName (that is of type 
     * REGISTERED ID).
     * 
     */
    public static class RegisteredId extends GeneralNameValue {
        RegisteredId(String value) {
            this.str = value;
        }
        
        RegisteredId(Asn1BerValue value) {
            this(value.getOid());
        }

        @Override
        public Asn1BerValue toAsn1BerValue() {
            return Asn1.newOid(str);
        }
    }
    
    /**
     * Encapsulates the ediPartyName value of a GeneralName (that is of type 
     * EDI PARTYNAME).
     * 
     */
    public static class EdiPartyName extends GeneralNameValue {
        
        private Asn1BerValue value;
        
        /**
         * The value must be context tag [5] and hold one or two elements. With one element it is
         * taken as the party name [1]; with two, the first is the assigner [0]. Each part is
         * printed from its explicit inner value.
         */
        EdiPartyName(Asn1BerValue value) {
            List<Asn1BerValue> assignerParty = value
                    .tag(5)
                    .count(1,2)
                    .sequence();
            StringBuilder sb = new StringBuilder();            
            // assigner is optional
            if (assignerParty.size() == 1) {
                // no assigner. the party name will be [1] EXPLICIT.
                sb.append("party=")
                  .append(assignerParty.get(0).tag(1).explicit().toString());
            } else {
                // assigner present. Assigner is [0] EXPLICIT, party name is [1] EXPLICIT
                sb.append("assigner=")
                  .append(assignerParty.get(0).tag(0).explicit().toString());
                sb.append(",party=")
                  .append(assignerParty.get(1).tag(1).explicit().toString());
            }

            // form the recreated inner value
            this.value = Asn1.newSequence(assignerParty);
            this.str = sb.toString();
        }

        @Override
        public Asn1BerValue toAsn1BerValue() {
            return value;
        }
    }
    
    /**
     * Encapsulates the otherName value of a GeneralName (that is of type 
     * OTHER NAME).
     * 
     */
    public static class OtherName extends GeneralNameValue {
        Asn1BerValue value;
        /**
         * OtherName must be a two-element sequence: a type OID, then a value wrapped in explicit
         * [0]. The string is "oid: value", and a constructed value is shown as "#" followed by its
         * DER in hex.
         */
        OtherName(Asn1BerValue value) {
            List<Asn1BerValue> typeVal = value
                .count(2)
                .sequence();
            this.str = typeVal
                .get(0)
                .tag(UniversalTag.OBJECT_IDENTIFIER)
                .getOid();
            this.str += ": " +
                stringRepn(typeVal
                    .get(1)
                    .tag(0) // val is [0] explicit
                    .explicit());
            this.value = Asn1.newSequence(typeVal);
        }

        @Override
        public Asn1BerValue toAsn1BerValue() {
            return value;
        }
    }
    
    /**
     * Encapsulates the x400Address value of GeneralName (that is of type 
     * X400 ADDRESS), also referred to as OrAddress.
     * 
     */
    public static class OrAddress extends GeneralNameValue {
        Asn1BerValue value;
        OrAddress(Asn1BerValue value) {
            // Re-wrapped as a plain SEQUENCE built from the elements, whatever tag the input
            // carried.
            this.value = Asn1.newSequence(value.sequence());
            this.str = stringRepn(this.value);
        }

        @Override
        public Asn1BerValue toAsn1BerValue() {
            return value;
        }
    }
    
    /**
     * Constructed values have no simple text form, so they are rendered as "#" plus the hex of
     * their DER encoding.
     */
    static String stringRepn(Asn1BerValue value) {
        if (value.constructed) {
            return "#" + Util.toHex(value.encodeDerOctets());
        } else {
            return value.toString();
        }
    }    
}
