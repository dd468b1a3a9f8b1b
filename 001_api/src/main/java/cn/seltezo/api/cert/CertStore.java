/*
 * Wraps the JDK KeyStores listed in TCA's key-store configuration and offers certificate listing,
 * certificate and key installation, and PKCS#10 request generation over them. The static
 * initializer asks getInstance for a store for each configured entry and keeps them in
 * keystoreList, which listAllCerts and byCert scan. The static field instance holds the store
 * getInstance built last, and every installCert overload writes into it. Passwords come from the
 * same configuration through getKeyStorePass. Non-soft stores reuse existing key pairs tracked in
 * aliasWithKey, while soft stores get a new pair stored under the SHA-1 hex of its public key.
 */
package cn.seltezo.api.cert;

import cn.seltezo.crypto.Cipher;
import cn.seltezo.security.KeyStoreUtils;
import cn.seltezo.security.bc.pkcs.PKCS10OperatorUtils;
import cn.seltezo.util.CodecUtil;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.binary.Hex;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DEREncodable;
import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.operator.OperatorCreationException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * CertApi 证书仓库操作接口
 */

public class CertStore {


    /**
     * Receives each checked failure that the public methods then wrap into a CertApiException.
     */
    private static final Logger log = LoggerFactory.getLogger(CertStore.class);

    /**
     * The store this object wraps. It is created with KeyStore.getInstance(type) and loaded by
     * init before the constructor returns, so its type is the one getInstance compares against.
     */
    private KeyStore keyStore;

    /**
     * 单例实例
     */
    private static CertStore instance;

    /**
     * Per-alias key-pair state for non-soft stores, read by the single-certificate installCert and
     * by the three genCsr overloads that claim a free pair. Nothing in this class adds entries, so
     * an alias must be registered before those paths reach it.
     */
    private static Map<String,KeyPairInfo> aliasWithKey = new HashMap<String, KeyPairInfo>();

    /**
     * Shared by all instances and reloaded from TCA by every constructor call; its issuer value is
     * used as a regular expression by listCerts and listAllCerts.
     */
    private static LicenseConfig licenseConfig;

    /**
     * 私有构造方法
     * @throws IOException
     * @throws NoSuchProviderException
     * @throws NoSuchAlgorithmException
     * @throws CertificateException
     * @throws KeyStoreException
     */
    private CertStore(String type) throws KeyStoreException, NoSuchProviderException, CertificateException, NoSuchAlgorithmException, IOException {
        // Assigned through this although the field is static, so building any store refreshes the
        // configuration seen by every store.
        this.licenseConfig = TCA.getLicenseConfig();
        //获取KeyStore实例
        keyStore = KeyStore.getInstance(type);
        //初始化密钥库
        init(type, keyStore);
    }

    /**
     * 获取CertStore单例
     *
     * @return CertApiContext
     * @throws CertApiException
     */
    public static CertStore getInstance(String type) throws CertApiException {
        // Reuses the current singleton only when its store has the requested type; otherwise a new
        // store is built and replaces it. For example, getInstance("JKS") then
        // getInstance("PKCS12") leaves instance on the PKCS12 store, and a later
        // getInstance("JKS") builds and loads a JKS store again. If the constructor fails,
        // instance keeps its previous value because the assignment never happens, the failure is
        // logged, and a single CertApiException carrying it is thrown.
        String errorMsg = "";
        Throwable cause = null;
        try {
            if (instance == null) {
                instance = new CertStore(type);
            } else {
                // The comparison is case-sensitive String.equals, so "jks" and "JKS" count as
                // different stores here even though KeyStore.getInstance accepts either spelling.
                if (!instance.getKeyStore().getType().equals(type)) {
                    instance = new CertStore(type);
                }
            }
        } catch (IOException e) {
            errorMsg = "获取CertStore单例异常";
            cause = e;
            log.error(errorMsg, cause);

        } catch (CertificateException e) {
            errorMsg = "获取CertStore单例异常";
            cause = e;
            log.error(errorMsg, cause);
        } catch (NoSuchAlgorithmException e) {
            errorMsg = "获取CertStore单例异常";
            cause = e;
            log.error(errorMsg, cause);
        } catch (KeyStoreException e) {
            errorMsg = "获取CertStore单例异常";
            cause = e;
            log.error(errorMsg, cause);
        } catch (NoSuchProviderException e) {
            errorMsg = "获取CertStore单例异常";
            cause = e;
            log.error(errorMsg, cause);
        }

        if (cause != null) {
            throw new CertApiException(errorMsg, cause);
        }
        return instance;
    }

    /**
     * 密钥库初始化
     * @throws IOException
     * @throws NoSuchAlgorithmException
     * @throws CertificateException
     * @throws KeyStoreException
     */
    private void init(String type,KeyStore keyStore) throws IOException, CertificateException, NoSuchAlgorithmException, KeyStoreException {
        //加载密钥库
        InputStream inputStream = null;
        // Uses only the first configuration entry whose type equals the requested type. An empty
        // URL leaves the stream null, which KeyStore.load takes as a request for a new empty
        // store. A URL containing "http" anywhere is opened as a URL, so even "/data/http/ks.jks"
        // goes that way, and any other value is read as a local file path. An empty configured
        // password becomes a null password. If no entry has this type, load is never called and
        // later operations on the store throw KeyStoreException.
        char[] password = null;
        KeyStoreConfig keyStoreConfig = TCA.getKeyStoreConfig();
        for (int i = 0; i < keyStoreConfig.getKeyStoreList().size(); i++) {
            if(keyStoreConfig.getKeyStoreList().get(i).getType().equals(type)){
                if(!keyStoreConfig.getKeyStoreList().get(i).getUrl().equals("")){
                    if(keyStoreConfig.getKeyStoreList().get(i).getUrl().contains("http")){
                        inputStream = new URL(keyStoreConfig.getKeyStoreList().get(i).getUrl()).openStream();
                    }else{
                        inputStream =	new FileInputStream(keyStoreConfig.getKeyStoreList().get(i).getUrl());
                    }
                }
                if(!keyStoreConfig.getKeyStoreList().get(i).getPassword().equals("")){
                    password = new String(keyStoreConfig.getKeyStoreList().get(i).getPassword()).toCharArray();
                }
                // The finally block closes the stream whether or not load succeeds, so a wrong
                // password or a corrupt file still releases the handle.
                try {
                    keyStore.load(inputStream,password);
                } finally {
                    if (inputStream != null) {
                        inputStream.close();
                    }
                }
                break;
            }
        }
    }

