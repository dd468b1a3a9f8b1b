package cn.seltezo.api.cert;

import cn.tca.TopBasicCrypto.asn1.ASN1Object;
import cn.tca.TopBasicCrypto.asn1.ASN1OctetString;
import cn.tca.TopBasicCrypto.asn1.ASN1Sequence;
import cn.tca.TopBasicCrypto.asn1.DERInteger;
import cn.tca.TopBasicCrypto.asn1.DERNull;
import cn.tca.TopBasicCrypto.asn1.DERObjectIdentifier;
import cn.tca.TopBasicCrypto.asn1.DEROctetString;
import cn.tca.TopBasicCrypto.asn1.ocsp.CertID;
import cn.tca.TopBasicCrypto.asn1.x509.AlgorithmIdentifier;
import cn.tca.TopBasicCrypto.asn1.x509.SubjectPublicKeyInfo;
import cn.tca.TopBasicCrypto.jce.X509Principal;
import cn.tca.TopBasicCrypto.ocsp.CertificateID;
import cn.tca.TopBasicCrypto.ocsp.OCSPException;
import cn.seltezo.security.x509.AlgorithmId;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;

/**
 * A CertificateID that can also be built from an issuer name and a public key, without the issuer
 * certificate.
 */
class TCACertID extends CertificateID {

    /**
     * Create a CertificateID from an existing CertID.
     * <p>
     *
     * @param certID
     */
    public TCACertID(CertID certID) {
        super(certID);
    }

    /**
     * Create a new CertificateID for a new certificate.
     * <p>
     *
     * @param hashAlgorithm the hash algorithm to use.
     * @param issuerCert    issuing certificate for the certificate of interest.
     * @param serialNumber  the serial number for the certificate of interest.
     * @param providerName  the provider to generate the hash with.
     * @throws OCSPException if the CertificateID cannot be created.
     */
    public TCACertID(
            String hashAlgorithm,
            X509Certificate issuerCert,
            BigInteger serialNumber,
            String providerName)
            throws OCSPException {
        super(hashAlgorithm, issuerCert, serialNumber, providerName);
    }

    /**
     * Create a new CertificateID for a new certificate.
     * <p>
     *
     * @param hashAlgorithm the hash algorithm to use.
     * @param issuerCert    issuing certificate for the certificate of interest.
     * @param serialNumber  the serial number for the certificate of interest.
     * @throws OCSPException if the CertificateID cannot be created.
     */
    public TCACertID(
            String hashAlgorithm,
            X509Certificate issuerCert,
            BigInteger serialNumber)
            throws OCSPException {
        super(hashAlgorithm, issuerCert, serialNumber);
    }



    /**
     * 使用颁发者名称, DER编码的公钥创建CertID
     * @param algorithmId
     * @param issuerDn 颁发者证书DN名称,调用X509Principal.getEncoded()方法
     * @param publicKeyData 公钥数据的PublicKey.getEncoded()
     * @param serialNumber
     */
    public TCACertID(AlgorithmId algorithmId,
                     X509Principal issuerDn,
                     byte[] publicKeyData,
                     BigInteger serialNumber){
        // The principal is DER-encoded and then takes the same path as the byte-array constructor.
        super(createCertID(algorithmId, issuerDn.getEncoded(), publicKeyData,
                serialNumber,"BC"));
    }



    /**
     * 使用DER编码的颁发者名称, DER编码的公钥创建CertID
     * @param algorithmId
     * @param issuerDnDer 颁发者证书DN名称的DER数据
     * @param publicKeyData 公钥数据的PublicKey.getEncoded()
     * @param serialNumber
     */
    public TCACertID(AlgorithmId algorithmId,
                     byte[] issuerDnDer,
                     byte[] publicKeyData,
                     BigInteger serialNumber){
        // The hashes are always computed with the "BC" provider.
        super(createCertID(algorithmId, issuerDnDer, publicKeyData,
                serialNumber,"BC"));
    }

    private static CertID createCertID(AlgorithmId algorithmId,
                                       byte[] issuerDnDer,
                                       byte[] publicKeyData,
                                       BigInteger serialNumber,
                                       String provider){
        try{
            // The hash algorithm parameters are always encoded as NULL.
            AlgorithmIdentifier algorithmIdentifier = new AlgorithmIdentifier(
                    new DERObjectIdentifier(algorithmId.getOID().toString()),
                    DERNull.INSTANCE);

            // algorithmId.getName() must be a digest name that the provider recognises.
            MessageDigest messageDigest = MessageDigest.getInstance(algorithmId.getName(),provider);

            messageDigest.update(issuerDnDer);
            // digest() resets the MessageDigest, so the key hash below does not include the issuer
            // name.
            ASN1OctetString issuerHash = new DEROctetString(messageDigest.digest());
            // RFC 6960: the key hash covers the BIT STRING contents of the encoded key
            messageDigest.update(new SubjectPublicKeyInfo(
                    (ASN1Sequence) ASN1Object.fromByteArray(publicKeyData)).getPublicKeyData().getBytes());
            ASN1OctetString keyHash = new DEROctetString(messageDigest.digest());

            return new CertID(algorithmIdentifier,
                    issuerHash,
                    keyHash,
                    new DERInteger(serialNumber));
        }catch(Exception e){
            // Any failure, including an unknown algorithm or key data that is not a
            // SubjectPublicKeyInfo, returns null, and that null is handed to the superclass
            // constructor.
            return null;
        }
    }

}
