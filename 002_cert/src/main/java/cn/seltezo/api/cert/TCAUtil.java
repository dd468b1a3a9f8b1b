/*
 * Collects the package's static helpers: Base64 coding, reading certificates and CRLs from DER,
 * PEM or Base64 bytes, files and URLs, writing bytes to files, digests, and building PKCS7
 * SignedData. Text input passes through stripPem and decode. Each certificate or CRL parse ends in
 * convBin2Cert or convBin2CRL, which use the TopSM X.509 factory and turn failures into a
 * CertApiException with a TCAErrCode. Digests use TopSM for SM3 and Bouncy Castle for the rest,
 * registering it on first need. genSignerInfoGenerator prepares the signers that doGenSignedData
 * combines, with optional certificates and CRLs, into one DER-encoded SignedData.
 */
package cn.seltezo.api.cert;

import cn.tca.TopBasicCrypto.asn1.ASN1EncodableVector;
import cn.tca.TopBasicCrypto.asn1.DEROctetString;
import cn.tca.TopBasicCrypto.asn1.DERSet;
import cn.tca.TopBasicCrypto.asn1.cms.ContentInfo;
import cn.tca.TopBasicCrypto.asn1.cms.SignedData;
import cn.tca.TopBasicCrypto.asn1.pkcs.PKCSObjectIdentifiers;
import cn.tca.TopBasicCrypto.cert.X509CRLHolder;
import cn.tca.TopBasicCrypto.cert.X509CertificateHolder;
import cn.tca.TopBasicCrypto.cms.CMSException;
import cn.tca.TopBasicCrypto.operator.OperatorCreationException;
import cn.seltezo.core.ext.bc.cms.CMSSignedData;
import cn.seltezo.core.ext.bc.cms.SignerInfoGenerator;
import cn.seltezo.security.sm.TopSMProvider;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Security;
import java.security.Signature;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.List;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.binary.Hex;

/**
 * 内部工具: Base64编解码, 证书与CRL的转换, 读写数据, 摘要, 生成PKCS7签名包.
 * 证书与CRL均由TopSM的X.509工厂读取.
 */
class TCAUtil {

    /**
     * No instances; every member is static.
     */
    private TCAUtil() {
    }

    /** Base64解码, 忽略换行等Base64字母表以外的字符 */
    static byte[] decode(String b64Str) {
        // commons-codec skips characters outside the Base64 alphabet, so PEM bodies with line
        // breaks decode directly.
        return Base64.decodeBase64(b64Str);
    }

    /** Base64编码, 不换行 */
    static String encode(byte[] data) {
        // Gives one unbroken line; callers that need PEM wrap it themselves.
        return Base64.encodeBase64String(data);
    }

    /** DER编码的证书 */
    static X509Certificate convBin2Cert(byte[] certData) throws CertApiException {
        try {
            X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509", getSm2Provider())
                    .generateCertificate(new ByteArrayInputStream(certData));
            // A null from the factory is treated like a parse failure.
            if (cert == null) {
                throw new CertApiException(TCAErrCode.ERR_CONV_CERT);
            }
            return cert;
        } catch (GeneralSecurityException | RuntimeException e) {
            throw new CertApiException(TCAErrCode.ERR_CONV_CERT, e);
        }
    }

    /** PEM或Base64编码的证书 */
    static X509Certificate convB64Str2Cert(String b64Cert) throws CertApiException {
        // stripPem drops the armor labels and decode skips the remaining line breaks. An empty
        // string becomes zero bytes and then fails in convBin2Cert.
        return convBin2Cert(decode(stripPem(b64Cert)));
    }

    /** DER或PEM编码的证书文件 */
    static X509Certificate readFile2Cert(String path) throws CertApiException {
        byte[] data;
        try {
            data = Files.readAllBytes(Paths.get(path));
        } catch (IOException e) {
            throw new CertApiException(TCAErrCode.ERR_STREAM, e);
        }
        // DER starts with 0x30, the ASN.1 SEQUENCE tag. Any other first byte, or an empty file, is
        // read as PEM or Base64 text.
        if (data.length > 0 && data[0] == 0x30) {
            return convBin2Cert(data);
        }
        // Uses the platform default charset, which is enough for ASCII PEM text.
        return convB64Str2Cert(new String(data));
    }

