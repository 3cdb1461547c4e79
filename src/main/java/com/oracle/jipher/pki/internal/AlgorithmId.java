/*
 * Converts between DER AlgorithmIdentifier structures and an algorithm name plus an optional
 * AlgorithmParameterSpec, using two static tables filled once when the class loads. Decoding looks
 * up the OID read from the BER value in the decoder table. The PBES2 and PBKDF2 decoders call
 * decode again on their nested identifiers. An OID with no entry falls back to the OID text with
 * no parameters. Encoding upper-cases the name and looks it up in the encoder table, so only names
 * with an entry there can be written out. A decoded PBES2 name such as PBEWithHMACSHA256AndAES_256
 * upper-cases to an encoder key, so that form can be encoded again.
 */
package com.oracle.jipher.pki.internal;

import com.oracle.jipher.tools.asn1.Asn1;
import com.oracle.jipher.tools.asn1.Asn1BerValue;
import com.oracle.jipher.tools.asn1.Asn1Exception;
import com.oracle.jipher.tools.asn1.UniversalTag;

import java.security.spec.AlgorithmParameterSpec;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEParameterSpec;

public class AlgorithmId {
    
    private String alg;
    /**
     * Differs from alg only for the digest and AES CBC decoders, for example SHA256 for SHA-256
     * and AES_256 for OID_AES256_CBC; the PBES2 decoder reads it to build its combined name.
     */
    private String shortAlg;
    /**
     * Null for public-key, digest, MAC and unregistered OIDs. IvParameterSpec for the AES CBC
     * OIDs. PBEParameterSpec for the password-based ones, and for PBES2 the cipher's
     * IvParameterSpec is nested inside it.
     */
    private AlgorithmParameterSpec paramSpec;
    
    /**
     * Expects a SEQUENCE of one or two elements: an OID, then optional parameters. Asn1Exception
     * is unchecked and is turned into an AlgIdException with a fixed message. An AlgIdException
     * thrown by a decoder passes through unchanged. Other runtime exceptions, such as
     * ArithmeticException from intValueExact, are not caught.
     */
    public static AlgorithmId decode(Asn1BerValue value) throws AlgIdException {
        try {
            Iterator<Asn1BerValue> algIdIter = value.tag(UniversalTag.SEQUENCE).count(1, 2).sequence().iterator();
            String oid = algIdIter.next().tag(UniversalTag.OBJECT_IDENTIFIER).getOid();
            // Absent parameters are passed on as null, and each Decoder decides whether that is
            // allowed.
            Asn1BerValue params = algIdIter.hasNext() ? algIdIter.next() : null;

            Decoder decoder = decoderMap.get(oid);
            // An unregistered OID is accepted only when its parameters are absent or tagged NULL.
            if (decoder == null) {
                if (params != null) {
                    params.tag(UniversalTag.NULL).getNull();
                }
                // The OID text from getOid becomes both alg and shortAlg.
                return new AlgorithmId(oid);
            } else {
                return decoder.handle(params);
            } 
        } catch (Asn1Exception e) {
            throw new AlgIdException("Error decoding AlgorithmId");
        }
    }
    
    /**
     * The result has no parameters. The PBE encoders reject a null spec, so such an instance
     * encodes only for parameterless names unless updateParams supplies a spec first.
     */
    public static AlgorithmId newInstance(String alg) {
        return new AlgorithmId(alg);
    }
    
    private AlgorithmId(String alg) {
        this(alg, alg, null);
    }
    
    AlgorithmId(String alg, AlgorithmParameterSpec params) {
        this(alg, alg, params);
    }
    
    private AlgorithmId(String alg, String shortAlg, AlgorithmParameterSpec params) {
        this.alg = alg;
        this.shortAlg = shortAlg;
        this.paramSpec = params;
    }


    /**
     * Replaces the spec in place. toAsn1Value reads paramSpec when it is called, so a spec set
     * here is the one that gets encoded.
     */
    void updateParams(AlgorithmParameterSpec spec){
        paramSpec = spec;
    }

    public String getAlg() {
        return alg;
    }
    
    String getShortAlg() {
        return shortAlg;
    }
    
    AlgorithmParameterSpec getParameterSpec() {
        return paramSpec;
    }
    
