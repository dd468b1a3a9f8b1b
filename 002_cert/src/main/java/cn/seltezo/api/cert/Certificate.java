/*
 * Wraps one parsed X.509 certificate, reads its fields, and signs, verifies, encrypts and decrypts
 * with the key pair the certificate names. Construction decodes the bytes, picks a JCA provider
 * from the public-key algorithm and refuses certificates the license manager rejects, so every
 * constructed instance holds a licensed certificate and a fixed provider. Private-key operations
 * fetch the key from the shared key-store manager by certificate, while public-key operations use
 * the certificate's own key. When no algorithm is given, RSA keys default to SHA1 and other keys
 * to SM3, while SM2 keys default to SM4 and other keys to 3DES; checkHashAlg guards each hash
 * choice before a key is used.
 */
package cn.seltezo.api.cert;

import cn.tca.TopBasicCrypto.asn1.ASN1InputStream;
import cn.tca.TopBasicCrypto.asn1.ASN1ObjectIdentifier;
import cn.tca.TopBasicCrypto.asn1.ASN1Sequence;
import cn.tca.TopBasicCrypto.asn1.DEROctetString;
import cn.tca.TopBasicCrypto.asn1.x509.CRLDistPoint;
import cn.tca.TopBasicCrypto.asn1.x509.DistributionPoint;
import cn.tca.TopBasicCrypto.asn1.x509.DistributionPointName;
import cn.tca.TopBasicCrypto.asn1.x509.GeneralName;
import cn.tca.TopBasicCrypto.asn1.x509.GeneralNames;
import cn.tca.TopBasicCrypto.cert.X509CertificateHolder;
import cn.tca.TopBasicCrypto.cms.CMSException;
import cn.tca.TopBasicCrypto.operator.OperatorCreationException;
import cn.seltezo.core.ext.bc.cms.CMSAlgorithm;
import cn.seltezo.core.ext.bc.cms.CMSEnvelopedData;
import cn.seltezo.core.ext.bc.cms.CMSOperatorUtils;
import cn.seltezo.core.ext.bc.cms.CMSSignedData;
import cn.seltezo.core.ext.bc.cms.SignerInfoGenerator;
import cn.seltezo.crypto.Cipher;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.security.interfaces.DSAKey;
import java.security.interfaces.RSAKey;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.interfaces.DHKey;

import org.apache.commons.codec.binary.Hex;

/** 数字证书对象，用于描述数字证书的相关操作
 */
public class Certificate {
    /**
     * The parsed certificate every method reads; it is set once in init and never replaced.
     */
    private X509Certificate cert;
    /**
     * Provider passed to Signature, Cipher and CMS signing. It is the BC provider when the key
     * algorithm name contains "RSA" and the SM2 provider otherwise.
     */
    private Provider     _provider = null;
    /**
     * Maps extended key usage OIDs to the names extededKeyUsage returns; an OID missing here is
     * left out of that result.
     */
    private static final Map<String, String> _extendedKeyUsageMap = new HashMap<String, String>();

    //各扩展密钥用法的描述名称
    static {
        _extendedKeyUsageMap.clear();
        _extendedKeyUsageMap.put("1.3.6.1.5.5.7.3.1", "serverAuth");              // TLS Web 服务器认证
        _extendedKeyUsageMap.put("1.3.6.1.5.5.7.3.2", "clientAuth");              // TLS Web 客户端认证
        _extendedKeyUsageMap.put("1.3.6.1.5.5.7.3.3", "codeSigning");             // 签名可执行代码
        _extendedKeyUsageMap.put("1.3.6.1.5.5.7.3.4", "emailProtection");         // 安全电子邮件
        _extendedKeyUsageMap.put("1.3.6.1.5.5.7.3.5", "ipsecEndSystem");          // IP 安全末实体
        _extendedKeyUsageMap.put("1.3.6.1.5.5.7.3.6", "ipsecTunnel");             // IP 安全隧道终止
        _extendedKeyUsageMap.put("1.3.6.1.5.5.7.3.7", "ipsecUser");               // IP 安全用户
        _extendedKeyUsageMap.put("1.3.6.1.5.5.7.3.8", "timeStamping");            // 绑定时间
        _extendedKeyUsageMap.put("1.3.6.1.5.5.7.3.9", "OCSPSigning");             // OCSP 响应签名
        _extendedKeyUsageMap.put("1.3.6.1.5.5.7.3.10", "dvcs");
        _extendedKeyUsageMap.put("1.3.6.1.5.5.7.3.11", "sbgpCertAAServerAuth");
        _extendedKeyUsageMap.put("1.3.6.1.5.5.7.3.12", "scvpResponder");
        _extendedKeyUsageMap.put("1.3.6.1.5.5.7.3.13", "eapOverPPP");
        _extendedKeyUsageMap.put("1.3.6.1.5.5.7.3.14", "eapOverLAN");
        _extendedKeyUsageMap.put("1.3.6.1.5.5.7.3.15", "scvpServer");
        _extendedKeyUsageMap.put("1.3.6.1.5.5.7.3.16", "scvpClient");
        _extendedKeyUsageMap.put("1.3.6.1.5.5.7.3.17", "ipsecIKE");
        _extendedKeyUsageMap.put("1.3.6.1.5.5.7.3.18", "capwapAC");
        _extendedKeyUsageMap.put("1.3.6.1.5.5.7.3.19", "capwapWTP");
        _extendedKeyUsageMap.put("1.3.6.1.4.1.311.20.2.2","smartcardlogon");
    }

