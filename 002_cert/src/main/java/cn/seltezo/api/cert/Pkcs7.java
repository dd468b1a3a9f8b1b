/*
 * Parses a PKCS#7/CMS ContentInfo from Base64 or binary input and exposes either signed-data or
 * enveloped-data operations on it. init reads the outer content type and builds exactly one of
 * cmsSignedData or cmsEnvelopedData, recording the kind in pkcs7Type. Every public method checks
 * pkcs7Type first. Signature verification goes contentMessage/doGetCerts → doVerify →
 * verifySignerInfo. Decryption matches recipients against the certificates in CertStore, checks
 * the license and takes the private key from KeyStoreMgr.
 */
package cn.seltezo.api.cert;

import cn.tca.TopBasicCrypto.asn1.ASN1ObjectIdentifier;
import cn.tca.TopBasicCrypto.asn1.ASN1Sequence;
import cn.tca.TopBasicCrypto.asn1.DEROctetString;
import cn.tca.TopBasicCrypto.asn1.cms.AttributeTable;
import cn.tca.TopBasicCrypto.asn1.cms.CMSAttributes;
import cn.tca.TopBasicCrypto.asn1.pkcs.PKCSObjectIdentifiers;
import cn.tca.TopBasicCrypto.cert.X509CertificateHolder;
import cn.tca.TopBasicCrypto.cms.CMSException;
import cn.tca.TopBasicCrypto.cms.SignerId;
import cn.seltezo.core.ext.bc.asn1.cms.CMSObjectIdentifiers;
import cn.seltezo.core.ext.bc.cms.CMSEnvelopedData;
import cn.seltezo.core.ext.bc.cms.CMSSignedData;
import cn.seltezo.core.ext.bc.cms.RecipientInformation;
import cn.seltezo.core.ext.bc.cms.SignerInformation;
import cn.seltezo.core.ext.bc.cms.jcajce.JceKeyTransEnvelopedRecipient;
import cn.seltezo.security.x509.AlgorithmId;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;

import org.apache.commons.codec.binary.Hex;

public class Pkcs7 {
    /**
     * Set only by init and read by every public method; it is signedData for signed content and
     * encryptedData for enveloped content, so decryptMessage's check relies on init storing
     * encryptedData.
     */
    private ASN1ObjectIdentifier pkcs7Type;

    /**
     * Only one of this field and cmsSignedData is non-null, chosen by the content type in init;
     * the other stays null for the object's lifetime.
     */
    private CMSEnvelopedData cmsEnvelopedData;

    private CMSSignedData cmsSignedData;

    private static final String BEGIN_MARKER = "-----BEGIN PKCS7-----";

    private static final String END_MARKER = "-----END PKCS7-----";

    /**
     * Both manager singletons are fetched when the class loads, so they must be initialised (for
     * example through TCA.config) before decryptMessage uses them.
     */
    private static LicenseMgr licMgr = LicenseMgr.getInstance();

    private static KeyStoreMgr keyMgr = KeyStoreMgr.getInstance();

    /**
     * Base64编码的字符串
     *
     * @param b64Pkcs7
     */
    public Pkcs7(String b64Pkcs7) throws CertApiException {
        // Stripping is done only when the begin marker is present, and the end marker is removed
        // in the same pass; the text between them is then decoded as Base64.
        if (b64Pkcs7.contains(BEGIN_MARKER)) {
            b64Pkcs7 = b64Pkcs7.replaceAll(BEGIN_MARKER, "").replaceAll(END_MARKER, "");
        }
        init(TCAUtil.decode(b64Pkcs7));
    }

    /**
     * 二进制编码的byte数组
     *
     * @param binPkcs7
     */
    public Pkcs7(byte[] binPkcs7) throws CertApiException {
        init(binPkcs7);
    }