    public Asn1BerValue toAsn1Value() throws AlgIdException{
        // The lookup uses the upper-cased alg, so PBEWithHMACSHA1AndAES_128 and
        // pbewithhmacsha1andaes_128 both match. Names that only decoders produce, such as EC, RSA,
        // HMACSHA256 or PBEWithSHA1AndRC4_40, have no entry and throw.
        Encoder encoder = encoderMap.get(alg.toUpperCase());
        if (encoder != null) {
            return encoder.handle(alg, paramSpec);
        } else {
            throw new AlgIdException("Could not encode, unsupported algorithm " + alg);
        }
    }

    
    
    // encoding / decoding support
    
    private static Map<String, Decoder> decoderMap = new HashMap<>();
    /**
     * Both tables are filled by the static block below. They must stay declared above it, because
     * static initialisers run in text order and the block would otherwise meet null maps. Decoder
     * keys are OID strings from Oids; encoder keys are upper-case names.
     */
    private static Map<String, Encoder> encoderMap = new HashMap<>();
    
    static {
        // Public key algorithm OIDs
        decoderMap.put(Oids.OID_EC_KEY, ber -> new AlgorithmId("EC"));
        // Public-key decoders ignore their parameters entirely, so key parameters such as an EC
        // curve are neither checked nor kept.
        decoderMap.put(Oids.OID_DSA_KEY, ber -> new AlgorithmId("DSA"));
        decoderMap.put(Oids.OID_RSA_KEY, ber -> new AlgorithmId("RSA"));

        // Digest OIDs
        decoderMap.put(Oids.OID_SHA1, newNullParamsDecoder("SHA-1", "SHA1"));
        // Digest names keep the hyphen in alg and drop it in shortAlg, for example SHA-256 and
        // SHA256. Parameters must be absent or NULL.
        decoderMap.put(Oids.OID_SHA224, newNullParamsDecoder("SHA-224", "SHA224"));
        decoderMap.put(Oids.OID_SHA256, newNullParamsDecoder("SHA-256", "SHA256"));
        decoderMap.put(Oids.OID_SHA384, newNullParamsDecoder("SHA-384", "SHA384"));
        decoderMap.put(Oids.OID_SHA512, newNullParamsDecoder("SHA-512", "SHA512"));

        // MAC OIDs
        decoderMap.put(Oids.OID_HMACWITHSHA1, newNullParamsDecoder("HMACSHA1"));
        // These MAC names are what the PBKDF2 decoder accepts as a PRF, because it requires a
        // decoded name that begins with HMAC.
        decoderMap.put(Oids.OID_HMACWITHSHA224, newNullParamsDecoder("HMACSHA224"));
        decoderMap.put(Oids.OID_HMACWITHSHA256, newNullParamsDecoder("HMACSHA256"));
        decoderMap.put(Oids.OID_HMACWITHSHA384, newNullParamsDecoder("HMACSHA384"));
        decoderMap.put(Oids.OID_HMACWITHSHA512, newNullParamsDecoder("HMACSHA512"));

        // P12 PBE OIDs
        decoderMap.put(Oids.OID_PBEP12_SHA1DESEDECBC, newPbeP12Decoder("OID.1.2.840.113549.1.12.1.3"));
        // Each of these OIDs maps to one fixed name and requires a salt and an iteration count.
        // Only the first two names also have encoder entries.
        decoderMap.put(Oids.OID_PBEP12_SHAWITH40BITRC2CBC, newPbeP12Decoder("OID.1.2.840.113549.1.12.1.6"));
        decoderMap.put(Oids.OID_PBEP12_SHAWITH128BITRC2CBC, newPbeP12Decoder("PBEWithSHA1AndRC2_128"));
        decoderMap.put(Oids.OID_PBEP12_SHAWITH40BITRC4, newPbeP12Decoder("PBEWithSHA1AndRC4_40"));
        decoderMap.put(Oids.OID_PBEP12_SHAWITH128BITRC4, newPbeP12Decoder("PBEWithSHA1AndRC4_128"));

        // Symmetric cipher OIDs
        decoderMap.put(Oids.OID_AES, newNullParamsDecoder("AES"));
        // The AES CBC identifiers must carry an IV. Their short names AES_128 and AES_256 become
        // the tail of the PBES2 name.
        decoderMap.put(Oids.OID_AES128_CBC, newIvDecoder("AES128/CBC/PKCS5Padding", "AES_128"));
        decoderMap.put(Oids.OID_AES256_CBC, newIvDecoder("AES256/CBC/PKCS5Padding", "AES_256"));

        // PBES2, PBKDF2 OIDs
        decoderMap.put(Oids.OID_PBES2PBE, newPbes2Decoder());
        // The PBES2 decoder calls decode on its two nested identifiers. Those identifiers resolve
        // through the PBKDF2, MAC and AES entries registered here.
        decoderMap.put(Oids.OID_PBES2PBKDF2, newPbkdf2Decoder());
        
        // P12 PBE OIDs
        encoderMap.put("OID.1.2.840.113549.1.12.1.3", newAlgIdEncoder(Oids.OID_PBEP12_SHA1DESEDECBC, newPbeP12Encoder()));
        // Both keys are OID-style names that upper-case to themselves, so they match the alg a
        // decoder produced without change.
        encoderMap.put("OID.1.2.840.113549.1.12.1.6", newAlgIdEncoder(Oids.OID_PBEP12_SHAWITH40BITRC2CBC, newPbeP12Encoder()));

        // PBE algorithm names
        encoderMap.put("PBEWITHHMACSHA1ANDAES_128", newAlgIdEncoder(Oids.OID_PBES2PBE, newPbes2Encoder()));
        encoderMap.put("PBEWITHHMACSHA224ANDAES_128", newAlgIdEncoder(Oids.OID_PBES2PBE, newPbes2Encoder()));
        encoderMap.put("PBEWITHHMACSHA256ANDAES_128", newAlgIdEncoder(Oids.OID_PBES2PBE, newPbes2Encoder()));
        encoderMap.put("PBEWITHHMACSHA384ANDAES_128", newAlgIdEncoder(Oids.OID_PBES2PBE, newPbes2Encoder()));
        encoderMap.put("PBEWITHHMACSHA512ANDAES_128", newAlgIdEncoder(Oids.OID_PBES2PBE, newPbes2Encoder()));
        encoderMap.put("PBEWITHHMACSHA1ANDAES_256", newAlgIdEncoder(Oids.OID_PBES2PBE, newPbes2Encoder()));
        encoderMap.put("PBEWITHHMACSHA224ANDAES_256", newAlgIdEncoder(Oids.OID_PBES2PBE, newPbes2Encoder()));
        encoderMap.put("PBEWITHHMACSHA256ANDAES_256", newAlgIdEncoder(Oids.OID_PBES2PBE, newPbes2Encoder()));
        encoderMap.put("PBEWITHHMACSHA384ANDAES_256", newAlgIdEncoder(Oids.OID_PBES2PBE, newPbes2Encoder()));
        encoderMap.put("PBEWITHHMACSHA512ANDAES_256", newAlgIdEncoder(Oids.OID_PBES2PBE, newPbes2Encoder()));
        
        // RSA signature algorithm names
        encoderMap.put("SHA1WITHRSA", newAlgIdEncoder(Oids.OID_SHA1_WITH_RSA, (alg, spec) -> Asn1.newNull()));
        // RSA signature identifiers carry an explicit NULL parameter.
        encoderMap.put("SHA224WITHRSA", newAlgIdEncoder(Oids.OID_SHA224_WITH_RSA, (alg, spec) -> Asn1.newNull()));
        encoderMap.put("SHA256WITHRSA", newAlgIdEncoder(Oids.OID_SHA256_WITH_RSA, (alg, spec) -> Asn1.newNull()));
        encoderMap.put("SHA384WITHRSA", newAlgIdEncoder(Oids.OID_SHA384_WITH_RSA, (alg, spec) -> Asn1.newNull()));
        encoderMap.put("SHA512WITHRSA", newAlgIdEncoder(Oids.OID_SHA512_WITH_RSA, (alg, spec) -> Asn1.newNull()));

        // ECDSA signature algorithm names
        encoderMap.put("SHA1WITHECDSA", newAlgIdEncoder(Oids.OID_SHA1_WITH_ECDSA));
        // ECDSA signature identifiers use the one-argument builder, so the encoded SEQUENCE holds
        // only the OID.
        encoderMap.put("SHA224WITHECDSA", newAlgIdEncoder(Oids.OID_SHA224_WITH_ECDSA));
        encoderMap.put("SHA256WITHECDSA", newAlgIdEncoder(Oids.OID_SHA256_WITH_ECDSA));
        encoderMap.put("SHA384WITHECDSA", newAlgIdEncoder(Oids.OID_SHA384_WITH_ECDSA));
        encoderMap.put("SHA512WITHECDSA", newAlgIdEncoder(Oids.OID_SHA512_WITH_ECDSA));

        // DSA signature algorithm names
        encoderMap.put("SHA1WITHDSA", newAlgIdEncoder(Oids.OID_SHA1_WITH_DSA));
        // DSA signature identifiers are likewise written with no parameters element.
        encoderMap.put("SHA224WITHDSA", newAlgIdEncoder(Oids.OID_SHA224_WITH_DSA));
        encoderMap.put("SHA256WITHDSA", newAlgIdEncoder(Oids.OID_SHA256_WITH_DSA));

        // Digest algorithm names
        encoderMap.put("SHA-1", newAlgIdEncoder(Oids.OID_SHA1, (alg, spec) -> Asn1.newNull()));
        // Digest encoders emit NULL parameters. Their keys equal the decoded names such as
        // SHA-256, so a decoded digest identifier encodes again.
        encoderMap.put("SHA-224", newAlgIdEncoder(Oids.OID_SHA224, (alg, spec) -> Asn1.newNull()));
        encoderMap.put("SHA-256", newAlgIdEncoder(Oids.OID_SHA256, (alg, spec) -> Asn1.newNull()));
        encoderMap.put("SHA-384", newAlgIdEncoder(Oids.OID_SHA384, (alg, spec) -> Asn1.newNull()));
        encoderMap.put("SHA-512", newAlgIdEncoder(Oids.OID_SHA512, (alg, spec) -> Asn1.newNull()));
    }
    