    /** DER编码的CRL */
    static X509CRL convBin2CRL(byte[] crlData) throws CertApiException {
        try {
            X509CRL crl = (X509CRL) CertificateFactory.getInstance("X.509", getSm2Provider())
                    .generateCRL(new ByteArrayInputStream(crlData));
            // As with certificates, a null CRL and any parse or runtime failure all become
            // ERR_CRL.
            if (crl == null) {
                throw new CertApiException(TCAErrCode.ERR_CRL);
            }
            return crl;
        } catch (GeneralSecurityException | RuntimeException e) {
            throw new CertApiException(TCAErrCode.ERR_CRL, e);
        }
    }

    /** PEM或Base64编码的CRL */
    static X509CRL convB642CRL(String b64Crl) throws CertApiException {
        return convBin2CRL(decode(stripPem(b64Crl)));
    }

    /** HTTP GET 返回的内容 */
    static byte[] readURL2Byte(String url) throws CertApiException {
        // try-with-resources closes the connection's stream whether reading succeeds or not.
        try (InputStream is = new URL(url).openStream()) {
            return readIS2Byte(is);
        } catch (MalformedURLException e) {
            throw new CertApiException(TCAErrCode.ERR_BAD_URL, e);
        } catch (IOException e) {
            throw new CertApiException(TCAErrCode.ERR_STREAM, e);
        }
    }