    /**
     * The input must be a DER ContentInfo whose first element is the content type OID; both the
     * standard and the gm_ variant of each type are accepted.
     */
    private void init(byte[] data) throws CertApiException {
        ASN1Sequence seq = ASN1Sequence.getInstance(data);
        ASN1ObjectIdentifier contentType = (ASN1ObjectIdentifier) seq.getObjectAt(0);
        // Signed data is parsed eagerly, so malformed signed content fails here with
        // ERR_CMS_BADSIGN rather than later in verify.
        if (contentType.equals(CMSObjectIdentifiers.signedData) || contentType.equals(CMSObjectIdentifiers.gm_signedData)) {
            pkcs7Type = PKCSObjectIdentifiers.signedData;

            try {
                cmsSignedData = new CMSSignedData(data);
            } catch (CMSException e) {
                throw new CertApiException(TCAErrCode.ERR_CMS_BADSIGN, e);
            }
        } else if (contentType.equals(CMSObjectIdentifiers.envelopedData) || contentType.equals(CMSObjectIdentifiers.gm_envelopedData)) {
            // Enveloped data is recorded under the encryptedData identifier; decryptMessage checks
            // for that same value.
            pkcs7Type = PKCSObjectIdentifiers.encryptedData;
            try {
                cmsEnvelopedData = new CMSEnvelopedData(data);
            } catch (CMSException e) {
                throw new CertApiException(TCAErrCode.ERR_GENERATE_ENVELOPDATA, e);
            }
        } else if (contentType.equals(CMSObjectIdentifiers.signedAndEnvelopedData) || contentType.equals(CMSObjectIdentifiers.gm_signedAndEnvelopedData)) {
            // 暂不支持此PKCS7类型
            throw new CertApiException(TCAErrCode.ERR_CONTENTTYPE);
        } else if (contentType.equals(CMSObjectIdentifiers.digestedData) || contentType.equals(CMSObjectIdentifiers.gm_digestedData)) {
            // 暂不支持此PKCS7类型
            throw new CertApiException(TCAErrCode.ERR_CONTENTTYPE);
        } else if (contentType.equals(CMSObjectIdentifiers.encryptedData) || contentType.equals(CMSObjectIdentifiers.gm_encryptedData)) {
            // 暂不支持此PKCS7类型
            throw new CertApiException(TCAErrCode.ERR_CONTENTTYPE);
        } else {
            // Signed-and-enveloped, digested, encrypted and unknown types all end with
            // ERR_CONTENTTYPE, so every constructed object is either signed or enveloped.
            throw new CertApiException(TCAErrCode.ERR_CONTENTTYPE);
        }
    }

    /**
     * 获取PKCS7结构中包含的消息原文
     *
     * @return 如果未携带消息原文，则返回null
     */
    public byte[] contentMessage() throws CertApiException {
        if (!pkcs7Type.equals(PKCSObjectIdentifiers.signedData)) {
            throw new CertApiException(TCAErrCode.ERR_BAD_PKCS7TYPE);
        }
        // A detached signature carries no content, so null is returned instead of throwing.
        if (cmsSignedData.getSignedContent() == null) {
            return null;
        }
        return (byte[]) cmsSignedData.getSignedContent().getContent();
    }

    /**
     * 验证签名值是否正确
     *
     * @return 返回签名者证书
     */
    public Certificate verify() throws CertApiException {
        if (!pkcs7Type.equals(PKCSObjectIdentifiers.signedData)) {
            throw new CertApiException(TCAErrCode.ERR_BAD_PKCS7TYPE);
        }

        // For a detached signature binPlain is null here, and doVerify then throws
        // ERR_PKCS7_VERIFY_NOPLAIN; use verify(byte[]) in that case.
        byte[] binPlain = contentMessage();
        ArrayList certList = doGetCerts();

        return doVerify(binPlain, certList);
    }