    /**
     * Used where the parameters field must be left out rather than set to NULL.
     */
    private static Encoder newAlgIdEncoder(String algOid) {
        return (alg, spec) -> Asn1.newSequence(Asn1.newOid(algOid));
    }
    
    /**
     * The outer OID is fixed here. paramsEncoder receives the caller's alg and spec and builds
     * only the second element.
     */
    private static Encoder newAlgIdEncoder(String algOid, Encoder paramsEncoder) {
        return (alg, spec) -> Asn1.newSequence(Asn1.newOid(algOid), paramsEncoder.handle(alg, spec));
    }

    private static Decoder newIvDecoder(String alg, String shortAlg) {
        return ber -> {
            // A null ber means the AlgorithmIdentifier had no parameters. AES CBC requires an IV,
            // so this case is rejected before tag is called.
            if(ber==null){
                throw new AlgIdException("Expected IV algorithm parameters not present.");
            }
            // The whole octet string is taken as the IV; its length is not checked here.
            byte[] iv = ber.tag(UniversalTag.OCTET_STRING).getOctetString();
            return new AlgorithmId(alg, shortAlg, new IvParameterSpec(iv));
        };
    }

    /**
     * Accepts absent parameters or an explicit NULL, and stores no spec in either case.
     */
    private static Decoder newNullParamsDecoder(String alg, String shortAlg) {
        return ber -> {
            if (ber != null) {
                ber.tag(UniversalTag.NULL).getNull();
            }
            return new AlgorithmId(alg, shortAlg, null);
        };
    }
    