    /**
     * Process-wide singleton that looks up the private key matching a certificate, used by signRaw
     * and decryptRaw.
     */
    private static KeyStoreMgr keyMgr = KeyStoreMgr.getInstance();
    /**
     * Singleton that judges certificate validity at a given time; verify(Date) hands the whole
     * decision to it.
     */
    private static VerifierMgr verMgr = VerifierMgr.getInstance();
    /**
     * Singleton consulted once per instance in init to accept or reject the certificate.
     */
    private static LicenseMgr  licMgr = LicenseMgr.getInstance();

    /** Base64编码格式构建对象
     * @param b64Str Base64编码格式数字证书
     * @throws CertApiException 数字证书编码错误
     */
    public Certificate(String b64Str) throws CertApiException {
        // Strips the PEM armour lines and CR/LF, so a full PEM block and a wrapped Base64 body
        // both reduce to one Base64 run. Other whitespace, such as spaces or tabs, is left in
        // place and passed to TCAUtil.decode.
        b64Str = b64Str.replaceAll("-----BEGIN CERTIFICATE-----","")
                .replaceAll("-----END CERTIFICATE-----","")
                .replaceAll("\r","")
                .replaceAll("\n","");
        init(TCAUtil.decode(b64Str));
    }

    /** DER编码格式字节数组构建对象
     * @param certData DER编码格式数字证书
     * @throws CertApiException 数字证书编码错误
     */
    public Certificate(byte[] certData) throws CertApiException {
        // The bytes are parsed as given; this path does no PEM stripping.
        init(certData);
    }

    private void init(byte[] binCertData) throws CertApiException {
        // Parsing comes first because the provider choice and the license check both need the
        // certificate. The license check runs last, so an unlicensed certificate makes the
        // constructor throw ERR_CERT_UNLIC and no instance is returned.
        cert = TCAUtil.convBin2Cert(binCertData);
        // Uses contains rather than equals, so any algorithm name containing "RSA" selects the BC
        // provider and every other key type, EC and DSA included, gets the SM2 provider.
        if (cert.getPublicKey().getAlgorithm().contains("RSA")){
            _provider = TCAUtil.getBcProvider();
        }else{
            _provider = TCAUtil.getSm2Provider();
        }
        //检查是否有授权
        if (!licMgr.certWithLicense(cert))
            throw new CertApiException(TCAErrCode.ERR_CERT_UNLIC);
    }

    /** 获取数字证书序列号
     * @return 序列号字符串，16进制字符串
     */
    public String serialNumber() {
        // BigInteger.toByteArray is two's complement and adds a leading zero byte when the top bit
        // is set. So serial 0x80 becomes bytes 00 80 and returns "0080", while serial 0x1A2B
        // returns "1A2B".
        return Hex.encodeHexString(cert.getSerialNumber().toByteArray()).toUpperCase();
    }

    /** 获取数字证书主题项字符串
     * @return 证书的"使用者"字符串形式
     */
    public String subject() {
        // Uses X500Principal.toString formatting, not an explicitly requested RFC 2253 string.
        return cert.getSubjectX500Principal().toString();
    }

