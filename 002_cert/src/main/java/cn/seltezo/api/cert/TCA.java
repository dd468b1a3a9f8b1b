/*
 * Collects global constants, namely key-usage bit masks, algorithm names, extended key usage OIDs
 * and version strings, and sets up the library. Loading the class registers the SM provider and
 * Bouncy Castle with java.security.Security, so those providers are in place before any call to
 * config. config then initialises the configuration, key store, verifier and license managers in a
 * fixed order, with each later step reading its settings from the ConfigMgr filled by the first.
 */
package cn.seltezo.api.cert;

import cn.seltezo.security.sm.TopSMProvider;

import java.util.List;

/**
 * 该类是全局的类。
 */
@SuppressWarnings("unused")
public class TCA {

    /**
     * 用于表示证书密钥用途。 证书二进制数据中密钥用法bit位字节
     * digitalSignature //第0bit位  0x80
     * nonRepudiation //第1bit位    0x40
     * keyEncipherment //第2bit位   0x20
     * dataEncipherment //第3bit位  0x10
     * keyAgreement //第4bit位      0x08
     * keyCertSign //第5bit位        0x04
     * cRLSign //第6bit位           0x02
     * encipherOnly //第7bit位      0x01
     * //第2个字节
     * decipherOnly //第8bit位      0x80
     * contentCommitment    0x40 // same as non-Repudiation in old standards
     */

    public static final int digitalSignature = 0x80;
    /**
     * Masks for the first key-usage byte sit in the low 8 bits, from 0x80 down to 0x01.
     */
    public static final int nonRepudiation = 0x40;
    public static final int keyEncipherment = 0x20;
    public static final int dataEncipherment = 0x10;
    public static final int keyAgreement = 0x08;
    public static final int keyCertSign = 0x04;
    public static final int cRLSign = 0x02;
    public static final int encipherOnly = 0x01;
    /**
     * decipherOnly, the top bit of the second key-usage byte, is placed in bits 8 to 15, so
     * combined masks take the first byte as the low byte and the second byte as the high byte.
     */
    public static final int decipherOnly = 0x8000;
    /**
     * Has the same value as nonRepudiation, so the two cannot be told apart in a mask.
     */
    public static final int contentCommitment = 0x40;


    /**
     * 密钥相关  算法
     */
    public static final String SM2 = "SM2";
    public static final String RSA1024 = "RSA1024";
    public static final String RSA2048 = "RSA2048";
    public static final String SM1 = "SM1";
    public static final String SM4 = "SM4";
    public static final String DES = "DES";
    public static final String DESEDE = "3DES";
    /**
     * DESEDE and DES3 are aliases with the same value.
     */
    public static final String DES3 = "3DES";
    public static final String AES = "AES";

    /**
     * 摘要算法
     */
    public static final String SHA1 = "SHA1";
    public static final String MD5 = "MD5";
    public static final String SM3 = "SM3";
    public static final String SHA256 = "SHA256";
    /**
     * 常用的证书扩展密钥用法OID
     */
    public static final String serverAuth = "1.3.6.1.5.5.7.3.1";
    public static final String clientAuth = "1.3.6.1.5.5.7.3.2";
    public static final String codeSigning = "1.3.6.1.5.5.7.3.3";
    public static final String emailProtection = "1.3.6.1.5.5.7.3.4";
    public static final String ipsecEndSystem = "1.3.6.1.5.5.7.3.5";
    public static final String ipsecTunnel = "1.3.6.1.5.5.7.3.6";
    public static final String ipsecUser = "1.3.6.1.5.5.7.3.7";
    public static final String timeStamping = "1.3.6.1.5.5.7.3.8";
    public static final String OCSPSigning = "1.3.6.1.5.5.7.3.9";
    public static final String dvcs = "1.3.6.1.5.5.7.3.10";
    public static final String sbgpCertAAServerAuth = "1.3.6.1.5.5.7.3.11";
    public static final String scvpResponder = "1.3.6.1.5.5.7.3.12";
    public static final String eapOverPPP = "1.3.6.1.5.5.7.3.13";
    public static final String eapOverLAN = "1.3.6.1.5.5.7.3.14";
    public static final String scvpServer = "1.3.6.1.5.5.7.3.15";
    public static final String scvpClient = "1.3.6.1.5.5.7.3.16";
    public static final String ipsecIKE = "1.3.6.1.5.5.7.3.17";
    public static final String capwapAC = "1.3.6.1.5.5.7.3.18";
    public static final String capwapWTP = "1.3.6.1.5.5.7.3.19";
    public static final String smartcardlogon = "1.3.6.1.4.1.311.20.2.2";


    /**
     * 版本信息
     */
    public static final String softVersion = "3.1.0.0";

    /**
     * 许可证版本
     */
    public static final String licenseVersion = "1.0.0.0";


    static {
        // 加入安全提供者
        java.security.Security.addProvider(TopSMProvider.INSTANCE);
        // Registration happens once per class load, in the order shown, so the SM provider is
        // added before Bouncy Castle.
        java.security.Security.addProvider(new org.bouncycastle.jce.provider.BouncyCastleProvider());
    }


    /**
     * 静态方法TCA.config，依次初始化配置、密钥库、验证器和许可证。
     *
     * @param config 程序配置信息
     * @throws CertApiException 接口异常
     */
    public static void config(String config) throws CertApiException {
        // ConfigMgr must be initialised first, because the key store, verifier and license steps
        // all read their settings from it.
        ConfigMgr configMgr = ConfigMgr.getInstance();
        configMgr.init(config);

        List<KeyStoreConfig> keyStoreConfigs = configMgr.getKeyStoreConfigList();
        KeyStoreMgr.getInstance().init(keyStoreConfigs);

        List<VerifierConfig> verifierConfigs = configMgr.getVerifierConfigList();
        VerifierMgr.getInstance().init(verifierConfigs);

        String licenseStr = ConfigMgr.getInstance().getLicenseStr();
        // The license is initialised last, after the key stores it may refer to; an exception at
        // any earlier step stops here and leaves the later managers uninitialised.
        LicenseMgr.getInstance().init(licenseStr);
    }
}