    /**
     * 所有密钥库集合
     */
    private static List<CertStore> keystoreList = new ArrayList<CertStore>();

    static {
        // Runs once when the class is loaded. Because getInstance reuses the singleton when the
        // type repeats, consecutive entries with the same type add the same object twice, while
        // entries JKS, PKCS12, JKS give three separate objects. After the loop, instance is the
        // store of the last entry that loaded. A store that fails is only printed and left out, so
        // keystoreList can be shorter than the configuration.
        KeyStoreConfig keyStoreConfig = TCA.getKeyStoreConfig();
        for(int i = 0;i < keyStoreConfig.getKeyStoreList().size();i++){
            CertStore certStore = null;
            try {
                certStore = CertStore.getInstance(keyStoreConfig.getKeyStoreList().get(i).getType());
            } catch (CertApiException e) {
                e.printStackTrace();
            }
            // 加载失败的密钥库不加入列表
            if (certStore != null) {
                keystoreList.add(certStore);
            }
        }
    }

    /**
     * Typed zero-length array handed to toArray so that listStore gets a String[] of the right
     * size.
     */
    private static final String[] EMPTY_STRINGS = new String[0];

    /**
     * Used as the starting alias and error text, and as getKeyStorePass's result when no
     * configuration entry matches.
     */
    private static final String EMPTY = "";

    /**
     * 获取当前密钥库实例
     *
     * @return
     */
    public KeyStore getKeyStore() {
        return keyStore;
    }

    /**
     * 遍历所有密钥库下的证书集合
     *
     * @return 证书集合
     * @throws CertApiException
     */
    public static CertSet listAllCerts() throws CertApiException {
        // Walks every store in keystoreList and every alias in it, so a store listed twice
        // contributes its certificates twice. Each certificate is re-wrapped from its DER encoding
        // and kept only when its issuer string matches licenseConfig's issuer as a whole-string
        // regular expression. A pattern ".*Root.*" keeps any issuer containing "Root", while a
        // plain "CN=Root" keeps only that exact issuer text. Key entries return the first
        // certificate of their chain, so both entry kinds are listed.
        CertSet certSet = null;
        String errorMsg = "";
        Throwable cause = null;
        try {
            List<Certificate> certList = new ArrayList<Certificate>();
            //遍历所有密钥库
            for (int i = 0; i < keystoreList.size(); i++) {
                KeyStore ks = keystoreList.get(i).getKeyStore();
                Enumeration<String> aliases = ks.aliases();
                String alias = EMPTY;
                while (aliases.hasMoreElements()) {
                    alias = aliases.nextElement();
                    java.security.cert.Certificate certificate = ks
                            .getCertificate(alias);
                    Certificate cert = new Certificate(certificate.getEncoded());
                    // Prints each issuer to standard output before filtering, for every store, on
                    // every call.
                    System.out.println(cert.issuer());
                    if (cert.issuer().matches(licenseConfig.getIssuer())) {
                        certList.add(cert);
                    }

                }
            }
            // CertSet takes an array, so the filtered list is copied in enumeration order; with no
            // matches, the set is built from an empty array.
            Certificate[] certificates = new Certificate[certList.size()];
            for (int i = 0; i < certList.size(); i++) {
                certificates[i] = certList.get(i);
            }
            certSet = new CertSet(certificates);
        } catch (CertificateEncodingException e) {
            errorMsg = "获取CertStore所有证书集合异常";
            cause = e;
            log.error(errorMsg, cause);
        } catch (CertApiException e){
            errorMsg = "获取CertStore所有证书集合异常";
            cause = e;
            log.error(errorMsg, cause);
        } catch (KeyStoreException e) {
            errorMsg = "获取CertStore所有证书集合异常";
            cause = e;
            log.error(errorMsg, cause);
        }
        if (cause != null) {
            throw new CertApiException(errorMsg, cause);
        }
        return certSet;
    }

    /**
     * 枚举所有的密钥库
     *
     * @return 配置中所有密钥库的标识
     */
    public static String[] listStore() {
        // Returns the keys of the configuration's keystore map in that map's iteration order; it
        // reads configuration only and needs no store to have loaded.
        return TCA.getKeyStoreConfig().getKeyStoreMap().keySet().toArray(EMPTY_STRINGS);
    }

    /**
     * 根据密钥库名称获取密钥库实例
     *
     * @param name
     * @return
     */
    public static CertStore byName(String name) throws CertApiException {
        // The argument is used as a regular expression against each configured name, and the loop
        // does not stop at a hit, so the last matching entry wins. With entries soft1 (JKS) and
        // soft2 (PKCS12), byName("soft.*") returns the PKCS12 store. Each match goes through
        // getInstance, so it also replaces the shared instance when the type differs. Returns null
        // if no name matches.
        CertStore certStore = null;
        KeyStoreConfig keyStoreConfig = TCA.getKeyStoreConfig();
        for (int i = 0; i < keyStoreConfig.getKeyStoreList().size(); i++) {
            if(keyStoreConfig.getKeyStoreList().get(i).getName().matches(name)){
                String type = keyStoreConfig.getKeyStoreList().get(i).getType();
                String provider = keyStoreConfig.getKeyStoreList().get(i).getProvider() == "" ? null : keyStoreConfig.getKeyStoreList().get(i).getProvider();
                //获取KeyStore实例
                certStore = getInstance(type);
            }
        }
        return certStore;
    }