    /** 获取数字证书签发者项字符串
     * @return 证书的"颁发者"字符串形式
     */
    public String issuer() {
        return cert.getIssuerX500Principal().toString();
    }

    /** 获取数字证书有效期的起始时间
     * @return 证书生效时间
     */
    public Date notBefore() {
        return cert.getNotBefore();
    }

    /** 获取数字证书有效期的结束时间
     * @return 证书失效时间
     */
    public Date notAfter() {
        return cert.getNotAfter();
    }

    /** 获取基本密钥用法扩展项的密钥用法名称数组
     * @return 基本密钥用法数组
     */
    public String[] keyUsage() {
        // Bit layout from doKeyUsage: 0x80 is the first key usage bit down to 0x01 for the eighth,
        // and 0x8000 for the ninth.
        int iKeyUsage = doKeyUsage();
        // A certificate without the key usage extension, or with no bits set, yields an empty
        // array rather than null.
        if (iKeyUsage == 0)
            return new String[0];
        ArrayList<String> ret = new ArrayList<String>();
        if (0!=(iKeyUsage& 0x80))
            ret.add("digitalSignature");
        if (0!=(iKeyUsage& 0x40))
            ret.add("nonRepudiation");
        if (0!=(iKeyUsage& 0x20))
            ret.add("keyEncipherment");
        if (0!=(iKeyUsage& 0x10))
            ret.add("dataEncipherment");
        if (0!=(iKeyUsage& 8))
            ret.add("keyAgreement");
        if (0!=(iKeyUsage& 4))
            ret.add("keyCertSign");
        if (0!=(iKeyUsage& 2))
            ret.add("cRLSign");
        if (0!=(iKeyUsage& 1))
            ret.add("encipherOnly");
        if (0!=(iKeyUsage& 0x8000))
            ret.add("decipherOnly");
        // Bit 0x40 is tested twice, so a set second bit adds both nonRepudiation and
        // contentCommitment. For example 0xC0 yields digitalSignature, nonRepudiation,
        // contentCommitment.
        if (0!=(iKeyUsage& 0x40))
            ret.add("contentCommitment");
        return  ret.toArray(new String[ret.size()]);
    }

    /** 获取扩展密钥用法扩展项的扩展密钥用法对应的描述名称数组
     * @return 扩展密钥用法数组
     * @throws CertApiException 解析扩展项错误
     */
    public String[] extededKeyUsage() throws CertApiException{
        try {
            // getExtendedKeyUsage returns null when the extension is absent; a null list and an
            // empty list both give an empty array.
            List<String> list = cert.getExtendedKeyUsage();
            if (list == null || list.size() ==0)
                return new String[0];
            ArrayList<String> ret = new ArrayList<String>();
            for (String s: list) {
                // Unknown OIDs are skipped silently, so the result can be shorter than the
                // extension. For example ["1.3.6.1.5.5.7.3.2", "1.2.3"] yields ["clientAuth"].
                if (_extendedKeyUsageMap.get(s)!=null)
                    ret.add(_extendedKeyUsageMap.get(s));
            }
            return  ret.toArray(new String[ret.size()]);
        } catch (CertificateParsingException e) {
            // A failure to parse the extension surfaces as ERR_CERT_PARSINGERR, with the cause
            // kept.
            throw new CertApiException(TCAErrCode.ERR_CERT_PARSINGERR, e);
        }
    }

    /** 获取证书吊销列表查询地址
     * @return CRL查询地址, 如果证书没有CRL查询点扩展项或CDP扩展项位空, 则返回null。
     * 如果CDP存在多个查询地址，当前函数只取第一个。
     * @throws CertApiException 解析扩展项错误
     */
    public String crlUrl() throws CertApiException{
        String[] ret = crlUrls();
        // Only the first URI collected by crlUrls is returned, in extension order; an empty result
        // gives null.
        return ret.length==0? null :ret[0];
    }

    /** 验证数字证书有效性
     * @return true=证书有效，否则证书无效
     * @throws CertApiException 验证过程中出现的错误
     */
    public boolean verify() throws CertApiException {
        // Checks validity at the current system time.
        return verify(new Date());
    }

    /** 验证数字证书在指定时间是否有效
     * @param date 验证的有效时间
     * @return true=有效, 否则 false
     * @throws CertApiException 发生系统错误
     */
    public boolean verify(Date date) throws CertApiException{
        return verMgr.verify(cert, date);
    }