    /** 读完输入流 */
    static byte[] readIS2Byte(InputStream is) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        // Reads 4 KB at a time until read returns -1. The caller keeps ownership of the stream,
        // which is not closed here.
        for (int n; (n = is.read(buf)) > 0; ) {
            bos.write(buf, 0, n);
        }
        return bos.toByteArray();
    }

    /** 写入文件, 成功时返回true */
    static boolean writeByte2File(byte[] data, String path) throws CertApiException {
        // FileOutputStream truncates an existing file, so its previous content is replaced. The
        // result is true, or an ERR_STREAM exception is thrown.
        try (FileOutputStream fos = new FileOutputStream(path)) {
            fos.write(data);
            return true;
        } catch (IOException e) {
            throw new CertApiException(TCAErrCode.ERR_STREAM, e);
        }
    }

    static Provider getSm2Provider() {
        // Passed as a Provider object, so JCA lookups use it without it being registered in
        // Security.
        return TopSMProvider.INSTANCE;
    }

    /** 已注册的Bouncy Castle提供者, 未注册时注册 */
    static synchronized Provider getBcProvider() {
        // synchronized makes the look-up-then-add step atomic among callers, so concurrent first
        // calls create only one provider.
        Provider bc = Security.getProvider("BC");
        if (bc == null) {
            bc = new org.bouncycastle.jce.provider.BouncyCastleProvider();
            Security.addProvider(bc);
        }
        return bc;
    }

    static byte[] SM3(byte[] data) throws CertApiException {
        return digest("SM3", data);
    }

    static byte[] SHA1(byte[] data) throws CertApiException {
        return digest("SHA-1", data);
    }

    static byte[] SHA256(byte[] data) throws CertApiException {
        return digest("SHA-256", data);
    }

    /** 公钥DER编码的SHA1摘要, 16进制; 密钥库以此为别名 */
    static String genPubKeyHash(PublicKey publicKey) throws CertApiException {
        // Gives 40 lowercase hex characters from the 20-byte SHA-1 of the encoded public key.
        return Hex.encodeHexString(SHA1(publicKey.getEncoded()));
    }

    /**
     * 签名者信息生成器
     *
     * @param cert            签名证书
     * @param priKey          签名私钥
     * @param hashAlg         摘要算法 SHA1, SHA256 或 SM3, 签名算法为 hashAlg + "with" + 证书公钥算法
     * @param includeAuthAttr 是否签名 content-type, signing-time, message-digest 三个认证属性
     * @param provider        签名使用的Provider
     */
    static SignerInfoGenerator genSignerInfoGenerator(X509Certificate cert, PrivateKey priKey, String hashAlg,
            boolean includeAuthAttr, Provider provider) throws OperatorCreationException, CertificateEncodingException {
        try {
            // The JCA name is hashAlg + "with" + the key algorithm; for example, SHA256 with an
            // RSA key gives SHA256withRSA. A pair the provider lacks fails here.
            Signature signature = Signature.getInstance(hashAlg + "with" + cert.getPublicKey().getAlgorithm(), provider);
            signature.initSign(priKey);
            return new SignerInfoGenerator(new X509CertificateHolder(cert.getEncoded()), hashAlg, signature,
                    includeAuthAttr);
        } catch (GeneralSecurityException | IOException e) {
            throw new OperatorCreationException(e.getMessage(), e);
        }
    }

    /**
     * 生成PKCS7签名包(SignedData)
     *
     * @param plain          原文
     * @param signers        签名者信息生成器
     * @param certs          包含的证书, 可为null
     * @param crls           包含的CRL, 可为null
     * @param includeContent 是否包含原文
     */
    static CMSSignedData doGenSignedData(byte[] plain, List<SignerInfoGenerator> signers,
            List<X509CertificateHolder> certs, List<X509CRLHolder> crls, boolean includeContent) throws CMSException {
        ASN1EncodableVector digestAlgs = new ASN1EncodableVector();
        ASN1EncodableVector signerInfos = new ASN1EncodableVector();
        // Each signer adds its digest algorithm and a SignerInfo over plain with content type
        // data, in list order.
        for (SignerInfoGenerator signer : signers) {
            digestAlgs.add(signer.getDigestAlgorithm());
            signerInfos.add(signer.generate(PKCSObjectIdentifiers.data, plain));
        }
        ASN1EncodableVector certVec = new ASN1EncodableVector();
        for (int i = 0; certs != null && i < certs.size(); i++) {
            certVec.add(certs.get(i).toASN1Structure());
        }
        ASN1EncodableVector crlVec = new ASN1EncodableVector();
        for (int i = 0; crls != null && i < crls.size(); i++) {
            crlVec.add(crls.get(i).toASN1Structure());
        }
        // A null certs or crls list leaves that optional field out, while an empty list writes an
        // empty SET. includeContent false gives detached signed data with no content octets.
        SignedData signedData = new SignedData(new DERSet(digestAlgs),
                new ContentInfo(PKCSObjectIdentifiers.data, includeContent ? new DEROctetString(plain) : null),
                certs == null ? null : new DERSet(certVec),
                crls == null ? null : new DERSet(crlVec),
                new DERSet(signerInfos));
        try {
            // Encodes to DER and parses back into a CMSSignedData; an encoding failure becomes
            // CMSException.
            return new CMSSignedData(new ContentInfo(PKCSObjectIdentifiers.signedData, signedData).getEncoded("DER"));
        } catch (IOException e) {
            throw new CMSException("cannot encode SignedData", e);
        }
    }

    private static byte[] digest(String alg, byte[] data) throws CertApiException {
        try {
            // SM3 goes to TopSM and every other name to Bouncy Castle. A name the chosen provider
            // lacks becomes ERR_UNKNOWN_ALG.
            return MessageDigest.getInstance(alg, alg.equals("SM3") ? getSm2Provider() : getBcProvider()).digest(data);
        } catch (NoSuchAlgorithmException e) {
            throw new CertApiException(TCAErrCode.ERR_UNKNOWN_ALG, e);
        }
    }

    /** 去掉PEM的 "-----BEGIN ...-----" 与 "-----END ...-----" 行 */
    private static String stripPem(String pem) {
        // Removes only the dash-delimited labels, such as "-----BEGIN X509 CRL-----" or "-----END
        // CERTIFICATE REQUEST-----". The line breaks stay for decode to skip.
        return pem.replaceAll("-----[A-Z0-9 ]*-----", "");
    }
}