    private static Decoder newNullParamsDecoder(String alg){
        return newNullParamsDecoder(alg, alg);
    }
    
    private static Decoder newPbeP12Decoder(String alg) {
        return ber -> {
            if(ber==null){
                throw new AlgIdException("Expected PBE algorithm parameters not present.");
            }
            // Exactly two elements are required: the salt, then the iteration count. intValueExact
            // throws ArithmeticException for a count that does not fit in an int.
            List<Asn1BerValue> paramVals = ber.tag(UniversalTag.SEQUENCE).count(2).sequence();

            byte[] salt = paramVals.get(0).tag(UniversalTag.OCTET_STRING).getOctetString();
            int iterCount = paramVals.get(1).tag(UniversalTag.INTEGER).getInteger().intValueExact();

            // Uses the two-argument constructor, so shortAlg equals alg.
            return new AlgorithmId(alg, new PBEParameterSpec(salt, iterCount));
        };
    }
    
    private static Decoder newPbes2Decoder() {
        return ber -> {
            if(ber==null){
                throw new AlgIdException("Expected PBE algorithm parameters not present.");
            }
            // The PBES2 parameters are a pair: the key-derivation AlgorithmIdentifier, then the
            // encryption one.
            List<Asn1BerValue> pbes2Params = ber.tag(UniversalTag.SEQUENCE).count(2).sequence();
            AlgorithmId kdfAlgId = null;
            AlgorithmId encAlgId = null;
            try {
                // Each nested decode goes through decoderMap. The first element normally reaches
                // the PBKDF2 decoder and the second the AES CBC IV decoder.
                kdfAlgId = decode(pbes2Params.get(0));
                encAlgId = decode(pbes2Params.get(1));
            } catch (AlgIdException e){
                // the parameters may themselves be a nested PBES2 AlgorithmIdentifier (OID followed by the real parameters)
                Asn1BerValue p = pbes2Params.get(0);
                if(!(p.hasTag(UniversalTag.OBJECT_IDENTIFIER) && p.getOid().equals(Oids.OID_PBES2PBE))){
                    throw e;
                }
                // The inner pair replaces pbes2Params, so the KDF check below inspects the inner
                // identifier.
                pbes2Params = pbes2Params.get(1).tag(UniversalTag.SEQUENCE).count(2).sequence();
                kdfAlgId = decode(pbes2Params.get(0));
                encAlgId = decode(pbes2Params.get(1));
            }
            // Element 0 is the KDF SEQUENCE and its own element 0 is the OID. Only PBKDF2 passes,
            // which makes the PBEParameterSpec cast below hold; any other KDF is refused even if
            // it decoded.
            if(!pbes2Params.get(0).sequence().get(0).getOid().equals(Oids.OID_PBES2PBKDF2)){
                throw new AlgIdException("Unexpected KDF algorithmId");
            }
            // Example: PBKDF2 with HMACSHA256 gives the KDF name PBEWithHMACSHA256, and the
            // AES-256 CBC identifier gives the short name AES_256. The result is
            // PBEWithHMACSHA256AndAES_256. Its PBEParameterSpec carries the PBKDF2 salt and count
            // with the cipher's IvParameterSpec nested inside.
            PBEParameterSpec kdfSpec = (PBEParameterSpec)kdfAlgId.getParameterSpec();
            // return a rather artificial algorithm string, but enough to
            // identify the algorithms of the algorithmId.
            return new AlgorithmId(kdfAlgId.getAlg() + "And" + encAlgId.getShortAlg(), new PBEParameterSpec(kdfSpec.getSalt(), kdfSpec.getIterationCount(), encAlgId.getParameterSpec()));
        };
    }
    