    /** 获取签名算法名称
     * @return 签名算法名称, 例如 SHA1withRSA
     */
    public String signAlg() {
        return cert.getSigAlgName();
    }

    /** 获取证书公钥算法类型
     * @return 证书公钥算法类型
     */
    public String publicKeyAlg() {
        return cert.getPublicKey().getAlgorithm();
    }

    /** 获取证书公钥分量的长度
     * @return RSA返回模宽
     */
    public int publicKeySize() {
        // Returns the bit length of the modulus or prime, so a 2048-bit RSA modulus gives 2048.
        // SM2 keys are recognised only by algorithm name and report a fixed 256.
        PublicKey pubKey = cert.getPublicKey();
        if (pubKey instanceof RSAKey)
            return (((RSAKey)pubKey).getModulus().bitLength());
        else if (pubKey instanceof DSAKey)
            return ((DSAKey)pubKey).getParams().getP().bitLength();
        else if (pubKey instanceof DHKey)
            return ((DHKey)pubKey).getParams().getP().bitLength();
        else if ("SM2".equals(pubKey.getAlgorithm()))
            return 256;
        // Reached for keys that are not RSA, DSA or DH instances and are not named SM2, for
        // example a key whose algorithm is "EC".
        return -1;
    }

    /** 生成登陆签名原文
     * @param  plain 待签名的原文
     * @return 签名包，Base64编码
     * @throws CertApiException 签名错误
     * SignP7("LOGONDATA:"+plain)
     */
    public String signLogondata(String plain) throws CertApiException {
        // The prefix is part of the signed content, so a verifier must compare against
        // "LOGONDATA:" plus the text, not the bare text.
        plain = "LOGONDATA:"+plain;
        try {
            // UTF-8 is fixed so that non-ASCII logon text signs the same bytes on every platform.
            byte[] plainData = plain.getBytes("UTF-8");
            byte[] result = signP7(plainData);
            // The package carries the content, because signP7(byte[]) passes includeContent as
            // true.
            return TCAUtil.encode(result);
        } catch (UnsupportedEncodingException e) {
            throw new CertApiException(TCAErrCode.ERR_STR_ENCODING, e);
        }
    }

    /** 生成签名包
     * @param plainData 待签名的原文
     * @return 签名包
     * @throws CertApiException 签名失败(找不到匹配的私钥、签名出错)。
     */
    public byte[] signP7(byte [] plainData) throws CertApiException {
        return signP7(plainData, true);
    }

    /** 生成签名包
     * 如果是RSA证书，添加SHA1withRSA的签名包, 如果是SM2证书, 添加SM3withSM2Sign的签名包。
     * @param  includeContent 签名包是否包含原文
     * @param  plainData 待签名的原文
     * @return 签名包
     * @throws CertApiException 签名失败(找不到匹配的私钥、签名出错)。
     */
    public byte[] signP7(byte[] plainData, boolean includeContent) throws CertApiException{
        // Only an RSA key name, compared ignoring case, selects SHA1; SM2 and every other key type
        // get SM3.
        String hashAlg = publicKeyAlg().equalsIgnoreCase("RSA") ? "SHA1" : "SM3";
        return signP7(plainData, includeContent, hashAlg);
    }

    /** 生成签名包
     * @param  includeContent 签名包是否包含原文
     * @param  plainData 待签名的原文
     * @param  hashAlg 哈希算法
     * @return 签名包
     * @throws CertApiException 签名失败(找不到匹配的私钥、签名出错)。
     */
    public byte[] signP7(byte[] plainData, boolean includeContent, String hashAlg) throws CertApiException{
        // Rejects a hash that does not fit the key before the private key is fetched.
        checkHashAlg(hashAlg);
        // Signed attributes are added only for SM2 keys, and only when the signQ7 configuration
        // switch is on. RSA packages from this path never carry them.
        boolean includeAuthAttr = publicKeyAlg().equalsIgnoreCase("SM2");
        if (!ConfigMgr.getInstance().getBoolConfig("signQ7"))
            includeAuthAttr = false;

        // Fetched on each call from the key-store manager, which reports any failure to find a key
        // for this certificate.
        PrivateKey priKey = KeyStoreMgr.getInstance().getPriKeyByCert(cert);
        // The signer certificate is always embedded here, because includeCert is passed as true.
        return doSign(plainData, hashAlg, priKey, _provider, true, includeContent,includeAuthAttr);
    }

