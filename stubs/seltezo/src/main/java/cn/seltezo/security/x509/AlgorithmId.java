/*
 * Stand-in for the maker's cn.seltezo.security.x509.AlgorithmId: the algorithm identifiers that the
 * library names, each printing its dotted OID.
 */
package cn.seltezo.security.x509;

import java.security.NoSuchAlgorithmException;

import cn.tca.TopBasicCrypto.asn1.ASN1ObjectIdentifier;

public final class AlgorithmId {
    public static final ASN1ObjectIdentifier SM3_oid = new ASN1ObjectIdentifier("1.2.156.10197.1.401");
    public static final ASN1ObjectIdentifier SHA_oid = new ASN1ObjectIdentifier("1.3.14.3.2.26");
    public static final ASN1ObjectIdentifier SHA256_oid = new ASN1ObjectIdentifier("2.16.840.1.101.3.4.2.1");
    public static final ASN1ObjectIdentifier SM3withSM2_oid = new ASN1ObjectIdentifier("1.2.156.10197.1.501");
    public static final ASN1ObjectIdentifier SM2_oid = new ASN1ObjectIdentifier("1.2.156.10197.1.301");
    public static final ASN1ObjectIdentifier sha1WithRSAEncryption_oid = new ASN1ObjectIdentifier("1.2.840.113549.1.1.5");

    private final String name;
    private final ASN1ObjectIdentifier oid;

    private AlgorithmId(String name, ASN1ObjectIdentifier oid) {
        this.name = name;
        this.oid = oid;
    }

    /** The digest named SHA1, SHA256 or SM3 (any case, "-" allowed), or NoSuchAlgorithmException. */
    public static AlgorithmId get(String name) throws NoSuchAlgorithmException {
        String key = name.replace("-", "").toUpperCase();
        if (key.equals("SHA1")) {
            return new AlgorithmId("SHA1", SHA_oid);
        } else if (key.equals("SHA256")) {
            return new AlgorithmId("SHA256", SHA256_oid);
        } else if (key.equals("SM3")) {
            return new AlgorithmId("SM3", SM3_oid);
        }
        throw new NoSuchAlgorithmException("unknown algorithm: " + name);
    }

    public ASN1ObjectIdentifier getOID() {
        return oid;
    }

    /** A name that MessageDigest.getInstance takes. */
    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}