    /**
     * 根据消息原文验证签名值是否正确
     *
     * @param binPlain 消息原文
     * @return 返回签名者证书
     */
    public Certificate verify(byte[] binPlain) throws CertApiException {
        if (!pkcs7Type.equals(PKCSObjectIdentifiers.signedData)) {
            throw new CertApiException(TCAErrCode.ERR_BAD_PKCS7TYPE);
        }
        // 从pkcs7中获取证书链
        ArrayList certList = doGetCerts();
        // The caller's bytes replace any embedded content, so this overload also handles detached
        // signatures.
        return doVerify(binPlain, certList);
    }

    /**
     * 解密数字信封。
     *
     * @return 返回明文
     */
    public byte[] decryptMessage() throws CertApiException {
        if (!pkcs7Type.equals(PKCSObjectIdentifiers.encryptedData)) {
            throw new CertApiException(TCAErrCode.ERR_BAD_PKCS7TYPE);
        }
        // 获取加密人列表
        ArrayList recipientInfoList = (ArrayList) cmsEnvelopedData.getRecipientInfos().getRecipients();
        // An envelope with no recipient infos cannot be opened, so this check fails before the key
        // store is read.
        if (recipientInfoList.size() == 0) {
            throw new CertApiException(TCAErrCode.ERR_PKCS7_NORECIPIENT);
        }

        // 获取keyStore中的所有证书，用于和上面获取的加密人信息中的序列号和颁发者比对，找到解密的秘钥
        CertSet allCerts = CertStore.listAllCerts();
        // An empty store fails with its own error code, which tells it apart from the null return
        // when certificates exist but none match.
        if (allCerts.size() == 0) {
            throw new CertApiException(TCAErrCode.ERR_PKCS7_DECRYPT_NOCERT);
        }
        for (Object aRecipientInfoList : recipientInfoList) {
            RecipientInformation recipientInfo = (RecipientInformation) aRecipientInfoList;
            // The serial number is matched as upper-case hex of its two's-complement bytes, so a
            // positive serial 0x80 becomes the bytes {0x00, 0x80} and the string "0080".
            String certSN = Hex.encodeHexString(recipientInfo.getRID().getSerialNumber().toByteArray()).toUpperCase();
            String certIssuer = recipientInfo.getRID().getIssuer().toString();
            // A recipient matches a stored certificate only if both its serial number and its
            // issuer string match; when several certificates match, the first one is used.
            CertSet decCerts = allCerts.bySerialnumber(certSN).byIssuer(certIssuer);
            if (decCerts.size() == 0) {
                // 证书库中没有用来解密该PKCS7信封的证书，则直接略过这个信息块
                continue;
            }

            // 存在可以用来解密内容的证书
            X509Certificate x509Cert = TCAUtil.convB64Str2Cert(decCerts.get(0).toBase64());
            // An unlicensed matching certificate throws at once; later recipients are not tried.
            if (!licMgr.certWithLicense(x509Cert)) {
                throw new CertApiException(TCAErrCode.ERR_CERT_UNLIC);
            }

            PrivateKey priKey = keyMgr.getPriKeyByCert(x509Cert);
            JceKeyTransEnvelopedRecipient keyTransEnvelopedRecipient = new JceKeyTransEnvelopedRecipient(priKey);
            try {
                // The first recipient that has a matching certificate decides the result, and a
                // decryption failure throws ERR_DEC_PKCS7 rather than moving on to the next
                // recipient.
                return recipientInfo.getContent(keyTransEnvelopedRecipient);
            } catch (CMSException e) {
                throw new CertApiException(TCAErrCode.ERR_DEC_PKCS7, e);
            }
        }

        // Reached only when no recipient's serial number and issuer match a stored certificate.
        return null;
    }