    private static Decoder newPbkdf2Decoder() {
        return ber -> {
            if(ber==null){
                throw new AlgIdException("Expected PBE algorithm parameters not present.");
            }
            // PBKDF2 parameters hold two to four elements in this order: salt, iteration count, an
            // optional INTEGER key length and an optional PRF identifier.
            Iterator<Asn1BerValue> paramIter = ber.tag(UniversalTag.SEQUENCE).count(2, 4).sequence().iterator();
            byte[] salt = paramIter.next().tag(UniversalTag.OCTET_STRING).getOctetString();
            int iterCount = paramIter.next().tag(UniversalTag.INTEGER).getInteger().intValueExact();
            // Used as the PRF name when none is encoded.
            String hmacAlg = "HMACSHA1";
            Asn1BerValue next = paramIter.hasNext() ? paramIter.next() : null;
            Asn1BerValue prf = paramIter.hasNext() ? paramIter.next() : null;
            // With three elements, the INTEGER tag tells whether the third is the key length or
            // the PRF. With four, the third must be the INTEGER key length. Example: {salt, 2048,
            // SEQUENCE} takes the SEQUENCE as the PRF, while {salt, 2048, 32} leaves prf null and
            // keeps HMACSHA1.
            if(prf==null && (next==null || !next.hasTag(UniversalTag.INTEGER))){
                prf = next;
            } else {
                // The key length is only checked for its tag. Its value is discarded, so the
                // decoded identifier does not record it.
                next.tag(UniversalTag.INTEGER).getInteger();
            }
            if (prf != null) {
                // The PRF is decoded through decoderMap, so only a registered MAC OID gives an
                // HMAC name. An unregistered OID comes back as its OID text and fails the prefix
                // test.
                AlgorithmId hmacAlgId = AlgorithmId.decode(prf);
                if (!hmacAlgId.getAlg().startsWith("HMAC")) {
                    throw new AlgIdException("Unknown algorithm for prf.");
                }
                hmacAlg = hmacAlgId.getAlg();
            }
            // Example: a PRF of HMACSHA512 yields PBEWithHMACSHA512. The PBES2 decoder later
            // appends the cipher's short name to it.
            return new AlgorithmId("PBEWith" + hmacAlg, new PBEParameterSpec(salt, iterCount));
        };
    }
    