    /** 生成裸签名
     * @param plainData 待签名的原文
     * @return 签名包
     * @throws CertApiException 签名失败(找不到匹配的私钥、签名出错)。
     */
    public byte[] signRaw(byte[] plainData) throws CertApiException {
        // Same default as signP7: SHA1 for RSA keys, SM3 for every other key.
        String hashAlg = publicKeyAlg().equalsIgnoreCase("RSA") ? "SHA1" : "SM3";
        return signRaw(plainData, hashAlg);
    }

    /** 生成裸签名
     * @param  hashAlg 哈希算法
     * @param plainData 待签名的原文
     * @return 签名包
     * @throws CertApiException 签名失败(找不到匹配的私钥、签名出错)。
     */
    public byte[] signRaw(byte[] plainData, String hashAlg) throws CertApiException{
        checkHashAlg(hashAlg);
        PrivateKey priKey = keyMgr.getPriKeyByCert(cert);
        // Composes the JCA name from the hash and the key algorithm. For example "SM3" with "SM2"
        // gives "SM3WithSM2", and "SHA1" with "RSA" gives "SHA1WithRSA"; the chosen provider must
        // know that name.
        String alg = hashAlg+"With"+publicKeyAlg();
        try {
            Signature sig = Signature.getInstance(alg, _provider);
            sig.initSign(priKey);
            sig.update(plainData);
            // Output is the bare signature value, with no certificate or content wrapped around
            // it.
            return sig.sign();
        } catch (NoSuchAlgorithmException e) {
            throw new CertApiException(TCAErrCode.ERR_UNKNOWN_ALG, e);
        } catch (InvalidKeyException e) {
            throw new CertApiException(TCAErrCode.ERR_INVALID_KEY, e);
        } catch (SignatureException e) {
            throw new CertApiException(TCAErrCode.ERR_CERT_SIGNATRUE, e);
        }
    }

    /** 验证裸签名
     * @param binRawSign 待验证签名BLOB
     * @param plainData 原始数据BLOB
     * @return true=验证通过
     * @throws CertApiException 验证失败
     */
    public boolean verifyRaw(byte[] binRawSign, byte[] plainData) throws CertApiException {
        // Same hash default as signRaw, so a signRaw result with default hash verifies here with
        // default hash.
        String hashAlg = publicKeyAlg().equalsIgnoreCase("RSA")? "SHA1" : "SM3";
        return verifyRaw(binRawSign, plainData, hashAlg);
    }

    /** 验证裸签名
     * @param binRawSign 待验证签名BLOB
     * @param plainData 原始数据BLOB
     * @return true=验证通过
     * @throws CertApiException 验证失败
     */
    public boolean verifyRaw(byte[] binRawSign, byte[] plainData, String hashAlg) throws CertApiException {
        // Same guard as the signing side, so the same hash and key pairings are refused.
        checkHashAlg(hashAlg);
        PublicKey pubKey = cert.getPublicKey();
        String alg = hashAlg+"With"+publicKeyAlg();
        try {
            Signature sig = Signature.getInstance(alg, _provider);
            sig.initVerify(pubKey);
            sig.update(plainData);
            // A signature that does not match returns false. A blob the provider cannot parse
            // raises SignatureException, which is mapped to ERR_CERT_SIGNATRUE.
            return sig.verify(binRawSign);
        } catch (NoSuchAlgorithmException e) {
            throw new CertApiException(TCAErrCode.ERR_UNKNOWN_ALG, e);
        } catch (InvalidKeyException e) {
            throw new CertApiException(TCAErrCode.ERR_INVALID_KEY, e);
        } catch (SignatureException e) {
            throw new CertApiException(TCAErrCode.ERR_CERT_SIGNATRUE, e);
        }
    }

    /** 生成数字信封
     * 使用证书公钥加密，包长度不做限制，不包含签名证书信息。
     * @param plainData 待加密的原文
     * @return 数字信封
     * @throws CertApiException 加密失败
     */
    public byte[] encryptP7(byte[] plainData) throws CertApiException{
        // SM2 keys default to SM4; every other key, RSA included, defaults to 3DES.
        String symmAlg = publicKeyAlg().equalsIgnoreCase("SM2") ? "SM4" : "3DES";
        return encryptP7(plainData, symmAlg);
    }