    /**
     * 获取证书链
     *
     * @return 证书链对象
     */
    public CertSet getCerts() throws CertApiException {
        if (!pkcs7Type.equals(PKCSObjectIdentifiers.signedData)) {
            throw new CertApiException(TCAErrCode.ERR_BAD_PKCS7TYPE);
        }

        ArrayList certList = doGetCerts();
        // Each certificate holder is re-encoded into the API's Certificate type, in the same order
        // as the embedded certificate store.
        Certificate[] retCerts = new Certificate[certList.size()];
        for (int i = 0; i < certList.size(); i++) {
            X509CertificateHolder certHolder = (X509CertificateHolder) certList.get(i);
            try {
                retCerts[i] = new Certificate(certHolder.getEncoded());
            } catch (IOException e) {
                throw new CertApiException(TCAErrCode.ERR_CONV_CERT, e);
            }
        }

        return new CertSet(retCerts);
    }

    /**
     * Tries every signer against every embedded certificate whose signer id matches, and returns
     * the first certificate whose signature verifies.
     */
    private Certificate doVerify(byte[] binPlain, ArrayList certList) throws CertApiException {
        if (binPlain == null) {
            throw new CertApiException(TCAErrCode.ERR_PKCS7_VERIFY_NOPLAIN);
        }
        if (certList == null || certList.size() == 0) {
            throw new CertApiException(TCAErrCode.ERR_PKCS7_VERIFY_NOCERT);
        }

        // An empty signer list is an error, which tells it apart from the null return when signers
        // exist but none verify.
        ArrayList signerInfoList = (ArrayList) cmsSignedData.getSignerInfos().getSigners();
        if (signerInfoList.size() == 0) {
            throw new CertApiException(TCAErrCode.ERR_PKCS7_NOSIGNER);
        }

        for (int i = 0; i < signerInfoList.size(); i++) {
            SignerInformation signerInfo = (SignerInformation) signerInfoList.get(i);
            SignerId sid = signerInfo.getSID();
            for (int j = 0; j < certList.size(); j++) {
                X509CertificateHolder certHolder = (X509CertificateHolder) certList.get(j);
                if (sid.match(certHolder)) {
                    try {
                        X509Certificate cert = TCAUtil.convBin2Cert(certHolder.getEncoded());
                        // A false result only moves on to the next candidate certificate;
                        // exceptions from verifySignerInfo stop the whole search.
                        if (verifySignerInfo(binPlain, signerInfo, cert.getPublicKey())) {
                            return new Certificate(cert.getEncoded());
                        }
                    } catch (CertificateEncodingException e) {
                        throw new CertApiException(TCAErrCode.ERR_ENCODECERT, e);
                    } catch (IOException e) {
                        throw new CertApiException(TCAErrCode.ERR_STREAM, e);
                    }
                }
            }
        }
        // Null means there were signers and matching certificates but no signature verified, or
        // that no signer id matched any embedded certificate.
        return null;
    }