    /**
     * 根据证书获取相应密钥库
     *
     * @return
     */
    public static CertStore byCert(Certificate cert) throws CertApiException {
        // Scans keystoreList in order and stops at the first store where KeyStoreUtils finds an
        // alias for the certificate's public key. It then returns getInstance for that store's
        // type rather than the list element itself. That is the current singleton if its type
        // matches, or a newly loaded store otherwise. Returns null when no store holds the key.
        CertStore certStore = null;
        String errorMsg = "";
        Throwable cause = null;
        try {
            for (int i = 0; i < keystoreList.size(); i++) {
                KeyStore ks = keystoreList.get(i).getKeyStore();
                String alias = KeyStoreUtils.getPublicKeyAlias(ks, cert.getCert().getPublicKey());
                if (alias != null && !alias.equals(EMPTY)) {
                    //获取KeyStore实例
                    certStore = getInstance(ks.getType().toString());
                    return certStore;
                }
            }
        } catch (KeyStoreException e) {
            errorMsg = "获取CertStore实例异常";
            cause = e;
            log.error(errorMsg, cause);
        }
        if (cause != null) {
            throw new CertApiException(errorMsg, cause);
        }
        return null;
    }

    /**
     * 同时兼容安装PKCS7和X.509证书
     *
     * @param cert
     * @throws CertApiException
     */
    public static Certificate installCert(String cert) throws CertApiException {
        // Parses the input, re-reads its DER encoding as ASN.1, and branches on the first element
        // of the outer SEQUENCE. An object identifier under 1.2.840.113549.1.7, the PKCS#7
        // content-type arc, sends the input through Pkcs7 and installs every certificate it
        // contains through the collection overload. A nested SEQUENCE whose text shows a [0] tag,
        // as an X.509 v2 or v3 TBSCertificate does with its version field, is stored in the shared
        // instance. Any other first element installs nothing, and the parsed certificate is still
        // returned.
        Certificate certificate = null;
        String errorMsg = EMPTY;
        Throwable cause = null;
        try {
            certificate = new Certificate(cert);
            ASN1InputStream asn1In = new ASN1InputStream(certificate.getCert().getEncoded());
            DERObject derObject = asn1In.readObject();
            // A non-SEQUENCE encoding throws an unchecked UnsupportedOperationException, which
            // passes the catch blocks below instead of becoming a CertApiException.
            if (!(derObject instanceof DERSequence)) {
                throw new UnsupportedOperationException();
            }
            DERSequence seq = (DERSequence) derObject;
            DEREncodable der = seq.getObjectAt(0);
            // For PKCS#7 input, the certificates installed from the bundle are not returned; the
            // caller gets the certificate parsed from the whole input.
            if (der instanceof ASN1ObjectIdentifier) {
                if (der.toString().startsWith("1.2.840.113549.1.7")) {
                    installCert(new Pkcs7(cert).getSignedData().getCertificates()
                            .getMatches(null));
                }
            } else if (der instanceof DERSequence
                    && der.toString().indexOf("[0]") != -1) {
                // Writes into whichever store getInstance built last, which need not be an element
                // of keystoreList.
                KeyStore keyStore = instance.getKeyStore();
                String password = getKeyStorePass(keyStore);
                // An identical certificate already in the store keeps its alias. Otherwise the
                // decimal serial number is used, so serial 0x1F becomes alias "31" and can land on
                // an existing entry with that serial.
                String alias = keyStore.getCertificateAlias(certificate.getCert());
                if (alias == null) {
                    alias = certificate.getCert().getSerialNumber().toString();
                }
                // getBasicConstraints returns -1 when the certificate is not a CA, so only
                // end-entity certificates take the key-entry path below. CA certificates become
                // plain trusted-certificate entries under the alias.
                Key privateKey  = null;

                //判断是否为终端实体证书（非CA证书）
                if (certificate.getCert().
                        getBasicConstraints()==-1){
                    //判断是不是接口可操作的密钥库：软件或者硬件密钥库
                    if (KeyStoreUtils.isSoftKeyStore(keyStore)){
                        //软件密钥库直接替换密钥条目中的证书
                        if (keyStore.isKeyEntry(alias)){
                            // A soft store's existing key entry keeps its private key. The key is
                            // read with the store password, the entry is removed, and it is
                            // re-created with the new certificate as a one-element chain, so any
                            // longer chain held before is replaced. The key password is taken to
                            // equal the store password.
                            privateKey = keyStore.getKey(alias, password.toCharArray());
                            keyStore.deleteEntry(alias);
                            keyStore.setKeyEntry(alias,privateKey,password.toCharArray(),new java.security.cert.Certificate[]{certificate.getCert()});
                        }
                        else {
                            // Without a key entry under this alias, the end-entity certificate is
                            // stored as a trusted-certificate entry.
                            keyStore.setCertificateEntry(alias, certificate.getCert());
                        }
                    }
                    else {
                        // Non-soft stores are not written here. Instead, the KeyPairInfo
                        // registered for the alias is given the new certificate, keyed by its
                        // public-key hash.
                        KeyPairInfo keyPairInfo = aliasWithKey.get(alias);
                        KeyPairInfo.updateCertificate(certificate.getCert(),keyPairInfo.getPublicKeyHash());
                    }
                }
                else {
                    keyStore.setCertificateEntry(alias, certificate.getCert());
                }
            }
        } catch (UnrecoverableKeyException e) {
            errorMsg = "安装证书异常";
            cause = e;
            log.error(errorMsg, cause);
        } catch (NoSuchAlgorithmException e) {
            errorMsg = "安装证书异常";
            cause = e;
            log.error(errorMsg, cause);
        } catch (CertificateEncodingException e) {
            errorMsg = "安装证书异常";
            cause = e;
            log.error(errorMsg, cause);
        } catch (KeyStoreException e) {
            errorMsg = "安装证书异常";
            cause = e;
            log.error(errorMsg, cause);
        } catch (IOException e) {
            errorMsg = "安装证书异常";
            cause = e;
            log.error(errorMsg, cause);
        }
        // Changes live only in the in-memory KeyStore; this class never calls KeyStore.store.
        if (cause != null) {
            throw new CertApiException(errorMsg, cause);
        }
        return certificate;
    }