    /** 生成数字信封
     * 使用证书公钥加密，包长度不做限制，不包含签名证书信息。
     * @param  plainData 待加密的原文
     * @param  symmAlg 对称密钥算法
     * @return 数字信封
     * @throws CertApiException 加密失败
     */
    public byte[] encryptP7(byte[] plainData, String symmAlg) throws CertApiException {
        // SM1 is refused up front with the same error code convSymmAlg uses for names it cannot
        // map.
        if (symmAlg.equalsIgnoreCase("SM1"))
            throw new CertApiException(TCAErrCode.ERR_INVALID_ALGPARAMET);
        ASN1ObjectIdentifier alg = convSymmAlg(symmAlg);

        try {
            // Builds a CMS EnvelopedData addressed to this certificate's public key, with the
            // content encrypted under the chosen symmetric OID.
            CMSEnvelopedData cmsEnvelopedData = CMSOperatorUtils.generateEnvelopedData(plainData,cert,alg, false);
            return cmsEnvelopedData.getEncoded();
        } catch (CertificateEncodingException e) {
            throw new CertApiException(TCAErrCode.ERR_CERT_ENCODING, e);
        } catch (CMSException e){
            throw new CertApiException(TCAErrCode.ERR_GENERATE_ENVELOPDATA, e);
        } catch (IOException e) {
            throw new CertApiException(TCAErrCode.ERR_ENCODE, e);
        }
    }

    /** 使用RSA证书方式加密数据
     * 长度有限制，必须小于(模宽位/8)-11字节，如果是国密证书则长度无限制。
     * @param plainData 待加密的原文
     * @return 加密结果
     * @throws CertApiException 加密失败(数据过长、算法/填充错误)
     */
    public byte[] encryptRaw(byte[] plainData) throws CertApiException {
        // For a 2048-bit RSA key the limit is 2048/8-11 = 245 bytes, so 246 bytes throws
        // ERR_PLAIN_RUNAWAY before any cipher is built. Keys whose algorithm is not RSA skip this
        // check.
        if (publicKeyAlg().equalsIgnoreCase("RSA") && plainData.length> (publicKeySize()/8)-11) {
            throw new CertApiException(TCAErrCode.ERR_PLAIN_RUNAWAY);
        }
        String algorithm = cert.getPublicKey().getAlgorithm();
        try {
            // The transformation is the bare key algorithm name, such as "RSA" or "SM2", so mode
            // and padding are left to the provider's defaults.
            Cipher cipher = Cipher.getInstance(algorithm, _provider);
            cipher.init(javax.crypto.Cipher.ENCRYPT_MODE, cert.getPublicKey()); // 加密模式
            return cipher.doFinal(plainData);
        } catch (IllegalBlockSizeException e) {
            throw new CertApiException(TCAErrCode.ERR_ILLEGAL_BLOCK, e);
        } catch (InvalidKeyException e) {
            throw new CertApiException(TCAErrCode.ERR_INVALID_KEY, e);
        } catch (BadPaddingException e) {
            throw new CertApiException(TCAErrCode.ERR_BAD_PADDING, e);
        } catch (NoSuchAlgorithmException e) {
            throw new CertApiException(TCAErrCode.ERR_UNKNOWN_ALG, e);
        } catch (NoSuchPaddingException e) {
            throw new CertApiException(TCAErrCode.ERR_UNKNOWN_PADDING, e);
        }
    }

    /** 使用RSA方式或SM2加密算法解密数据
     * @param binEncData 待解密的数据
     * @return 解密后的原文
     * @throws CertApiException 解密失败（填充出错、算法错误）
     */
    public byte[] decryptRaw(byte[] binEncData) throws CertApiException {
        // Decrypts with the key-store private key paired with this certificate, using the same
        // bare algorithm name and provider that encryptRaw uses with the public key.
        PrivateKey priKey = keyMgr.getPriKeyByCert(cert);
        String algorithm = cert.getPublicKey().getAlgorithm();
        try {
            Cipher cipher = Cipher.getInstance(algorithm, _provider);
            cipher.init(javax.crypto.Cipher.DECRYPT_MODE, priKey); // 解密模式
            return cipher.doFinal(binEncData);
        } catch (IllegalBlockSizeException e) {
            throw new CertApiException(TCAErrCode.ERR_ILLEGAL_BLOCK, e);
        } catch (InvalidKeyException e) {
            throw new CertApiException(TCAErrCode.ERR_INVALID_KEY, e);
        } catch (BadPaddingException e) {
            throw new CertApiException(TCAErrCode.ERR_BAD_PADDING, e);
        } catch (NoSuchAlgorithmException e) {
            throw new CertApiException(TCAErrCode.ERR_UNKNOWN_ALG, e);
        } catch (NoSuchPaddingException e) {
            throw new CertApiException(TCAErrCode.ERR_UNKNOWN_PADDING, e);
        }
    }