    /**
     * Builds a JCA Signature from the key algorithm and the signer's digest OID, checks the signed
     * attributes when present, and verifies the signature value.
     */
    private boolean verifySignerInfo(byte[] binPlain, SignerInformation signerInfo, PublicKey pubKey) throws CertApiException {
        // Any key algorithm other than SM2 is treated as RSA.
        String pubKeyAlg = pubKey.getAlgorithm().equalsIgnoreCase("SM2") ? "SM2" : "RSA";
        String hashAlg;
        // Only SM3, SHA-1 and SHA-256 digest OIDs are accepted; any other digest algorithm throws
        // ERR_INVALID_ALGPARAMET.
        if (signerInfo.getDigestAlgOID().equals(AlgorithmId.SM3_oid.toString()))
            hashAlg = "SM3";
        else if (signerInfo.getDigestAlgOID().equals(AlgorithmId.SHA_oid.toString()))
            hashAlg = "SHA1";
        else if (signerInfo.getDigestAlgOID().equals(AlgorithmId.SHA256_oid.toString()))
            hashAlg = "SHA256";
        else
            throw new CertApiException(TCAErrCode.ERR_INVALID_ALGPARAMET);
        // For example, an SM2 key with SM3 gives "SM3WithSM2", and an RSA key with SHA-256 gives
        // "SHA256WithRSA".
        String signAlg = hashAlg + "With" + pubKeyAlg;
        Signature sig;
        try {
            // SM2 signatures use the SM2 provider from TCAUtil, and all others use the Bouncy
            // Castle provider.
            if (pubKeyAlg.equalsIgnoreCase("SM2")) {
                sig = Signature.getInstance(signAlg, TCAUtil.getSm2Provider());
            } else {
                sig = Signature.getInstance(signAlg, TCAUtil.getBcProvider());
            }
            sig.initVerify(pubKey);
        } catch (NoSuchAlgorithmException e) {
            throw new CertApiException(TCAErrCode.ERR_UNKNOWN_ALG, e);
        } catch (InvalidKeyException e) {
            throw new CertApiException(TCAErrCode.ERR_INVALID_KEY, e);
        }

        byte[] verifyPlain = binPlain;
        // 如果包含authAttrs，必须包含content-type和signing-time和message-digest三个属性
        if (signerInfo.getSignedAttributes() != null) {
            AttributeTable authAttrs = signerInfo.getSignedAttributes();
            // Signed attributes must hold exactly three entries, namely content-type, signing-time
            // and message-digest; any extra attribute fails here.
            if (authAttrs.size() != 3) {
                throw new CertApiException(TCAErrCode.ERR_PKCS7_ATTR_ERR);
            }
            if (authAttrs.get(CMSAttributes.contentType) == null) {
                throw new CertApiException(TCAErrCode.ERR_PKCS7_NOFOUND_CT);
            }
            if (authAttrs.get(CMSAttributes.signingTime) == null) {
                throw new CertApiException(TCAErrCode.ERR_PKCS7_NOFOUND_ST);
            }
            if (authAttrs.get(CMSAttributes.messageDigest) == null) {
                throw new CertApiException(TCAErrCode.ERR_PKCS7_NOFOUND_MD);
            }
            // 必须存在message-digest。 因此直接验证消息摘要的正确性
            DEROctetString octString = (DEROctetString) signerInfo.getSignedAttributes().get(CMSAttributes.messageDigest).getAttrValues().getObjectAt(0);
            byte[] messageDigest = octString.getOctets();

            // 摘要算法取自签名者信息中的摘要算法
            byte[] plainHash;
            // The plaintext is hashed with the signer's digest algorithm, for example SHA-256
            // gives 32 bytes, which must equal the message-digest attribute byte for byte.
            if (hashAlg.equalsIgnoreCase("SM3")) {
                plainHash = TCAUtil.SM3(binPlain);
            } else if (hashAlg.equalsIgnoreCase("SHA1")) {
                plainHash = TCAUtil.SHA1(binPlain);
            } else if (hashAlg.equalsIgnoreCase("SHA256")) {
                plainHash = TCAUtil.SHA256(binPlain);
            } else {
                throw new CertApiException(TCAErrCode.ERR_INVALID_ALGPARAMET);
            }
            if (!Arrays.equals(messageDigest, plainHash)) {
                throw new CertApiException(TCAErrCode.ERR_PKCS7_MD_VERIFY);
            }
            try {
                // With signed attributes present, the signature covers their DER encoding and not
                // the plaintext, so verifyPlain is replaced here.
                verifyPlain = signerInfo.getEncodedSignedAttributes();
            } catch (IOException e) {
                throw new CertApiException(TCAErrCode.ERR_STREAM, e);
            }
        }
        // Without signed attributes, the signature is checked directly over the plaintext bytes.
        try {
            sig.update(verifyPlain);
            return sig.verify(signerInfo.getSignature());
        } catch (SignatureException e) {
            throw new CertApiException(TCAErrCode.ERR_PKCS7_VERIFY_FAILD, e);
        }
    }

    /**
     * getMatches(null) returns every certificate in the signed data's store, which is cast to a
     * raw ArrayList of X509CertificateHolder.
     */
    @SuppressWarnings("unchecked")
    private ArrayList doGetCerts() {
        return (ArrayList) cmsSignedData.getCertificates().getMatches(null);
    }
}