    /**
     * 同时安装多张证书
     *
     * @param certs
     * @return
     * @throws CertApiException
     */
    public static Certificate[] installCert(Collection<Certificate> certs)
            throws CertApiException {
        // Installs each certificate in iteration order by re-encoding it to Base64 and calling the
        // single-certificate overload, so each one goes through the same PKCS#7/X.509 dispatch. A
        // CertApiException from any element propagates at once, leaving the earlier ones
        // installed. An empty collection gives an empty array.
        Certificate[] certificates = null;
        String errorMsg = EMPTY;
        Throwable cause = null;
        try {
            List<Certificate> certificatesList = new ArrayList<Certificate>();
            for (Certificate certificate : certs) {
                certificatesList.add(installCert(Base64.encodeBase64String(certificate.getCert().getEncoded())));
            }
            certificates = new Certificate[certificatesList.size()];
            for (int i = 0; i < certificatesList.size(); i++) {
                certificates[i] = certificatesList.get(i);
            }
        } catch (CertificateEncodingException e) {
            errorMsg = "安装证书异常";
            cause = e;
            log.error(errorMsg, cause);
        }
        if (cause != null) {
            throw new CertApiException(errorMsg, cause);
        }
        return certificates;
    }

    /**
     * 根据密钥仓库当前私钥和指定加密证书key解密,并安装加密证书和解密后的key
     *
     * @param signCert
     *            签名证书
     * @param encCert
     *            加密证书
     * @param encryptedEncCertPrivateKey
     *            被当前签名证书加密的加密证书key
     * @return
     * @throws CertApiException
     */
    public static Certificate[] installCert(String signCert, String encCert,
                                            String encryptedEncCertPrivateKey) throws CertApiException {
        // Installs the signing certificate first, then reads its alias back from the shared
        // instance and recovers the encryption certificate's private key. Input that
        // CodecUtil.isBase64 accepts is opened as a PKCS#7 envelope; anything else is parsed as
        // the key-management response and decrypted with the signing certificate's private key.
        // The key bytes are read as PKCS#8 using the signing certificate's key algorithm, so both
        // certificates must use the same algorithm. The pair is stored as a key entry named by the
        // SHA-1 hex of the encryption certificate's public key.
        Certificate certificate = null;
        Certificate enccert=null;
        String errorMsg = EMPTY;
        Throwable cause = null;
        try {
            certificate = installCert(signCert);

            // installCert(signCert) installs into the singleton store
            CertStore certStore = instance;
            KeyStore keyStore = certStore.getKeyStore();
            Provider provider = keyStore.getProvider();
            //获取当前证书别名
            String password = getKeyStorePass(keyStore);
            // The alias lookup relies on the signing certificate having just been stored. The same
            // store password both reads the signing key and protects the new key entry.
            String alias = keyStore.getCertificateAlias(certificate.getCert());
            PrivateKey privateKey = null;
            byte[] privateKeyEncoded;
            if (CodecUtil.isBase64(encryptedEncCertPrivateKey)) {
                //Base64格式时按PKCS7数字信封解密得到加密证书私钥
                Pkcs7 pkcs7 = new Pkcs7(encryptedEncCertPrivateKey);
                privateKeyEncoded = pkcs7.decryptMessage();

            } else {
                //用签名证书私钥解密被其加密的加密证书私钥
                Key signPrivateKey = keyStore.getKey(alias,
                        password.toCharArray());
                privateKeyEncoded = getKmResponse1ContentInfo(encryptedEncCertPrivateKey,
                        (PrivateKey) signPrivateKey, provider.toString());
            }
            privateKey=KeyFactory.getInstance(certificate.getCert().getPublicKey().getAlgorithm()).generatePrivate(new PKCS8EncodedKeySpec(privateKeyEncoded));
            //获取加密证书，并与解密后的私钥一同写入密钥库
            enccert = new Certificate(encCert);
            // 加密证书以其公钥的SHA1为别名, beside the signing certificate's entry
            keyStore.setKeyEntry(certStore.sha1(enccert.getCert().getPublicKey().getEncoded()), privateKey,
                    password.toCharArray(), new java.security.cert.Certificate[]{enccert.getCert()});

        } catch (UnrecoverableKeyException e) {
            errorMsg = "安装证书异常";
            cause = e;
            log.error(errorMsg, cause);
        } catch (NoSuchAlgorithmException e) {
            errorMsg = "安装证书异常";
            cause = e;
            log.error(errorMsg, cause);
        } catch (KeyStoreException e) {
            errorMsg = "安装证书异常";
            cause = e;
            log.error(errorMsg, cause);
        } catch (InvalidKeySpecException e) {
            errorMsg = "安装证书异常";
            cause = e;
            log.error(errorMsg, cause);
        }
        if (cause != null) {
            throw new CertApiException(errorMsg, cause);
        }
        // The order is fixed: signing certificate first, encryption certificate second.
        return new Certificate[]{certificate, enccert};
    }

