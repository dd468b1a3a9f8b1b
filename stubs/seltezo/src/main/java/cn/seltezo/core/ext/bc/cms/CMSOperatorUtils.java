/*
 * Stand-in for the maker's cn.seltezo.core.ext.bc.cms.CMSOperatorUtils: makes PKCS#7 EnvelopedData,
 * one key-transport recipient per certificate (RSA PKCS#1 v1.5 or SM2), the content in CBC mode under
 * a random key and IV.
 */
package cn.seltezo.core.ext.bc.cms;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAKey;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import cn.seltezo.core.ext.bc.asn1.cms.CMSObjectIdentifiers;
import cn.seltezo.security.sm.TopSMProvider;
import cn.tca.TopBasicCrypto.asn1.ASN1EncodableVector;
import cn.tca.TopBasicCrypto.asn1.ASN1ObjectIdentifier;
import cn.tca.TopBasicCrypto.asn1.DERNull;
import cn.tca.TopBasicCrypto.asn1.DEROctetString;
import cn.tca.TopBasicCrypto.asn1.DERSet;
import cn.tca.TopBasicCrypto.asn1.cms.ContentInfo;
import cn.tca.TopBasicCrypto.asn1.cms.EncryptedContentInfo;
import cn.tca.TopBasicCrypto.asn1.cms.EnvelopedData;
import cn.tca.TopBasicCrypto.asn1.cms.KeyTransRecipientInfo;
import cn.tca.TopBasicCrypto.asn1.cms.RecipientIdentifier;
import cn.tca.TopBasicCrypto.asn1.cms.RecipientInfo;
import cn.tca.TopBasicCrypto.asn1.pkcs.PKCSObjectIdentifiers;
import cn.tca.TopBasicCrypto.asn1.x509.AlgorithmIdentifier;
import cn.tca.TopBasicCrypto.cert.X509CertificateHolder;
import cn.tca.TopBasicCrypto.cms.CMSException;

public final class CMSOperatorUtils {
    /** SM2 public key encryption (GM/T 0006). */
    private static final ASN1ObjectIdentifier SM2_ENCRYPTION = new ASN1ObjectIdentifier("1.2.156.10197.1.301.3");

    private CMSOperatorUtils() {
    }

    /** An envelope for one certificate; see generateEnvelopedDatas. */
    public static CMSEnvelopedData generateEnvelopedData(byte[] plain, X509Certificate cert,
            ASN1ObjectIdentifier contentAlg, boolean gmContentType)
            throws CertificateEncodingException, CMSException, IOException {
        return generateEnvelopedDatas(plain, new Certificate[] {cert}, contentAlg, gmContentType);
    }

    /**
     * An envelope that each certificate's private key opens.
     *
     * @param contentAlg    CMSAlgorithm.DES_EDE3_CBC, AES128_CBC or SM4
     * @param gmContentType whether the ContentInfo names GM/T 0010's envelopedData instead of PKCS#7's
     */
    public static CMSEnvelopedData generateEnvelopedDatas(byte[] plain, Certificate[] certs,
            ASN1ObjectIdentifier contentAlg, boolean gmContentType)
            throws CertificateEncodingException, CMSException, IOException {
        boolean des = CMSAlgorithm.DES_EDE3_CBC.equals(contentAlg);
        byte[] key = new byte[des ? 24 : 16];
        byte[] iv = new byte[des ? 8 : 16];
        SecureRandom random = new SecureRandom();
        random.nextBytes(key);
        random.nextBytes(iv);
        byte[] encrypted = crypt(Cipher.ENCRYPT_MODE, contentAlg, key, iv, plain);

        ASN1EncodableVector recipients = new ASN1EncodableVector();
        for (Certificate cert : certs) {
            PublicKey publicKey = cert.getPublicKey();
            boolean rsa = publicKey instanceof RSAKey;
            byte[] encryptedKey;
            try {
                Cipher cipher = rsa ? Cipher.getInstance("RSA/ECB/PKCS1Padding")
                        : Cipher.getInstance("SM2", TopSMProvider.INSTANCE);
                cipher.init(Cipher.ENCRYPT_MODE, publicKey);
                encryptedKey = cipher.doFinal(key);
            } catch (GeneralSecurityException e) {
                throw new CMSException("cannot encrypt the content key: " + e.getMessage(), e);
            }
            AlgorithmIdentifier keyAlg = rsa ? new AlgorithmIdentifier(PKCSObjectIdentifiers.rsaEncryption, DERNull.INSTANCE)
                    : new AlgorithmIdentifier(SM2_ENCRYPTION);
            X509CertificateHolder holder = new X509CertificateHolder(cert.getEncoded());
            recipients.add(new RecipientInfo(new KeyTransRecipientInfo(
                    new RecipientIdentifier(holder.getIssuerAndSerialNumber()), keyAlg, new DEROctetString(encryptedKey))));
        }
        EncryptedContentInfo content = new EncryptedContentInfo(PKCSObjectIdentifiers.data,
                new AlgorithmIdentifier(contentAlg, new DEROctetString(iv)), new DEROctetString(encrypted));
        ContentInfo contentInfo = new ContentInfo(
                gmContentType ? CMSObjectIdentifiers.gm_envelopedData : CMSObjectIdentifiers.envelopedData,
                new EnvelopedData(null, new DERSet(recipients), content, null));
        return new CMSEnvelopedData(contentInfo.getEncoded());
    }

    /** The content cipher (DESede, AES or SM4 in CBC with PKCS#5 padding) run over data. */
    static byte[] crypt(int mode, ASN1ObjectIdentifier alg, byte[] key, byte[] iv, byte[] data) throws CMSException {
        String name;
        if (CMSAlgorithm.DES_EDE3_CBC.equals(alg)) {
            name = "DESede";
        } else if (CMSAlgorithm.AES128_CBC.equals(alg)) {
            name = "AES";
        } else if (CMSAlgorithm.SM4.equals(alg)) {
            name = "SM4";
        } else {
            throw new CMSException("unsupported content cipher " + alg);
        }
        try {
            Cipher cipher = Cipher.getInstance(name + "/CBC/PKCS5Padding", TopSMProvider.INSTANCE);
            cipher.init(mode, new SecretKeySpec(key, name), new IvParameterSpec(iv));
            return cipher.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new CMSException("content cipher failed: " + e.getMessage(), e);
        }
    }
}
