/*
 * Wraps one X.509 certificate and uses it to read certificate fields, sign and encrypt, delete the
 * certificate's key store entry, and check the certificate against a configured trust CA. Signing,
 * raw encryption and decryption first call getKeyAndProvider, which finds the key store through
 * CertStore and takes the store's password from TCA's key store configuration. Several signing and
 * encryption paths first require the issuer to match the license pattern that the static block
 * loads once for all instances. Checked failures are usually logged and rethrown as
 * CertApiException with a short message. verify checks the validity dates, then the trust CA
 * signature, then CRL or OCSP status, and keeps the CRL context it builds on the instance.
 */
package cn.seltezo.api.cert;

import cn.seltezo.crypto.Cipher;
import cn.seltezo.security.KeyStoreUtils;
import cn.seltezo.security.bc.cms.CMSAlgorithm;
import cn.seltezo.security.bc.cms.CMSEnvelopedData;
import cn.seltezo.security.bc.cms.CMSOperatorUtils;
import cn.seltezo.security.bc.cms.CMSSignedData;
import cn.seltezo.security.bc.ocsp.OCSPOperatorUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Security;
import java.security.Signature;
import java.security.SignatureException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CRLException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.security.interfaces.DSAKey;
import java.security.interfaces.RSAKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPublicKeySpec;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.interfaces.DHKey;