    /**
     * Decodes a key-management response made of name=value pairs joined by "&". userSeal is a
     * Base64 symmetric key encrypted to the signing key, userCipher names that key's algorithm,
     * userIV carries a Base64 IV, and encPrivateKeyUser is the Base64 private key encrypted with
     * the symmetric key. Unknown names are ignored, and a repeated name keeps its last value. The
     * first stage unwraps the symmetric key with the signing private key, and the second decrypts
     * the private key with it. Checked exceptions in both stages are only printed.
     */
    private static byte[] getKmResponse1ContentInfo(
            String kmResponse1, PrivateKey userSignCertPrivateKey,
            String provider) {
        String[] kmcRep1Arr = kmResponse1.split("&");
        String encryptedUserEncCertPrivateKey = null;
        String encryptedSymmetricKey = null;
        String symmetricKeyAlgorithm = null;
        String symmetricKeyCipherIV = null;
        for (String attr : kmcRep1Arr) {
            // split("=") drops trailing empty strings, so Base64 padding is cut from values:
            // "userIV=AAAA==" yields "AAAA".
            String[] nv = attr.split("=");
            if (nv[0].equals("encPrivateKeyUser")) {
                encryptedUserEncCertPrivateKey = nv[1];
            } else if (nv[0].equals("userSeal")) {
                encryptedSymmetricKey = nv[1];
            } else if (nv[0].equals("userCipher")) {
                symmetricKeyAlgorithm = nv[1];
            } else if (nv[0].equals("userIV")) {
                symmetricKeyCipherIV = nv[1];
            }
        }

        SecretKey symmetricKey = null;
        try {
            String transformation;
            // RSA signing keys unwrap with PKCS#1 v1.5 padding in ECB form. Every other key
            // algorithm is handed to an "SM2" transformation, so this stage covers RSA and SM2
            // keys.
            if (userSignCertPrivateKey.getAlgorithm().equals("RSA")) {
                transformation = "RSA/ECB/PKCS1Padding";
            } else {
                transformation = "SM2";
            }
            Cipher cipher = Cipher.getInstance(transformation, provider);
            // 解密模式
            cipher.init(javax.crypto.Cipher.DECRYPT_MODE, userSignCertPrivateKey);
            byte[] symmetricKeyBuffer = cipher
                    .doFinal(Base64.decodeBase64(encryptedSymmetricKey));
            // The unwrapped bytes become the key material as they are, labelled with the
            // userCipher name, which the second stage also uses to pick its transformation.
            symmetricKey = new SecretKeySpec(
                    symmetricKeyBuffer, symmetricKeyAlgorithm);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (BadPaddingException e) {
            e.printStackTrace();
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
        } catch (NoSuchProviderException e) {
            e.printStackTrace();
        }
        try {
            Cipher cipher;
            String transformation;
            // The userCipher name is matched case-insensitively but kept in its given case. "aes"
            // becomes "aes/CBC/PKCS5Padding", "DES" becomes "DES/CBC/PKCS5Padding", and "DESede"
            // becomes "DESede/ECB/PKCS5Padding". Any other value, such as "SM4/CBC/PKCS5Padding",
            // is used unchanged.
            if (symmetricKeyAlgorithm.toUpperCase().equals("AES")) {
                transformation = symmetricKeyAlgorithm + "/CBC/PKCS5Padding";
            } else if (symmetricKeyAlgorithm.toUpperCase().equals("DES")) {
                transformation = symmetricKeyAlgorithm + "/CBC/PKCS5Padding";
            } else if (symmetricKeyAlgorithm.toUpperCase().equals("DESEDE")) {
                transformation = symmetricKeyAlgorithm + "/ECB/PKCS5Padding";
            } else {
                transformation = symmetricKeyAlgorithm;
            }
            cipher = Cipher.getInstance(transformation, provider);
            // 用对称密钥解密加密证书私钥，ECB模式不使用IV
            if (transformation.toUpperCase().indexOf("ECB") >= 0) {
                cipher.init(javax.crypto.Cipher.DECRYPT_MODE, symmetricKey);
            } else {
                // Every transformation without "ECB" in its text, including a bare algorithm name,
                // gets the decoded userIV, so the response must carry userIV whenever this branch
                // applies.
                cipher.init(javax.crypto.Cipher.DECRYPT_MODE, symmetricKey,
                        new IvParameterSpec(
                                Base64.decodeBase64(symmetricKeyCipherIV)));
            }
            byte[] userEncCertPrivateKeyBuffer = cipher
                    .doFinal(Base64
                            .decodeBase64(encryptedUserEncCertPrivateKey));
            return userEncCertPrivateKeyBuffer;
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (BadPaddingException e) {
            e.printStackTrace();
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
        } catch (InvalidAlgorithmParameterException e) {
            e.printStackTrace();
        } catch (NoSuchProviderException e) {
            e.printStackTrace();
        }
        // Reached only after a printed exception in the second stage; callers receive null rather
        // than an exception.
        return null;
    }



    /**
     * 遍历当前密钥库下的所有证书集合
     *
     * @return 证书集合
     * @throws CertApiException
     */
    public CertSet listCerts() throws CertApiException {
        // Applies the same issuer filter as listAllCerts to this object's store only, without
        // printing. Aliases are visited in the store's enumeration order, and a store with no
        // matching certificates yields a CertSet over an empty array.
        CertSet certSet = null;
        String errorMsg = EMPTY;
        Throwable cause = null;
        try {
            List<Certificate> certList = new ArrayList<Certificate>();
            Enumeration<String> aliases = keyStore.aliases();
            String alias = EMPTY;

            while (aliases.hasMoreElements()) {
                alias = aliases.nextElement();
                java.security.cert.Certificate certificate = keyStore
                        .getCertificate(alias);
                Certificate cert = new Certificate(certificate.getEncoded());
                if (cert.issuer().matches(licenseConfig.getIssuer())) {
                    certList.add(cert);
                }
            }
            Certificate[] certificates = new Certificate[certList.size()];
            for (int i = 0; i < certList.size(); i++) {
                certificates[i] = certList.get(i);
            }
            certSet = new CertSet(certificates);
        } catch (CertificateEncodingException e) {
            errorMsg = "获取当前所有证书异常";
            cause = e;
            log.error(errorMsg, cause);

        } catch (KeyStoreException e) {
            errorMsg = "获取当前所有证书异常";
            cause = e;
            log.error(errorMsg, cause);
        }
        if (cause != null) {
            throw new CertApiException(errorMsg, cause);
        }
        return certSet;
    }

    /**
     * 获取服务当前支持的算法
     *
     * @return 算法字符串数组
     */
    public String[] getSupportedKeyAlgs() {
        // Looks only at the Cipher services of the store's provider and reports just three names,
        // turning "/" into "_". A provider registering "SM4/ECB/NOPADDING" yields
        // "SM4_ECB_NOPADDING". Matching uses exact, case-sensitive equals, so "SM4/ECB/NoPadding"
        // is not reported. Output order follows the provider's service set, and the result is
        // empty when none match.
        Provider provider = keyStore.getProvider();
        Set<Provider.Service> serviceSet = provider.getServices();
        List<String> algorithms = new ArrayList<String>();
        for (Provider.Service service : serviceSet) {
            if (service.getType().equals("Cipher")){
                if (service.getAlgorithm().equals("SM1/ECB/NOPADDING")){
                    algorithms.add("SM1_ECB_NOPADDING");
                }
                if (service.getAlgorithm().equals("SM4/ECB/NOPADDING")){
                    algorithms.add("SM4_ECB_NOPADDING");
                }
                if (service.getAlgorithm().equals("AES/ECB/NOPADDING")){
                    algorithms.add("AES_ECB_NOPADDING");
                }
            }
        }
        String[] strings = new String[algorithms.size()];
        for (int i = 0;i<algorithms.size();i++) {
            strings[i] = algorithms.get(i);
        }

        return strings;
    }

    /**
     * 在当前密钥库下生成CSR操作
     *
     * @return csr字符串
     * @throws CertApiException
     */
    public String genCsr() throws CertApiException {
        // Soft stores offer SM2 then RSA and drop the provider, so SM2 with 256 bits is always
        // chosen. Other stores offer the names of their provider's KeyPairGenerator services, and
        // the first SM2 or RSA name found, in service order, fixes the digest; if neither appears,
        // keyAlg stays empty. Non-soft stores sign with an existing key pair claimed below. Soft
        // stores generate a new pair, store it with a self-signed certificate, and sign with it.
        // The subject is always CN=demo-ca.
        String pkcs10 = null;
        String errorMsg = EMPTY;
        Throwable cause = null;
        try {
            Provider provider = keyStore.getProvider();
            String password = getKeyStorePass(keyStore);
            List<String> algorithms = new ArrayList<String>();
            if (KeyStoreUtils.isSoftKeyStore(keyStore)){
                algorithms.add("SM2");
                algorithms.add("RSA");
                provider = null;
            }
            else {
                Set<Provider.Service> serviceSet = provider.getServices();
                for (Provider.Service service : serviceSet) {
                    if (service.getType().equals("KeyPairGenerator")){
                        algorithms.add(service.getAlgorithm());
                    }
                }
            }

            String keyAlg = "";
            int keyLen = 0;
            for (String alg : algorithms) {
                if (alg.toUpperCase().equals("SM2")){
                    keyAlg = "SM2" ;
                    keyLen = 256;
                    break;
                } else if (alg.toUpperCase().equals("RSA")) {
                    keyAlg = "RSA";
                    keyLen = 2048;
                    break;
                }
            }
            KeyPair kp = null;
            if (provider != null) {
                String alias = EMPTY;
                // Takes the first alias whose KeyPairInfo status is NO_USE and marks it CSR_GEN
                // through its public-key hash. If none is free, the loop ends on the last alias
                // enumerated, and with no aliases at all, alias stays empty. The key read below
                // may therefore belong to a pair not in the NO_USE state.
                Enumeration<String> enumeration = keyStore.aliases();
                //密钥对切换占用
                while (enumeration.hasMoreElements()) {
                    alias = enumeration.nextElement();
                    KeyPairInfo keyPairInfo = aliasWithKey.get(alias);
                    if (keyPairInfo.getKeyStatus().equals("NO_USE")) {
                        KeyPairInfo.updateKeyStruts("CSR_GEN", keyPairInfo.getPublicKeyHash());
                        break;
                    }

                }

                Key key = keyStore.getKey(alias, password.toCharArray());

                // When the alias holds no private key, such as a trusted-certificate entry, kp
                // stays null and is passed to genCSR as it is.
                if (key instanceof PrivateKey) {
                    java.security.cert.Certificate cert = keyStore.getCertificate(alias);
                    // Get public key
                    PublicKey publicKey = cert.getPublicKey();
                    kp = new KeyPair(publicKey, (PrivateKey) key);
                }
            }
            else {
                //软件密钥库：生成新的密钥对
                KeyPairGenerator keyGen = KeyPairGenerator.getInstance(keyAlg);
                // keyLen is 256 for SM2 and 2048 for RSA, as chosen above; for a soft store, SM2
                // always wins because it is listed first.
                keyGen.initialize(keyLen);
                kp = keyGen.generateKeyPair();
                //并把密钥对和自签名证书放入密钥库中
                setKeyEntry(kp, password);
            }

            // SM2 keys are paired with SM3; every other case, including an empty keyAlg, signs
            // with SHA1.
            String digestAlg = "SHA1";
            if (keyAlg.equals("SM2")){
                digestAlg = "SM3";
            }
            //无证书生成csr
            pkcs10 = PKCS10OperatorUtils.genCSR("CN=demo-ca", digestAlg, kp, provider);
        } catch (IOException e) {
            errorMsg = "生成CSR异常";
            cause = e;
            log.error(errorMsg, cause);

        } catch (CertificateException e) {
            errorMsg = "生成CSR异常";
            cause = e;
            log.error(errorMsg, cause);

        } catch (NoSuchAlgorithmException e) {
            errorMsg = "生成CSR异常";
            cause = e;
            log.error(errorMsg, cause);

        } catch (UnrecoverableKeyException e) {
            errorMsg = "生成CSR异常";
            cause = e;
            log.error(errorMsg, cause);

        } catch (InvalidKeyException e) {
            errorMsg = "生成CSR异常";
            cause = e;
            log.error(errorMsg, cause);

        } catch (SignatureException e) {
            errorMsg = "生成CSR异常";
            cause = e;
            log.error(errorMsg, cause);

        } catch (NoSuchProviderException e) {
            errorMsg = "生成CSR异常";
            cause = e;
            log.error(errorMsg, cause);

        } catch (OperatorCreationException e) {
            errorMsg = "生成CSR异常";
            cause = e;
            log.error(errorMsg, cause);

        } catch (KeyStoreException e) {
            errorMsg = "生成CSR异常";
            cause = e;
            log.error(errorMsg, cause);
        }
        if (cause != null) {
            throw new CertApiException(errorMsg, cause);
        }
        return pkcs10;
    }



    /**
     * 根据指定算法在当前密钥库生成CSR
     * @param keyAlg
     * @return
     * @throws CertApiException
     */
    public String genCsr(String keyAlg) throws CertApiException {
        // Like the no-argument overload, but the caller chooses keyAlg. Non-soft stores use it
        // only for the digest and sign with a claimed existing pair, keeping the store's provider.
        // Soft stores generate a keyAlg pair, spelled exactly as given, and sign without a
        // provider. Key length is 256 for SM2 and 2048 for RSA in any case; any other name leaves
        // it at 0 when initialize is called.
        String pkcs10 = null;

        String errorMsg = EMPTY;
        Throwable cause = null;
        try {
            Provider provider = keyStore.getProvider();
            int alglength = 0;
            String password = getKeyStorePass(keyStore);

            if (keyAlg.toUpperCase().equals("SM2")){
                alglength = 256;
            }
            else if (keyAlg.toUpperCase().equals("RSA")){
                alglength = 2048;
            }
            KeyPair kp = null;
            if (!KeyStoreUtils.isSoftKeyStore(keyStore)) {
                String alias = EMPTY;
                // This is the same claim as in genCsr(): the first NO_USE alias becomes CSR_GEN,
                // otherwise the last alias enumerated is used.
                Enumeration<String> enumeration = keyStore.aliases();
                //密钥对切换占用
                while (enumeration.hasMoreElements()) {
                    alias = enumeration.nextElement();
                    KeyPairInfo keyPairInfo = aliasWithKey.get(alias);
                    if (keyPairInfo.getKeyStatus().equals("NO_USE")) {
                        KeyPairInfo.updateKeyStruts("CSR_GEN", keyPairInfo.getPublicKeyHash());
                        break;
                    }

                }

                Key key = keyStore.getKey(alias, password.toCharArray());

                if (key instanceof PrivateKey) {
                    java.security.cert.Certificate cert = keyStore.getCertificate(alias);
                    // Get public key
                    Base64.encodeBase64String(cert
                            .getEncoded());
                    PublicKey publicKey = cert.getPublicKey();
                    kp = new KeyPair(publicKey, (PrivateKey) key);
                }
            }
            else {
                //软件密钥库：生成新的密钥对
                KeyPairGenerator keyGen = KeyPairGenerator.getInstance(keyAlg);
                keyGen.initialize(alglength);
                kp = keyGen.generateKeyPair();
                //并把密钥对和自签名证书放入密钥库中
                setKeyEntry(kp, password);
                // Cleared after generation so that genCSR below signs the soft key without the
                // store's provider.
                provider = null;
            }

            String digestAlg = "SHA1";
            // The check ignores case, so "sm2" also selects SM3.
            if (keyAlg.equalsIgnoreCase("SM2")){
                digestAlg = "SM3";
            }
            //无证书生成csr
            pkcs10 = PKCS10OperatorUtils.genCSR("CN=demo-ca", digestAlg, kp, provider);
        } catch (IOException e) {
            errorMsg = "生成CSR异常";
            cause = e;
            log.error(errorMsg, cause);

        } catch (CertificateException e) {
            errorMsg = "生成CSR异常";
            cause = e;
            log.error(errorMsg, cause);
        } catch (NoSuchAlgorithmException e) {
            errorMsg = "生成CSR异常";
            cause = e;
            log.error(errorMsg, cause);
        } catch (UnrecoverableKeyException e) {
            errorMsg = "生成CSR异常";
            cause = e;
            log.error(errorMsg, cause);
        } catch (InvalidKeyException e) {
            errorMsg = "生成CSR异常";
            cause = e;
            log.error(errorMsg, cause);
        } catch (SignatureException e) {
            errorMsg = "生成CSR异常";
            cause = e;
            log.error(errorMsg, cause);
        } catch (NoSuchProviderException e) {
            errorMsg = "生成CSR异常";
            cause = e;
            log.error(errorMsg, cause);
        } catch (OperatorCreationException e) {
            errorMsg = "生成CSR异常";
            cause = e;
            log.error(errorMsg, cause);
        } catch (KeyStoreException e) {
            errorMsg = "生成CSR异常";
            cause = e;
            log.error(errorMsg, cause);
        }
        if (cause != null) {
            throw new CertApiException(errorMsg, cause);
        }
        return pkcs10;
    }

    /**
     * 根据算法和主题DN，在当前密钥库生成CSR
     *
     * @param keyAlg
     * @param subjectDn
     * @return
     * @throws CertApiException
     */
    public String genCsr(String keyAlg, String subjectDn) throws CertApiException {
        // Identical to genCsr(String), except that the caller's subjectDn replaces the fixed
        // CN=demo-ca subject; the DN string is passed to PKCS10OperatorUtils without being parsed
        // here.
        String pkcs10 = null;

        String errorMsg = EMPTY;
        Throwable cause = null;
        try {
            Provider provider = keyStore.getProvider();
            int alglength = 0;
            String password = getKeyStorePass(keyStore);
            if (keyAlg.toUpperCase().equals("SM2")){
                alglength = 256;
            }
            else if (keyAlg.toUpperCase().equals("RSA")){
                alglength = 2048;
            }
            KeyPair kp = null;
            if (!KeyStoreUtils.isSoftKeyStore(keyStore)) {
                String alias = EMPTY;
                // This is the same NO_USE-to-CSR_GEN claim as in the other overloads, falling back
                // to the last alias enumerated.
                Enumeration<String> enumeration = keyStore.aliases();
                //密钥对切换占用
                while (enumeration.hasMoreElements()) {
                    alias = enumeration.nextElement();
                    KeyPairInfo keyPairInfo = aliasWithKey.get(alias);
                    if (keyPairInfo.getKeyStatus().equals("NO_USE")) {
                        KeyPairInfo.updateKeyStruts("CSR_GEN", keyPairInfo.getPublicKeyHash());
                        break;
                    }

                }

                Key key = keyStore.getKey(alias, password.toCharArray());

                if (key instanceof PrivateKey) {
                    java.security.cert.Certificate cert = keyStore.getCertificate(alias);
                    // Get public key
                    PublicKey publicKey = cert.getPublicKey();
                    kp = new KeyPair(publicKey, (PrivateKey) key);
                }
            }
            else {
                //软件密钥库：生成新的密钥对
                KeyPairGenerator keyGen = KeyPairGenerator.getInstance(keyAlg);
                keyGen.initialize(alglength);
                kp = keyGen.generateKeyPair();
                //并把密钥对和自签名证书放入密钥库中
                setKeyEntry(kp, password);
                provider = null;
            }

            String digestAlg = "SHA1";
            if (keyAlg.equalsIgnoreCase("SM2")){
                digestAlg = "SM3";
            }
            //无证书生成csr
            pkcs10 = PKCS10OperatorUtils.genCSR(subjectDn, digestAlg, kp, provider);
        } catch (IOException e) {
            errorMsg = "生成CSR异常";
            cause = e;
            log.error(errorMsg, cause);

        } catch (CertificateException e) {
            errorMsg = "生成CSR异常";
            cause = e;
            log.error(errorMsg, cause);
        } catch (NoSuchAlgorithmException e) {
            errorMsg = "生成CSR异常";
            cause = e;
            log.error(errorMsg, cause);
        } catch (UnrecoverableKeyException e) {
            errorMsg = "生成CSR异常";
            cause = e;
            log.error(errorMsg, cause);
        } catch (InvalidKeyException e) {
            errorMsg = "生成CSR异常";
            cause = e;
            log.error(errorMsg, cause);
        } catch (SignatureException e) {
            errorMsg = "生成CSR异常";
            cause = e;
            log.error(errorMsg, cause);
        } catch (NoSuchProviderException e) {
            errorMsg = "生成CSR异常";
            cause = e;
            log.error(errorMsg, cause);
        } catch (OperatorCreationException e) {
            errorMsg = "生成CSR异常";
            cause = e;
            log.error(errorMsg, cause);
        } catch (KeyStoreException e) {
            errorMsg = "生成CSR异常";
            cause = e;
            log.error(errorMsg, cause);
        }
        if (cause != null) {
            throw new CertApiException(errorMsg, cause);
        }
        return pkcs10;
    }


    /**
     * 根据已有证书生成CSR信息，使用原证书的主题和密钥对
     * @param cert
     * @return
     * @throws CertApiException
     */
    public String genCsr(Certificate cert) throws CertApiException {
        // Re-requests a certificate for a key already in this store. The subject is taken from the
        // given X.509 certificate in the CANONICAL form, a normalised RFC 2253 string. The private
        // key is read, with the store password, from the alias the store holds for that exact
        // certificate. The store's provider is kept even for soft stores, unlike in the other
        // overloads. A key whose algorithm name is exactly "SM2" signs with SM3, and any other
        // with SHA1.
        String pkcs10 = null;

        String errorMsg = EMPTY;
        Throwable cause = null;
        try {
            if (!(cert.getCert() instanceof X509Certificate)) {
                // A non-X.509 certificate is raised as a CertificateException and so reaches the
                // caller as a CertApiException.
                throw new CertificateException();
            }
            X509Certificate x509Certificate = (X509Certificate) cert.getCert();
            String subjectDn = x509Certificate.getSubjectX500Principal()
                    .getName("CANONICAL");
            Provider provider = keyStore.getProvider();
            String alias = keyStore.getCertificateAlias(x509Certificate);
            String password = getKeyStorePass(keyStore);
            Key privateKey = keyStore.getKey(alias, password.toCharArray());
            KeyPair kp = new KeyPair(x509Certificate.getPublicKey(),
                    (PrivateKey) privateKey);
            String digestAlg = x509Certificate.getPublicKey().getAlgorithm().equals("SM2") ? "SM3" : "SHA1";
            pkcs10 = PKCS10OperatorUtils.genCSR(subjectDn, digestAlg, kp, provider);
        } catch (IOException e) {
            errorMsg = "生成CSR异常";
            cause = e;
            log.error(errorMsg, cause);
        } catch (CertificateException e) {
            errorMsg = "生成CSR异常";
            cause = e;
            log.error(errorMsg, cause);
        } catch (NoSuchAlgorithmException e) {
            errorMsg = "生成CSR异常";
            cause = e;
            log.error(errorMsg, cause);
        } catch (UnrecoverableKeyException e) {
            errorMsg = "生成CSR异常";
            cause = e;
            log.error(errorMsg, cause);
        } catch (InvalidKeyException e) {
            errorMsg = "生成CSR异常";
            cause = e;
            log.error(errorMsg, cause);
        } catch (SignatureException e) {
            errorMsg = "生成CSR异常";
            cause = e;
            log.error(errorMsg, cause);
        } catch (NoSuchProviderException e) {
            errorMsg = "生成CSR异常";
            cause = e;
            log.error(errorMsg, cause);
        } catch (OperatorCreationException e) {
            errorMsg = "生成CSR异常";
            cause = e;
            log.error(errorMsg, cause);
        } catch (KeyStoreException e) {
            errorMsg = "生成CSR异常";
            cause = e;
            log.error(errorMsg, cause);
        }
        if (cause != null) {
            throw new CertApiException(errorMsg, cause);
        }
        return pkcs10;
    }

    /**
     * 通过content自动生成别名
     * @param src
     * @return
     * @throws java.security.NoSuchAlgorithmException
     */
    private String sha1(byte[] src) throws NoSuchAlgorithmException {
        // Produces the 40-character lowercase hex SHA-1 of the bytes. Callers pass an encoded
        // public key, so a given key always maps to the same alias, and a second entry for that
        // key replaces the first.
        MessageDigest md = MessageDigest.getInstance("SHA1");
        byte[] publicKeyHash = md.digest(src);
        return new String(Hex.encodeHex(publicKeyHash));
    }

    /**
     * Stores a freshly generated pair as a key entry whose chain is a single self-signed
     * certificate from KeyStoreUtils, aliased by the public key's SHA-1 hex and protected by the
     * store password. A private-key entry requires a certificate chain, which is why the
     * self-signed certificate is built before any issued one exists.
     */
    private void setKeyEntry(KeyPair kp, String password) throws NoSuchAlgorithmException, KeyStoreException, CertificateException, IOException {
        java.security.cert.Certificate certificate = KeyStoreUtils.buildSelfSignedCert(kp, null, null);
        java.security.cert.Certificate[] chain = {certificate};
        keyStore.setKeyEntry(sha1(kp.getPublic().getEncoded()), kp.getPrivate(), password.toCharArray(), chain);
    }

    /**
     * 根据keystore获取到相应密码
     * @param keyStore
     * @return
     */
    private static String getKeyStorePass(KeyStore keyStore) {
        // Returns the password of the first configuration entry whose type equals the store's type
        // and whose provider is empty or names the store's provider. With entries [PKCS12,
        // provider P1, pw1] and [PKCS12, provider empty, pw2], a PKCS12 store from provider P2
        // skips the first entry and gets pw2. With no match, the empty string is returned, and
        // callers then use an empty char array as the key password.
        KeyStoreConfig keyStoreConfig = TCA.getKeyStoreConfig();
        for (int i = 0; i < keyStoreConfig.getKeyStoreList().size(); i++) {
            // 配置中空的provider名称匹配任意provider
            String provider = keyStoreConfig.getKeyStoreList().get(i).getProvider();
            if (keyStore.getType().equals(keyStoreConfig.getKeyStoreList().get(i).getType())
                    && (provider.isEmpty() || keyStore.getProvider().getName().equals(provider))){
                return keyStoreConfig.getKeyStoreList().get(i).getPassword();
            }
        }
        return EMPTY;
    }

}