    /** 获取Base64编码格式数字证书
     * @return Base64编码格式数字证书
     * @throws CertApiException 数字证书编码错误
     */
    public String toBase64() throws CertApiException {
        try {
            // DER from getEncoded, Base64-encoded by TCAUtil.encode, with no PEM armour added.
            return TCAUtil.encode(cert.getEncoded());
        } catch (CertificateEncodingException e) {
            throw new CertApiException(TCAErrCode.ERR_ENCODECERT, e);
        }
    }

    /** 签名函数
     * @param plain 待签名的原文
     * @param hashAlg 哈希算法名称
     * @param priKey 用于签名的私钥
     * @param provider 签名时采用的Provider, RSA 采用 TCAUtil.getBcProvider()
     *                 SM2 采用 TCAUtil.getSm2Provider()
     * @param includeCert 签名包是否包含签名证书
     * @param includeContent 签名包是否包含原文
     * @param includeAuthAttr 签名属性项中是否包含认证属性
     * @return 签名包，DER编码
     * @throws CertApiException 签名过程错误
     */
    private byte[] doSign(byte[] plain, String hashAlg, PrivateKey priKey, Provider provider, boolean includeCert, boolean includeContent, boolean includeAuthAttr)
            throws CertApiException {
        try {
            // Builds a single signer from this certificate and the given key, hash and provider;
            // includeAuthAttr decides whether signed attributes are added.
            SignerInfoGenerator sig = TCAUtil.genSignerInfoGenerator(cert, priKey, hashAlg, includeAuthAttr, provider);
            List<SignerInfoGenerator> sigs = new ArrayList<SignerInfoGenerator>();
            sigs.add(sig);
            List<X509CertificateHolder> certs;
            // When embedded, the certificate is re-wrapped as a holder built from its DER
            // encoding; otherwise certs stays null.
            if (includeCert) {
                certs = new ArrayList<X509CertificateHolder>();
                X509CertificateHolder c = new X509CertificateHolder(cert.getEncoded());
                certs.add(c);
            } else
                certs = null;

            // includeContent decides whether the content is carried inside the package or left
            // detached.
            CMSSignedData cms = TCAUtil.doGenSignedData(plain, sigs, certs, null, includeContent);
            // Returns the whole ContentInfo, meaning the type OID plus the SignedData, in DER
            // rather than the bare SignedData.
            return cms.getContentInfo().getEncoded("DER");
        } catch (OperatorCreationException e) {
            throw new CertApiException(TCAErrCode.ERR_OPERATORCREATION, e);
        } catch (CertificateEncodingException e) {
            throw new CertApiException(TCAErrCode.ERR_CERT_ENCODING, e);
        } catch (CMSException e) {
            throw new CertApiException(TCAErrCode.ERR_GENERATE_ENVELOPDATA, e);
        } catch (IOException e) {
            throw new CertApiException(TCAErrCode.ERR_STREAM, e);
        }
    }

    /* 获取基本密钥用法.
     * 返回基本密钥用法取值的每个位反映当前证书基本密钥用法的设置。
     * 例如, 如果 binKeyUsage & 0x20 != 0 , 表示密钥用法为 keyEncipherment
     * @return 基本密钥用法的组合，每个位代表一个用法
     */
    private int doKeyUsage() {
        // getKeyUsage returns null when the extension is absent; array index i is KeyUsage bit i.
        boolean[] bKeyUsageArr = cert.getKeyUsage();
        if (bKeyUsageArr==null)
            return 0;
        int ret = 0;
        for (int i=0; i<bKeyUsageArr.length;i++){
            if (bKeyUsageArr[i])
                // 按位串编码: 第0位=0x80 ... 第7位=0x01, 第8位=0x8000
                ret |= (i < 8) ? (1 << (7 - i)) : (1 << (i + 7));
        }
        return ret;
    }