import org.apache.commons.codec.binary.Base64;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.cert.CertException;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.cert.ocsp.CertificateStatus;
import org.bouncycastle.cert.ocsp.OCSPException;
import org.bouncycastle.cert.ocsp.OCSPReq;
import org.bouncycastle.cert.ocsp.OCSPResp;
import org.bouncycastle.cert.ocsp.SingleResp;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.util.io.Streams;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Certificate {
    private final static Logger log = LoggerFactory.getLogger(Certificate.class);

    /**
     * The wrapped certificate; only the constructors assign it, and every instance method reads
     * it.
     */
    private X509Certificate cert;
    /**
     * Set only by the CRL branch of verify, to the CRL last loaded from file or downloaded.
     */
    private X509CRL crl;
    /**
     * Rebuilt on each verify call that reaches a trusted CA; it records where that CA's CRL file
     * lives and where to download it.
     */
    private CRLContext crlContext;
    /**
     * Shared by all instances and read once at class initialization; its issuer pattern gates
     * signMessage, signMessageRaw and both encryptMessage methods.
     */
    private static LicenseConfig licenseConfig;
    /**
     * Stays null when no provider of that name is installed; init then falls back to the default
     * X.509 certificate factory.
     */
    private static Provider smProvider = null;
    static {
        licenseConfig = TCA.getLicenseConfig();
        // Security.getProvider returns null rather than throwing when no provider is registered
        // under the name.
        smProvider = Security.getProvider("TopSM");
    }
    /**
     * Accepts Base64 text with or without PEM armor; the BEGIN and END lines are removed and
     * commons-codec's decodeBase64 skips the leftover line breaks. "-----BEGIN
     * CERTIFICATE-----\nMII...\n-----END CERTIFICATE-----" therefore decodes the same as "MII...".
     * A null string fails with NullPointerException before any parsing.
     */
    public Certificate(String cert) throws CertApiException {
        if (cert.contains("-----BEGIN CERTIFICATE-----")) {
            cert = cert.replaceAll("-----BEGIN CERTIFICATE-----", "");
            cert = cert.replaceAll("-----END CERTIFICATE-----", "");
        }
        this.cert = init(Base64.decodeBase64(cert));
    }

    /**
     * Parses the bytes through init, so a parse failure surfaces as CertApiException rather than
     * CertificateException.
     */
    public Certificate(byte[] cert) throws CertApiException {
        this.cert = init(cert);
    }

    /**
     * Wraps an already parsed certificate as is, without re-parsing it.
     */
    public Certificate(X509Certificate cert){
        this.cert = cert;
    }
    /**
     * Parses with the named provider's X.509 factory when it is installed, else with the platform
     * default. A CertificateException is logged and rethrown as CertApiException with the original
     * as cause; a successful parse returns the certificate.
     */
    private X509Certificate init(byte[] cert) throws CertApiException {
        X509Certificate x509Certificate = null;
        String errorMsg = "";
        Throwable cause = null;
        try {
            CertificateFactory certFact = null;
            if(smProvider == null){
                certFact = CertificateFactory.getInstance("X.509");
            }
            else {
                certFact = CertificateFactory.getInstance("X.509", smProvider);
            }
            ByteArrayInputStream bais = new ByteArrayInputStream(cert);
            x509Certificate = (X509Certificate) certFact.generateCertificate(bais);
        } catch (CertificateException e) {
            errorMsg = "证书构造方法异常";
            cause = e;
            log.error(errorMsg, cause);
        }

        if (cause != null) {
            throw new CertApiException(errorMsg, cause);
        }
        return x509Certificate;
    }

    /**
     * Rejects any non-X.509 certificate type with a CertificateException that has no message, so
     * an instance built here never wraps a null certificate.
     */
    protected Certificate(java.security.cert.Certificate cert) throws CertificateException {
        if (cert instanceof X509Certificate) {
            this.cert = (X509Certificate) cert;
        }
        else {
            throw new CertificateException();
        }
    }

    /**
     * Returns the wrapped instance itself, the same object this class signs, encrypts and verifies
     * with.
     */
    public X509Certificate getCert() {
        return this.cert;
    }

    /**
     * Signs "LOGONDATA" followed by the input as encapsulated CMS through getCmsSignedData and
     * returns that object's toString form. The RuntimeException for input that is too long is not
     * in the catch list, so it reaches the caller unwrapped. A CertApiException from the key
     * lookup also passes through as is.
     */
    public String signLogondata(String logondata) throws CertApiException {
        String sign = null;
        String errorMsg = "";
        Throwable cause = null;

        try {
            // Counts bytes in the platform default charset, not characters; with a UTF-8 default,
            // six Chinese characters take 18 bytes and are rejected.
            if (logondata.getBytes().length > 16) {
                throw new RuntimeException("签名数据大于16字节");
            }
            String encDataStr = "LOGONDATA" + logondata;
            sign = getCmsSignedData(encDataStr).toString();
        } catch (OperatorCreationException e) {
            errorMsg = "签名异常";
            cause = e;
            log.error(errorMsg, cause);
        } catch (UnrecoverableKeyException e) {
            errorMsg = "签名异常";
            cause = e;
            log.error(errorMsg, cause);
        } catch (NoSuchAlgorithmException e) {
            errorMsg = "签名异常";
            cause = e;
            log.error(errorMsg, cause);
        } catch (KeyStoreException e) {
            errorMsg = "签名异常";
            cause = e;
            log.error(errorMsg, cause);
        } catch (IOException e) {
            errorMsg = "签名异常";
            cause = e;
            log.error(errorMsg, cause);
        } catch (NoSuchProviderException e) {
            errorMsg = "签名异常";
            cause = e;
            log.error(errorMsg, cause);
        } catch (CertificateException e) {
            errorMsg = "签名异常";
            cause = e;
            log.error(errorMsg, cause);
        } catch (CMSException e) {
            errorMsg = "签名异常";
            cause = e;
            log.error(errorMsg, cause);
        }

        if (cause != null) {
            throw new CertApiException(errorMsg, cause);
        }
        return sign;
    }

    /**
     * Upper-case hexadecimal with no leading zeros; serial 255 gives "FF" and serial 4096 gives
     * "1000".
     */
    public String serialNumber() {
        return cert.getSerialNumber().toString(16).toUpperCase();
    }

    /**
     * Uses X500Principal.toString, whose layout can differ from the RFC 2253 getName() string that
     * verify uses to look up the trust CA.
     */
    public String issuer() {
        return cert.getIssuerX500Principal().toString();
    }

    /**
     * Signature algorithm name as the certificate's provider reports it; encryptMessage(String)
     * compares this name with "SM3withSM2" to pick its cipher.
     */
    public String signalg() {
        return cert.getSigAlgName();
    }

    /**
     * Returns the key algorithm name, such as "RSA"; other methods in this class build signature
     * and cipher names from the same string.
     */
    public String publickey() throws Exception {
        return cert.getPublicKey().getAlgorithm();
    }

    /**
     * A result of -1 means getKeyLength did not recognise the key type; a notice goes to standard
     * output and -1 is still returned.
     */
    public int publickeylength() throws Exception {
        int keyLength = getKeyLength(cert.getPublicKey());
        if(keyLength == -1){
            System.out.println("无此证书类型");
        }
        return keyLength;
    }

    /**
     * An RSA key reports its modulus bit length, DSA and DH keys the bit length of prime P, and a
     * key whose algorithm is exactly "SM2" a fixed 256; any other key gives -1. A 2048-bit RSA
     * modulus gives 2048.
     */
    public int getKeyLength(PublicKey pubKey)throws Exception{

           if(pubKey instanceof java.security.interfaces.RSAKey){       //根据公钥的类型进行判断
              return ((RSAKey) pubKey).getModulus().bitLength();
           }else if(pubKey instanceof java.security.interfaces.DSAKey){
                   return ((java.security.interfaces.DSAKey) pubKey).getParams().getP().bitLength();
           }else {
                   if(pubKey instanceof javax.crypto.interfaces.DHKey) return ((DHKey) pubKey).getParams().getP().bitLength();
               else {
                   if("SM2".equals(pubKey.getAlgorithm())) return 256;
                   else return -1;
               }

           }

   }

    public Date notBefore() throws Exception  {
        return cert.getNotBefore();
    }

    public Date notAfter() {
        return cert.getNotAfter();
    }

    public String subject() {
        return cert.getSubjectX500Principal().toString();
    }

    /**
     * Maps each set bit of the certificate's KeyUsage array to its name; {true, false, true,
     * false, ...} yields ["digitalSignature", "keyEncipherment"]. Returns null when the
     * certificate has no key usage extension, and an empty array when the extension is present but
     * no bit is set.
     */
    public String[] keyUsage() {
        // The names are in bit order 0 to 8, so index i here must match bit i of getKeyUsage.
        String [] keyUsage = { "digitalSignature", "nonRepudiation" , "keyEncipherment" ,"dataEncipherment",
                "keyAgreement","keyCertSign","cRLSign" ,"encipherOnly","decipherOnly" };
        List<String> keyUsagenow = new ArrayList<String>();
        boolean[] bKeyUsage = cert.getKeyUsage();
        String [] usage;
        if(bKeyUsage==null){
            return null;
        }
        else {
            for(int i = 0; i<9; i++){
                if(bKeyUsage[i])
                    keyUsagenow.add(keyUsage[i]);
            }
            usage = new String[keyUsagenow.size()];
            for(int i = 0; i<keyUsagenow.size(); i++){
                usage[i] = keyUsagenow.get(i);
            }
        }
        return usage;
    }

    /**
     * Returns the extended key usage OIDs as dotted strings in certificate order, or null when the
     * extension is absent. An extension that cannot be parsed is logged and rethrown as
     * CertApiException.
     */
    public String[] extededKeyUsage() throws CertApiException {
        String [] extededKeyUsage = null;
        String errorMsg = "";
        Throwable cause = null;
          try{
         List<String> list = cert.getExtendedKeyUsage();
         if(list != null) {
             extededKeyUsage = new String[list.size()];
        for(int i = 0; i<list.size(); i++){
            extededKeyUsage[i] = list.get(i);
        }}
        } catch (CertificateParsingException e) {
            errorMsg = "获取证书扩展密钥用法异常";
            cause = e;
            log.error(errorMsg, cause);
        }
        if (cause != null) {
            throw new CertApiException(errorMsg, cause);
        }
        return extededKeyUsage;
    }

    public String crlUrl() throws IOException, CertificateException, CRLException {
        byte [] extData = cert.getExtensionValue("2.5.29.31");
        if (extData == null){
            return "";
        }
        ASN1InputStream ai = new ASN1InputStream(extData);
        DERObject d = ai.readObject();
        // getExtensionValue returns a DER OCTET STRING whose contents hold the CRLDistPoint
        // sequence, so the value is unwrapped twice.
        ASN1Sequence seq = ASN1Sequence.getInstance(ASN1OctetString.getInstance(d).getOctets());
        // Only the first distribution point is read; any further points are ignored.
        String s = CRLDistPoint.getInstance(seq).getDistributionPoints()[0].getDistributionPoint().getName().toString();

        if(s.indexOf("http://")== -1){
            return "";
        }
        s = s.substring(s.indexOf("http://") , s.length() - 2);

        return s;
    }
    
    
    /**
     * 对明文进行CMS签名
     *
     * @param plaintext   需要签名的明文,不可以是文件的InputStream
     * @param encapsulate true封装原文，false不封装原文
     *
     * @return 签名的base64字符串
     * @throws CertApiException 如果License校验失败或签名过程发生异常则抛出
     */
    public String signMessage(String plaintext , boolean encapsulate) throws CertApiException   {
        String sign = null;
        String errorMsg = "";
        Throwable cause = null;
        try {
                // String.matches needs the whole issuer string to match the configured regular
                // expression. The CertApiException thrown here is caught below and wrapped again
                // under the generic signing message, without being logged.
                if(!issuer().matches(licenseConfig.getIssuer())){throw new CertApiException("您的License不是有效的，请购买有效License！");}
                // The key and provider come from the key store that holds this certificate; for a
                // software key store the provider is null and is passed on as null.
                Certificate.KeyAndProvider keyAndProvider = getKeyAndProvider();
                PrivateKey privateKey = keyAndProvider.getPrivateKey();
                Provider provider = keyAndProvider.getProvider();
                // The plaintext is turned into bytes with the platform default charset before
                // signing.
                CMSSignedData cmsSignedData = CMSOperatorUtils.generateSignedData(plaintext.getBytes(), privateKey, cert, provider, encapsulate);
                // The result is Base64 of the DER-encoded ContentInfo.
                sign = Base64.encodeBase64String(cmsSignedData.getContentInfo().getEncoded("DER"));
        }  catch (OperatorCreationException e) {
            errorMsg = "签名异常";
            cause = e;
            log.error(errorMsg, cause);
        } catch (IOException e) {
            errorMsg = "签名异常";
            cause = e;
            log.error(errorMsg, cause);
        } catch (UnrecoverableKeyException e) {
            errorMsg = "签名异常";
            cause = e;
            log.error(errorMsg, cause);
        } catch (NoSuchAlgorithmException e) {
            errorMsg = "签名异常";
            cause = e;
            log.error(errorMsg, cause);
        }  catch (CertificateEncodingException e) {
            errorMsg = "签名异常";
            cause = e;
            log.error(errorMsg, cause);
        } catch (CertApiException e) {
            errorMsg = "签名异常";
            cause = e;
        } catch (KeyStoreException e) {
            errorMsg = "签名异常";
            cause = e;
            log.error(errorMsg, cause);
        } catch (CMSException e) {
            errorMsg = "签名异常";
            cause = e;
            log.error(errorMsg, cause);
        } 
        if (cause != null) {
            throw new CertApiException(errorMsg, cause);
        }
        return sign;
    }
    
	/**
	 * The bytes pass through a String in the platform default charset, so what gets signed is that
	 * String's re-encoding by the other overload.
	 */
	public String signMessage(byte[] plaintext, boolean encapsulate) throws CertApiException {
		String strPlaintext = new String(plaintext);
		return signMessage(strPlaintext, encapsulate);
	}
    
    

    /**
     * Reads the whole stream into memory, closes it, and returns a detached CMS signature from
     * signMessage; hash is only checked and never passed on. The hash must be "SM3" exactly when
     * the key is SM2, and "SHA256" is refused. An RSA key with "SHA1" passes, while an SM2 key
     * with "sm3" fails, because the comparison here is case-sensitive.
     */
    public String signP7(InputStream is, String hash) throws Exception {
        String algorithm = cert.getPublicKey().getAlgorithm();
        if (hash.equals("SM3") && !algorithm.equals("SM2") || (!hash.equals("SM3") && algorithm.equals("SM2"))) {
            throw new Exception("hash算法与证书不匹配");
        }
        if (hash.equals("SHA256")){
            throw new Exception("当前系统尚不支持SHA256算法");
        }
        String sign =null;
        try {
            byte[] plaintext = Streams.readAll(is);
            is.close();
            sign = signMessage(plaintext,false);
        } catch (IOException e) {
            throw new CertApiException("签名异常", e);
        }
        return sign;
    }

    /**
     * Makes a plain, non-CMS signature named hash + "With" + key algorithm and returns it in
     * Base64; "sm3" with an SM2 key becomes "SM3WithSM2", and "SHA1" with an RSA key becomes
     * "SHA1WithRSA".
     */
    public String signMessageRaw(byte[] plaintext,String hash) throws CertApiException, NoSuchAlgorithmException {


            String sign = null;
            String errorMsg = "";
            Throwable cause = null;
            try {
                if(!issuer().matches(licenseConfig.getIssuer())){throw new CertApiException("您的License不是有效的，请购买有效License！");}
                // The hash is upper-cased before the checks, so unlike signP7 and verifyRaw the
                // name is case-insensitive here.
                hash = hash.toUpperCase();
                // The key lookup runs before the hash checks, so a key store failure is reported
                // even when the hash would also be rejected.
                Certificate.KeyAndProvider keyAndProvider = getKeyAndProvider();
                PrivateKey privateKey = keyAndProvider.getPrivateKey();
                Provider provider = keyAndProvider.getProvider();
                String algorithm = cert.getPublicKey().getAlgorithm();
                // The mismatch and SHA256 refusals throw a plain Exception, which only the last
                // catch below handles.
                if (hash.equals("SM3") && !algorithm.equals("SM2") || (!hash.equals("SM3") && algorithm.equals("SM2"))) {
                    throw new Exception("hash算法与证书不匹配");
                }

                // Only non-SM2 keys reach this check, since SM2 keys have already been required to
                // use SM3.
                if (hash.equals("SHA256")){
                    throw new Exception("当前系统尚不支持SHA256算法");
                }
                String alg = hash+"With"+algorithm;

                Signature sig = null;
                // A null provider, meaning a software key store, lets JCA pick the first installed
                // provider that supports the name.
                if (provider == null) {
                    sig = Signature.getInstance(alg);
                } else {
                    sig =  Signature.getInstance(alg, provider);
                }
                sig.initSign(privateKey);
                sig.update(plaintext);
                byte[] signedData = sig.sign();
                sign = Base64.encodeBase64String(signedData);
            }catch (UnrecoverableKeyException e) {
                errorMsg = "签名异常";
                cause = e;
                log.error(errorMsg, cause);
            } catch (NoSuchAlgorithmException e) {
                errorMsg = "签名异常";
                cause = e;
                log.error(errorMsg, cause);
            } catch (CertApiException e) {
                errorMsg = "签名异常";
                cause = e;
            } catch (KeyStoreException e) {
                errorMsg = "签名异常";
                cause = e;
                log.error(errorMsg, cause);
            } catch (InvalidKeyException e){
                errorMsg = "签名异常";
                cause = e;
                log.error(errorMsg, cause);
            } catch (SignatureException e) {
                errorMsg = "签名异常";
                cause = e;
                log.error(errorMsg, cause);
            } catch (Exception e){
                // errorMsg stays empty on this path, so the wrapper is built with an empty message
                // and the original exception as cause.
                cause = e;
                log.error(errorMsg, cause);
            }
            if (cause != null) {
                throw new CertApiException(errorMsg, cause);
            }

        return sign;
    }

    /**
     * Reads the stream fully into memory and closes it after a successful read, then delegates to
     * signMessageRaw; a read failure becomes CertApiException.
     */
    public String signFileRaw(InputStream is,String hash) throws CertApiException, NoSuchAlgorithmException {
        byte[] plaintext= new byte[0];
        try {
            plaintext = Streams.readAll(is);
            is.close();
        } catch (IOException e) {
            throw new CertApiException("签名异常", e);
        }
        String sign = signMessageRaw(plaintext,hash );
        return sign;
    }

    /**
     * Checks a raw signature against the certificate public key, using hash + "With" + key
     * algorithm. The hash name is not upper-cased, and a hash/key mismatch returns false instead
     * of throwing. getKeyAndProvider is still called to get the provider, so the key store lookup
     * must succeed even though only the public key is used.
     */
    public boolean verifyRaw(byte[] SignedData,byte[] plainText, String hash) throws CertApiException {
        String errorMsg = "";
        Throwable cause = null;
        try {
            Certificate.KeyAndProvider keyAndProvider = getKeyAndProvider();
            Provider provider = keyAndProvider.getProvider();
            String algorithm = cert.getPublicKey().getAlgorithm();
            if (hash.equals("SM3") && !algorithm.equals("SM2") || (!hash.equals("SM3") && algorithm.equals("SM2"))) {
                return  false;
            }
            String alg = hash+"With"+algorithm;

            Signature sig = null;
            if (provider == null) {
                sig = Signature.getInstance(alg);
            } else {
                sig =  Signature.getInstance(alg, provider);
            }
            sig.initVerify(cert.getPublicKey());
            sig.update(plainText);
            // A signature that does not match falls through to the final return false; only
            // exceptions produce CertApiException.
            if( sig.verify(SignedData))return true;

        } catch (InvalidKeyException e) {
            errorMsg = "验签异常";
            cause = e;
            log.error(errorMsg, cause);
        } catch (SignatureException e) {
            errorMsg = "验签异常，选择的hash算法和签名时选择的hash算法不一致";
            cause = e;
            log.error(errorMsg, cause);
        } catch (NoSuchAlgorithmException e) {
            errorMsg = "验签异常";
            cause = e;
            log.error(errorMsg, cause);
        } catch (UnrecoverableKeyException e) {
            errorMsg = "验签异常";
            cause = e;
            log.error(errorMsg, cause);
        } catch (KeyStoreException e) {
            errorMsg = "验签异常";
            cause = e;
            log.error(errorMsg, cause);
        }
        if (cause != null) {
            throw new CertApiException(errorMsg, cause);
        }
        return  false;
    }

    /**
     * Reads the whole stream and closes it after a successful read, then verifies through
     * verifyRaw; a read failure becomes CertApiException.
     */
    public boolean verifyFileRaw(byte[] SignedData,InputStream is, String hash) throws CertApiException {

        byte[] plaintext= new byte[0];
        try {
            plaintext = Streams.readAll(is);
            is.close();
        } catch (IOException e) {
            throw new CertApiException("验签异常", e);
        }
        return verifyRaw(SignedData,plaintext,hash);
    }

    /**
     * Builds a CMS enveloped message for this certificate's holder from the UTF-8 bytes of origin
     * and returns Base64 of its DER ContentInfo. The CertApiException for a license mismatch is
     * not among the caught types, so it reaches the caller directly with its own message.
     */
    public String encryptMessage(String origin) throws CertApiException {
        String enc = null;
        String errorMsg = "";
        Throwable cause = null;
        try {
                if(!issuer().matches(licenseConfig.getIssuer())){throw new CertApiException("您的License不是有效的，请购买有效License！");}
                ASN1ObjectIdentifier encryptionAlg = null;

                // Triple DES CBC is the default; SM4 is used only when the signature algorithm
                // name is exactly "SM3withSM2", so the choice follows the certificate's signature
                // algorithm, not its key type.
                encryptionAlg = CMSAlgorithm.DES_EDE3_CBC;
                if ("SM3withSM2".equals(cert.getSigAlgName())) {
                    encryptionAlg = CMSAlgorithm.SM4;
                }

                CMSEnvelopedData cmsEnvelopedData = CMSOperatorUtils.generateEnvelopedData(origin.getBytes("UTF-8"), cert, encryptionAlg, false);
                enc = Base64.encodeBase64String(cmsEnvelopedData.getContentInfo().getEncoded("DER"));
        } catch (CertificateEncodingException e) {
            errorMsg = "加密异常";
            cause = e;
            log.error(errorMsg, cause);
        } catch (CMSException e) {
            errorMsg = "加密异常";
            cause = e;
            log.error(errorMsg, cause);
        } catch (IOException e) {
            errorMsg = "加密异常";
            cause = e;
            log.error(errorMsg, cause);
        }
        if (cause != null) {
            throw new CertApiException(errorMsg, cause);
        }
        return enc;
    }

    /**
     * Always uses triple DES CBC whatever the key type, and returns the bytes of
     * cmsEnvelopedData.getEncoded() without Base64, so its output differs in form from the String
     * overload. As there, a license mismatch propagates directly.
     */
    public byte[] encryptMessage(byte[] origin) throws CertApiException {
        byte[] enc =null;
        String errorMsg = "";
        Throwable cause = null;
        try {
                if(!issuer().matches(licenseConfig.getIssuer())){throw new CertApiException("您的License不是有效的，请购买有效License！");}
                ASN1ObjectIdentifier encryptionAlg = org.bouncycastle.cms.CMSAlgorithm.DES_EDE3_CBC;

                CMSEnvelopedData cmsEnvelopedData = CMSOperatorUtils.generateEnvelopedData(origin, cert, encryptionAlg, false);
                enc =  cmsEnvelopedData.getEncoded();
        } catch (CertificateEncodingException e) {
            errorMsg = "加密异常";
            cause = e;
            log.error(errorMsg, cause);
        } catch (CMSException e) {
            errorMsg = "加密异常";
            cause = e;
            log.error(errorMsg, cause);
        } catch (IOException e) {
            errorMsg = "加密异常";
            cause = e;
            log.error(errorMsg, cause);
        }
        if (cause != null) {
            throw new CertApiException(errorMsg, cause);
        }
        return enc;
    }
    /*****
     * 使用证书公钥加密
     */
    public byte[] encryptRaw(byte[] origin) throws CertApiException {
        byte[] encrypt = null;
        String errorMsg = "";

        Throwable cause = null;
        try {
            Certificate.KeyAndProvider keyAndProvider = getKeyAndProvider();
            Provider provider = keyAndProvider.getProvider();

            PublicKey publicKey = cert.getPublicKey();
            System.out.println(publicKey.getEncoded().length);
            String algorithm = cert.getPublicKey().getAlgorithm();
            //验证原文长度 RSA长度不能超过模长-11
            if(algorithm.equals("RSA")){
                KeyFactory keyFact = KeyFactory.getInstance("rsa");
                RSAPublicKeySpec keySpec= keyFact.getKeySpec(cert.getPublicKey(), RSAPublicKeySpec.class);
                BigInteger prime = keySpec.getModulus();//模长
                // Rounds the bit length up to whole bytes: 2048 bits give (2048 + 7) / 8 = 256,
                // and 2047 bits also give 256.
                int len = (prime.bitLength() + 7) / 8;
                int originLength = origin.length;
                if(originLength>len-11){
                    throw new Exception();
                }
            }

            Cipher cipher = null;
            if(provider == null){
                cipher = Cipher.getInstance(algorithm);
            }
            else {
                cipher = Cipher.getInstance(algorithm,provider);
            }
            // The mode constant comes from javax.crypto.Cipher, while the instance is the
            // project's own Cipher class.
            cipher.init(javax.crypto.Cipher.ENCRYPT_MODE, publicKey);
            encrypt = cipher.doFinal(origin);
        }
        catch (NoSuchAlgorithmException e) {
                errorMsg = "加密异常";
                cause = e;
                log.error(errorMsg, cause);
        }  catch (NoSuchPaddingException e) {
                errorMsg = "加密异常";
                cause = e;
                log.error(errorMsg, cause);
        } catch (IllegalBlockSizeException e) {
                errorMsg = "加密异常";
                cause = e;
                log.error(errorMsg, cause);
        } catch (BadPaddingException e) {
                errorMsg = "加密异常";
                cause = e;
                log.error(errorMsg, cause);
        } catch (InvalidKeyException e) {
                errorMsg = "加密异常";
                cause = e;
                log.error(errorMsg, cause);
        } catch (UnrecoverableKeyException e) {
                errorMsg = "加密异常";
                cause = e;
                log.error(errorMsg, cause);
        } catch (CertApiException e) {
                errorMsg = "加密异常";
                cause = e;
                log.error(errorMsg, cause);
        } catch (KeyStoreException e) {
                errorMsg = "加密异常";
                cause = e;
                log.error(errorMsg, cause);
        } catch (InvalidKeySpecException e) {
                errorMsg = "加密异常，获取证书RSA公钥长度异常";
                cause = e;
                log.error(errorMsg, cause);
        }
        catch (Exception e){
                errorMsg = "加密异常，所加密的数据长度过长";
                cause = e;
                log.error(errorMsg, cause);
        }
        if (cause != null) {
            throw new CertApiException(errorMsg, cause);
        }
        return encrypt;
    }

    /*****
     * 使用证书对应的私钥解密
     */
    public byte[] decryptRaw(byte[] data) throws CertApiException {
        byte[] decrypt = null;
        String errorMsg = "";
        Throwable cause = null;

        try {
            Certificate.KeyAndProvider keyAndProvider = getKeyAndProvider();

            PrivateKey privateKey = keyAndProvider.getPrivateKey();

            Provider provider = keyAndProvider.getProvider();

            String algorithm = cert.getPublicKey().getAlgorithm();

            Cipher cipher = null;
            if(provider == null){
                 cipher = Cipher.getInstance(algorithm);
            }
            else {
                 cipher = Cipher.getInstance(algorithm,provider);
            }
            cipher.init(javax.crypto.Cipher.DECRYPT_MODE, privateKey);
            decrypt = cipher.doFinal(data);
        } catch (NoSuchAlgorithmException e) {
                errorMsg = "解密异常";
                cause = e;
                log.error(errorMsg, cause);
        }  catch (NoSuchPaddingException e) {
                errorMsg = "解密异常";
                cause = e;
                log.error(errorMsg, cause);
        } catch (IllegalBlockSizeException e) {
                errorMsg = "解密异常";
                cause = e;
                log.error(errorMsg, cause);
        } catch (BadPaddingException e) {
                errorMsg = "解密异常";
                cause = e;
                log.error(errorMsg, cause);
        } catch (InvalidKeyException e) {
                errorMsg = "解密异常";
                cause = e;
                log.error(errorMsg, cause);
        } catch (UnrecoverableKeyException e) {
                errorMsg = "解密异常";
                cause = e;
                log.error(errorMsg, cause);
        } catch (CertApiException e) {
                errorMsg = "解密异常";
                cause = e;
                log.error(errorMsg, cause);
        } catch (KeyStoreException e) {
                errorMsg = "解密异常";
                cause = e;
                log.error(errorMsg, cause);
        }
        if (cause != null) {
            throw new CertApiException(errorMsg, cause);
        }

        return decrypt;
    }
    
    
    /**
     * Removes this certificate's entry from the key store that CertStore.byCert finds for it.
     * Returns false when the store has no alias for the certificate or deleteEntry fails. Encoding
     * errors and a KeyStoreException from the alias lookup are wrapped in CertApiException.
     */
    public boolean delete() throws CertApiException {
        String errorMsg = "";
        Throwable cause = null;
        try {

            CertStore certStore = CertStore.byCert(new Certificate(this.cert.getEncoded()));
            KeyStore keyStore = certStore.getKeyStore();
            String alias = keyStore.getCertificateAlias(this.cert);
            if (alias == null) {
                return false;
            }
            try {
                keyStore.deleteEntry(alias);
            } catch (KeyStoreException kes) {
                return false;
            } 
        } catch (CertificateException e) {
            errorMsg = "删除异常";
            cause = e;
            log.error(errorMsg, cause);
        } catch (KeyStoreException e) {
            errorMsg = "删除异常";
            cause = e;
            log.error(errorMsg, cause);
        }

        if (cause != null) {
            throw new CertApiException(errorMsg, cause);
        }
        return true;
    }
    
    
    /**
     * Same checks as verify(Date), using the current time for the validity window.
     */
    public boolean verify() throws CertApiException, CRLException {
        return verify(new Date());
    }
    /**
     * With no trust CA configuration, only the validity dates are checked. Otherwise the issuer
     * must be a configured trust CA that signed this certificate, and when enabled its status is
     * checked by CRL or OCSP. Signature failures, CRL problems and bad OCSP answers return false;
     * validity errors, an untrusted issuer, and parse, I/O or OCSP errors throw CertApiException.
     * date drives only the validity check, while CRL freshness uses the current clock.
     */
    public boolean verify(Date date) throws CertApiException, CRLException {
        boolean result = true;
        String errorMsg = "";
        Throwable cause = null;
        X509Certificate certCA = null;
        try {
            try {
                cert.checkValidity(date);
            } catch (CertificateNotYetValidException e) {
                throw new CertApiException("证书未生效", e);
            } catch (CertificateExpiredException e) {
                throw new CertApiException("证书已过期", e);
            }


            if (TCA.getTrustCAConfig() != null) {
                String issuerName = cert.getIssuerX500Principal().getName();
                // Looks up the trust CA by the issuer's RFC 2253 name from getName().
                TrustCABean trustCABean = TCA.getTrustCAConfig().getTrustCA(issuerName);
                if (trustCABean == null) {
                    throw new CertApiException("证书不是可信的CA颁发");
                }
                // The CA certificate is parsed again through init, so the same certificate factory
                // handles both certificates.
                certCA = init(trustCABean.getCaCert().getEncoded());
                // Rejects a configured CA whose subject differs from this certificate's issuer.
                if(!certCA.getSubjectX500Principal().equals(cert.getIssuerX500Principal())){
                    throw new CertApiException("证书不是可信的CA不匹配");
                }
                try {
                    // Any signature or provider failure here returns false rather than throwing; a
                    // CertificateException from verify goes to the outer catch and is wrapped.
                    cert.verify(certCA.getPublicKey());

                } catch (NoSuchAlgorithmException e) {
                    return false;
                } catch (InvalidKeyException e) {
                    return false;
                } catch (NoSuchProviderException e) {
                    return false;
                } catch (SignatureException e) {
                    return false;
                }

                //初始化CRL
                this.crlContext = new CRLContext();
                // Each call builds a new context, and the retry values are passed to it as they
                // stand.
                this.crlContext.setRetryPolicy(new int[]{6, 6, 6});
                // 每个CA一个CRL文件, named by the CA's serial number
                this.crlContext.setCrlFilePath(TCA.class.getResource("/").getPath()
                        + certCA.getSerialNumber().toString(16).toUpperCase() + "_certTCA.crl");
                this.crlContext.setCrlUrl(trustCABean.getCheckUrl().toString());
                this.crlContext.setCaCert(certCA);

                // Status checking is optional for each CA; when it is off, a valid CA signature is
                // enough.
                if (!trustCABean.getCheckStatus()) {
                    return true;//无需检查证书状态
                }
                // The mode must equal "crl" exactly; any other value selects OCSP.
                if (trustCABean.getCheckMode().equals("crl")) {
                    File crlFile = new File(this.crlContext.getCrlFilePath());
                    if (!crlFile.exists()) {
                        log.debug("未能在[" + this.crlContext.getCrlFilePath()+ "]下找到CRL文件");
                        System.out.println("CRLFilePath:"+this.crlContext.getCrlFilePath());
                        // The CRL is downloaded through the context; if it comes back null,
                        // crl.verify below throws and its catch-all returns false.
                        crl = this.crlContext.getX509CRL();
                    }
                    else {
                        // The cached file is used only while the current time lies strictly
                        // between its thisUpdate and nextUpdate.
                        crl = CRLContext.getInstanceFromFile(this.crlContext.getCrlFilePath());
                        Date now = new Date();
                        if(now.after(crl.getThisUpdate()) && now.before(crl.getNextUpdate())) {
                            if(crl==null){
                                log.debug("获取CRL失败");
                                return false;
                            }
                        }
                        else{
                            // Outside that window the file is ignored and a new CRL is fetched; a
                            // null result returns false.
                            crl = this.crlContext.getX509CRL();
                            log.debug("CRL文件过期,需要重新下载有效的CRL文件");
                            // The fresh CRL, when there is one, is checked below.
                            if (crl == null) {
                                return false;
                            }
                        }
                    }
                    try {
                        // Any exception, including a CRL signed by a key other than the CA's,
                        // makes the result false.
                        crl.verify(certCA.getPublicKey());
                    }catch (Exception e){
                        log.debug("当前CRL[" + cert.getSubjectX500Principal().getName() + "]," + "不是CA颁发的有效CRL");
                        return false;
                    }
                    // A revoked certificate gives false; if it is not listed, result keeps its
                    // initial true.
                    if (crl.isRevoked(cert)) {
                        log.debug("用户证书[" + cert.getSubjectX500Principal().getName() + "]," +"已被吊销");
                        return false;
                    }
                } else {
                    cert.getIssuerDN().getName();
                    // The request names this certificate by the trust CA certificate and its
                    // serial, and it goes to the same check URL the CRL mode downloads from.
                    OCSPReq ocspReq = OCSPOperatorUtils.generateOCSPRequest(trustCABean.getCaCert(), cert.getSerialNumber());
                    OCSPResp ocspResp = sendOCSPRequest(trustCABean.getCheckUrl(), ocspReq);
                    // SUCCESSFUL defers to isOCSPStatusGood and each named error status gives
                    // false; any other code hits default and leaves result true.
                    switch (ocspResp.getStatus()) {
                        case OCSPResp.SUCCESSFUL:
                            result = isOCSPStatusGood(ocspResp, certCA);
                            break;
                        case OCSPResp.MALFORMED_REQUEST:
                            result = false;
                            break;
                        case OCSPResp.INTERNAL_ERROR:
                            result = false;
                            break;
                        case OCSPResp.TRY_LATER:
                            result = false;
                            break;
                        case OCSPResp.SIG_REQUIRED:
                            result = false;
                            break;
                        case OCSPResp.UNAUTHORIZED:
                            result = false;
                            break;
                        default:
                            break;
                    }
                }
            }

        } catch (CertificateException e) {
            errorMsg = "验证证书异常";
            cause = e;
            log.error(errorMsg, cause);
        } catch (FileNotFoundException e) {
            errorMsg = "验证证书异常";
            cause = e;
            log.error(errorMsg, cause);
        } catch (IOException e) {
            errorMsg = "验证证书异常";
            cause = e;
            log.error(errorMsg, cause);
        } catch (OperatorCreationException e) {
            errorMsg = "验证证书异常";
            cause = e;
            log.error(errorMsg, cause);
        } catch (OCSPException e) {
            errorMsg = "验证证书异常";
            cause = e;
            log.error(errorMsg, cause);
        }

        if (cause != null) {
            throw new CertApiException(errorMsg, cause);
        }
        return result;
    }

    /**
     * Accepts the response only when the CA key signs it directly, or when an embedded responder
     * certificate signed by the CA carries the OCSP-signing extended key usage 1.3.6.1.5.5.7.3.9
     * and signs it. It then finds the single response for this serial and returns true only if
     * that status is GOOD. A response type other than basic, or no matching serial, gives false.
     */
    private boolean isOCSPStatusGood(OCSPResp ocspResp, X509Certificate certCA) throws OCSPException, OperatorCreationException, CertificateException {
        Object responseObject = ocspResp.getResponseObject();
        if (!(responseObject instanceof BasicOCSPResp)) {
            return false;
        }
        BasicOCSPResp basicResp = (BasicOCSPResp) responseObject;
        JcaContentVerifierProviderBuilder verifierBuilder = new JcaContentVerifierProviderBuilder();
        boolean signed = basicResp.isSignatureValid(verifierBuilder.build(certCA.getPublicKey()));
        X509CertificateHolder[] responderCerts = basicResp.getCerts();
        // The loop stops as soon as one signature check succeeds.
        for (int i = 0; !signed && responderCerts != null && i < responderCerts.length; i++) {
            try {
                if (!responderCerts[i].isSignatureValid(verifierBuilder.build(certCA.getPublicKey()))) {
                    continue;
                }
            } catch (CertException e) {
                // A responder certificate whose signature cannot be checked is skipped.
                continue;
            }
            List<String> eku = new JcaX509CertificateConverter().getCertificate(responderCerts[i]).getExtendedKeyUsage();
            if (eku != null && eku.contains("1.3.6.1.5.5.7.3.9")) {
                signed = basicResp.isSignatureValid(verifierBuilder.build(responderCerts[i]));
            }
        }
        if (!signed) {
            return false;
        }
        SingleResp[] singleResps = basicResp.getResponses();
        for (int i = 0; i < singleResps.length; i++) {
            if (cert.getSerialNumber().equals(singleResps[i].getCertID().getSerialNumber())) {
                // BouncyCastle represents the GOOD status as null, so a reference comparison is
                // enough.
                return singleResps[i].getCertStatus() == CertificateStatus.GOOD;
            }
        }
        return false;
    }

    /**
     * POSTs the DER request as application/ocsp-request, requires HTTP 200, reads the whole body
     * and parses it as an OCSPResp. Any other status throws IOException, which verify wraps; the
     * connection is disconnected in finally on every path.
     */
    private OCSPResp sendOCSPRequest(URL url, OCSPReq ocspReq) throws IOException {

        byte[] responseData = null;
        HttpURLConnection httpConn = null;
        try {
            httpConn = (HttpURLConnection) url.openConnection();
            httpConn.setDoOutput(true);
            httpConn.setRequestMethod("POST");
            httpConn.setRequestProperty("Content-Type", "application/ocsp-request");
            httpConn.connect();
            //发送ocsp请求
            OutputStream os = httpConn.getOutputStream();
            os.write(ocspReq.getEncoded());
            os.close();
            //接收ocsp响应
            if (httpConn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP 响应错误。ResponseCode=[" + httpConn.getResponseCode() + "]");
            }
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            InputStream inputStream = httpConn.getInputStream();
            byte[] tmpBuf = new byte[1024];
            int n = 0;
            // read returns -1 at end of stream, and with a non-empty buffer it never returns 0
            // before that.
            while ((n = inputStream.read(tmpBuf)) > 0) {
                output.write(tmpBuf, 0, n);
            }
            output.flush();
            inputStream.close();
            responseData = output.toByteArray();
        } finally {
            if (httpConn != null) {
                httpConn.disconnect();
            }
        }

        return new OCSPResp(responseData);
    }
    
    /**
     * 根据明文签名，返回一个cms格式的签名数据
     *
     * @return CMSSignedData签名信息对象
     */
    private CMSSignedData getCmsSignedData(String plaintext) throws KeyStoreException, NoSuchProviderException, NoSuchAlgorithmException, UnrecoverableKeyException, OperatorCreationException, CMSException, CertificateException, IOException, CertApiException {
        // Content is always encapsulated, and the text is turned into bytes with the platform
        // default charset.
        Certificate.KeyAndProvider keyAndProvider = getKeyAndProvider();
        PrivateKey privateKey = keyAndProvider.getPrivateKey();
        Provider provider = keyAndProvider.getProvider();
        return CMSOperatorUtils.generateSignedData(plaintext.getBytes(), privateKey, cert, provider, true);
    }
    
    /**
     * Finds the key store through CertStore.byCert(this) and takes the password from the
     * configured entry whose type equals the store's type. The provider is set to null for
     * software key stores, so callers fall back to JCA defaults. The private key is read under the
     * certificate's alias in that store.
     */
    private KeyAndProvider getKeyAndProvider() throws CertApiException, KeyStoreException, UnrecoverableKeyException, NoSuchAlgorithmException {
        CertStore certStore = CertStore.byCert(this);
        KeyStore keyStore = certStore.getKeyStore();
        Provider provider = keyStore.getProvider();
        if (KeyStoreUtils.isSoftKeyStore(keyStore)) {
            provider = null;
        }
        List<KeyStoreBean> list = TCA.getKeyStoreConfig().getKeyStoreList();
        String password = "";
        // The loop has no break, so the last matching entry wins; with no match the password stays
        // empty.
        for (int i = 0; i < list.size(); i ++) {
            if (keyStore.getType().equals(list.get(i).getType())) {
                password = list.get(i).getPassword();
            }
        }
        String alias = keyStore.getCertificateAlias(cert);
        // KeyStore.getKey returns null for an unknown alias, so the pair may carry a null key that
        // fails only when a signer or cipher is initialised.
        PrivateKey privateKey = (PrivateKey) keyStore.getKey(alias, password.toCharArray());
        KeyAndProvider keyAndProvider = new KeyAndProvider(privateKey, provider);
        return keyAndProvider;
    }
    
    /**
     * Pairs a private key with the provider to use it, where a null provider means the platform
     * defaults; nothing changes either field after construction.
     */
    private static class KeyAndProvider {
        private PrivateKey privateKey;
        private Provider provider;

        private KeyAndProvider(PrivateKey privateKey, Provider provider) {
            this.privateKey = privateKey;
            this.provider = provider;
        }

        public PrivateKey getPrivateKey() {
            return privateKey;
        }

        public Provider getProvider() {
            return provider;
        }
    }


}