    private static Encoder newPbeP12Encoder() {
        return (alg, spec) -> {
            // A null spec fails this test just as any other spec type does.
            if (!(spec instanceof PBEParameterSpec)) {
                throw new AlgIdException("Invalid parameters for "+alg);
            }
            PBEParameterSpec pbeSpec = (PBEParameterSpec)spec;
            // Writes the pair that newPbeP12Decoder reads back: the salt, then the iteration
            // count.
            return Asn1.newSequence(Asn1.newOctetString(pbeSpec.getSalt()), Asn1.newInteger(pbeSpec.getIterationCount()));
        };
    }
    
    private static Encoder newPbes2Encoder() {
        return (alg, spec) -> {
            if (!(spec instanceof PBEParameterSpec)) {
                throw new AlgIdException("Invalid parameters for "+alg);
            }
            PBEParameterSpec pbeSpec = (PBEParameterSpec)spec;
            // The cipher IV must be nested inside the PBEParameterSpec, in the same place
            // newPbes2Decoder puts it.
            if(!(pbeSpec.getParameterSpec() instanceof IvParameterSpec)){
                throw new AlgIdException("Expected IvParameters for PBE alg " + alg);
            }
            // Mirrors the decoder's layout. First comes a KDF identifier whose PBKDF2 parameters
            // are salt, count, key length and a PRF identifier with NULL parameters. Then comes
            // the cipher identifier holding the IV. Unlike decoding, the key length and PRF are
            // always written. Example: PBEWITHHMACSHA384ANDAES_128 gives key length 16, the
            // HMACSHA384 OID and OID_AES128_CBC.
            return Asn1.newSequence(Asn1.newSequence(Asn1.newOid(Oids.OID_PBES2PBKDF2), 
                    Asn1.newSequence(Asn1.newOctetString(pbeSpec.getSalt()), 
                            Asn1.newInteger(pbeSpec.getIterationCount()), 
                            Asn1.newInteger(pbes2KeySize(alg)),
                            Asn1.newSequence(Asn1.newOid(pbes2HmacOid(alg)),
                                    Asn1.newNull()))),Asn1.newSequence(Asn1.newOid(pbes2SymAlgOid(alg)), Asn1.newOctetString(((IvParameterSpec)pbeSpec.getParameterSpec()).getIV())));
        };
    }
    
    
    /**
     * Key length in bytes: a name ending in "AES_128", in any case, gives 16, and every other name
     * gives 32.
     */
    private static int pbes2KeySize(String alg) {
        if(alg.toUpperCase().endsWith("AES_128"))
            return 16;
        else
            return 32;
    }
    
    /**
     * Uses the same suffix test as pbes2KeySize, so the written key length and cipher OID always
     * agree. Any name not ending in AES_128 gets the 256-bit OID.
     */
    private static String pbes2SymAlgOid(String alg) {
        if(alg.toUpperCase().endsWith("AES_128")){
            return Oids.OID_AES128_CBC;
        } else {
            return Oids.OID_AES256_CBC;
        }
    }
    
    /**
     * Tests the upper-cased name against each prefix in turn. A name matching none of the SHA224,
     * SHA256, SHA384 or SHA512 prefixes, including the SHA1 names, gets the SHA-1 HMAC OID.
     */
    private static String pbes2HmacOid(String alg) {
        if(alg.toUpperCase().startsWith("PBEWITHHMACSHA224")){
            return Oids.OID_HMACWITHSHA224;
        } else if(alg.toUpperCase().startsWith("PBEWITHHMACSHA256")) {
            return Oids.OID_HMACWITHSHA256;
        } else if(alg.toUpperCase().startsWith("PBEWITHHMACSHA384")) {
            return Oids.OID_HMACWITHSHA384;
        } else if(alg.toUpperCase().startsWith("PBEWITHHMACSHA512")) {
            return Oids.OID_HMACWITHSHA512;
        } else {
            return Oids.OID_HMACWITHSHA1;
        }
    }
    
    @FunctionalInterface
    interface Decoder {
        /**
         * Receives the parameters element, or null when the AlgorithmIdentifier holds only an OID.
         */
        AlgorithmId handle(Asn1BerValue ber) throws AlgIdException;
    }
    
    @FunctionalInterface
    interface Encoder {
        /**
         * Receives the caller's name and spec unchanged. Inside newAlgIdEncoder it builds only the
         * parameters element.
         */
        Asn1BerValue handle(String alg, AlgorithmParameterSpec spec) throws AlgIdException;
    }

}