    /* 从CRLDistributionPoint(spec FullName)中获取CDP
     * Distribution point name may be either a distinguishedName (an
     * X.500 Name), or a name of type GeneralName.
     * @return GeneralName的URI内容
     */
    private String [] crlUrls() throws CertApiException{
        byte[] extData = cert.getExtensionValue("2.5.29.31");
        if (extData == null)
            return new String[0];
        try {
            // Reads the outer OCTET STRING and parses its contents as the sequence of distribution
            // points; a read failure becomes ERR_STREAM.
            ASN1Sequence seq = ASN1Sequence.getInstance(((DEROctetString) new ASN1InputStream(extData).readObject()).getOctets());
            CRLDistPoint crlDP = CRLDistPoint.getInstance(seq);
            if(crlDP == null)
                return null;
            DistributionPoint[] dps = crlDP.getDistributionPoints();
            if(dps.length == 0)
                return new String[0];
            ArrayList<String> ret = new ArrayList<String>();
            for(DistributionPoint dp : dps){
                DistributionPointName dpn = dp.getDistributionPoint();
                // Only full-name points are searched; points given as a name relative to the
                // issuer are skipped.
                if(dpn.getType() == DistributionPointName.FULL_NAME){
                    GeneralName[] gns = GeneralNames.getInstance(dpn.getName()).getNames();
                    // An empty name list returns an empty array at once, discarding any URIs
                    // already gathered from earlier points.
                    if(gns.length == 0)
                        return new String[0];
                    for(GeneralName gn : gns){
                        // Only URI entries are kept; directory names and other name forms in the
                        // same point are dropped.
                        if(gn.getTagNo() == GeneralName.uniformResourceIdentifier)
                            ret.add(gn.getName().toString());
                    }
                }
            }
            return ret.toArray(new String[ret.size()]);
        }catch(IOException e){
            throw new CertApiException(TCAErrCode.ERR_STREAM, e);
        }
    }

    /** 检查当前证书公钥算法类型是否和哈希算法对应
     * @param hashAlg 哈希算法名称
     * @return true=正确
     * @throws CertApiException 哈希算法和证书公钥算法不匹配
     */
    private boolean checkHashAlg(String hashAlg) throws CertApiException {
        // The key algorithm comparisons here are case-sensitive. SM3 with an RSA key, and SHA1 or
        // SHA256 with an SM2 key, are refused.
        if (hashAlg.equalsIgnoreCase("SM3") && publicKeyAlg().equals("RSA"))
            throw new CertApiException(TCAErrCode.ERR_INVALID_ALGPARAMET);
        if ((hashAlg.equalsIgnoreCase("SHA256")||hashAlg.equalsIgnoreCase("SHA1")) && publicKeyAlg().equals("SM2"))
            throw new CertApiException(TCAErrCode.ERR_INVALID_ALGPARAMET);
        // The exact spelling "SHA256" is refused for every key type.
        if (hashAlg.equals("SHA256"))
            throw new CertApiException(TCAErrCode.ERR_INVALID_ALGPARAMET);
        // Returns true when no rule fires; callers ignore the value and rely on the exception.
        return true;
    }

    /**
     * 根据对称加密算法字符串转换对称算法OID
     * @param symmAlg 对称算法名称
     * @return 对称算法OID
     * @throws CertApiException 加密算法不支持
     */
    private ASN1ObjectIdentifier convSymmAlg(String symmAlg) throws CertApiException {
        // Matching ignores case. "AES" means 128-bit AES in CBC mode, and both "DES" and "3DES"
        // map to the triple-DES CBC OID; any other name is refused with ERR_INVALID_ALGPARAMET.
        if (symmAlg.equalsIgnoreCase("AES"))
            return CMSAlgorithm.AES128_CBC;
        else if (symmAlg.equalsIgnoreCase("SM4"))
            return CMSAlgorithm.SM4;
        else if (symmAlg.equalsIgnoreCase("DES"))
            return CMSAlgorithm.DES_EDE3_CBC;
        else if (symmAlg.equalsIgnoreCase("3DES"))
            return CMSAlgorithm.DES_EDE3_CBC;
        else
            throw new CertApiException(TCAErrCode.ERR_INVALID_ALGPARAMET);
    }

}
