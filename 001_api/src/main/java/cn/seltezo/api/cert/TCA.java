/*
 * Holds process-wide static configuration for the certificate API: the trusted CA list, the
 * keystore list and the licence, plus string and int constants for algorithms and key usages.
 * config parses a JSON object, loads the optional trustCA and keystore arrays, and last reads the
 * required license string. setLicense is what marks the class as initialised, and the
 * package-private getters throw until then. Loading the class registers two security providers.
 */
package cn.seltezo.api.cert;

import cn.seltezo.security.sm.TopSMProvider;

import java.io.IOException;
import java.net.MalformedURLException;
import java.security.Security;
import java.security.cert.CertificateException;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TCA {

    private static final Logger log = LoggerFactory.getLogger(TCA.class);

    public static final String SM2 = "SM2";

    public static final String RAS1024 = "RSA1024";

    public static final String RSA2048 = "RSA2048";

    public static final String SM1 = "SM1";

    public static final String SM4 = "SM4";

    public static final String DES = "DES";

    public static final String DESEDE = "3DES";

    public static final String AES = "AES";

    public static final int SHA1 = 1;

    public static final int MD5 = 2;

    public static final int SM3 = 3;

    public static final int SHA256 = 4;

    // KeyUse
    public static final String DIGITALSIGNATURE = "DIGITALSIGNATURE";

    public static final String NONREPUDIATION = "NONREPUDIATION";

    public static final String KEYENCIPHERMENT = "KEYENCIPHERMENT";

    public static final String DATAENCIPHENMENT = "DATAENCIPHENMENT";

    public static final String KEYAGREEMENT = "KEYAGREEMENT";

    public static final String KEYCERTSIGN = "KEYCERTSIGN";

    public static final String CRLSIGN = "CRLSIGN";

    public static final String ENCIPHERONLY = "ENCIPHERONLY";

    public static final String DECIPHERONLY = "DECIPHERONLY";

    // ExtendKeyUsage
    public static final String CONTENTCOMMITMENT = "CONTENTCOMMITMENT";

    public static final String SERVERAUTH = "SERVERAUTH";

    public static final String CLIENTAUTH = "CLIENTAUTH";

    public static final String CODESIGNING = "CODESIGNING";

    public static final String EMAILPROTECTION = "EMAILPROTECTION";

    public static final String IPSECENDSYSTEM = "IPSECENDSYSTEM";

    public static final String IPSECTUNNEL = "IPSECTUNNEL";

    public static final String IPSECUSER = "IPSECUSER";

    public static final String TIMESTAMPING = "TIMESTAMPING";

    public static final String OCSPSIGNING = "OCSPSIGNING";

    public static final String DVCS = "DVCS";

    public static final String SBGPCERTAASERVERAUTH = "SBGPCERTAASERVERAUTH";

    public static final String SCVPRESPONDER = "SCVPRESPONDER";

    public static final String EAPOVERPPP = "EAPOVERPPP";

    public static final String EAPOVERLAN = "EAPOVERLAN";

    public static final String SCVSERVER = "SCVSERVER";

    public static final String SCVPCLIENT = "SCVPCLIENT";

    public static final String IPSECLKE = "IPSECLKE";

    public static final String CAPWAPAC = "CAPWAPAC";

    public static final String CAPWAPWTP = "CAPWAPWTP";

    public static final String SMARTCARDDLOGON = "SMARTCARDDLOGON";

    public static final String SV = "3.1.0.0";

    private static TrustCAConfig trustCAConfig = null;

    private static KeyStoreConfig keyStoreConfig = null;

    private static LicenseConfig licenseConfig;

    /**
     * Zero until setLicense runs; any non-zero value counts as initialised.
     */
    private static int initFlag = 0;

    static {
        // Runs once at class load. Pkcs7 triggers this load through its static licence field, so
        // these providers are registered before its digests and key operations run.
        Security.addProvider(TopSMProvider.INSTANCE);
        Security.addProvider(new BouncyCastleProvider());
    }

    /**
     * Throws when the configuration had no keystore array and no earlier config call set one,
     * since keyStoreConfig is then still null.
     */
    static KeyStoreConfig getKeyStoreConfig() {
        acceptConfig();
        if (keyStoreConfig == null) {
            throw new RuntimeException("KeyStore未配置");
        } else {
            return keyStoreConfig;
        }
    }

    /**
     * Checks only the initialised flag and returns whatever LicenseConfig.getInstance produced.
     */
    static LicenseConfig getLicenseConfig() {
        acceptConfig();
        return licenseConfig;
    }

    private static void acceptConfig() {
        if (!TCA.initialized()) {
            throw new RuntimeException("未初始化，请先调用config方法");
        }
    }

    private static boolean initialized() {
        return initFlag != 0;
    }

    static TrustCAConfig getTrustCAConfig() {
        acceptConfig();
        return trustCAConfig;
    }

    /**
     * An absent trustCA or keystore key leaves the previous static value in place rather than
     * clearing it. Any other parse error aborts with RuntimeException.
     */
    public static void config(String json) {

        JSONObject jsonObject = null;

        try {
            jsonObject = new JSONObject(json);
        } catch (JSONException e) {

            throw new RuntimeException("配置信息无效", e);
        }

        try {
            trustCAConfig = TrustCAConfig.getInstance(jsonObject.getJSONArray("trustCA"));
        } catch (JSONException e) {
            // A missing key is told apart from other JSON errors only by the JSONException message
            // text, so this depends on the exact wording org.json uses.
            if (!e.getMessage().contains("JSONObject[\"trustCA\"] not found.")) {
                throw new RuntimeException("可信CA配置无效", e);
            } else {
                log.warn("可信CA配置无效，忽略可信CA配置信息", e);
            }
        } catch (CertificateException e) {
            throw new RuntimeException("可信CA配置无效", e);
        } catch (IOException e) {
            throw new RuntimeException("可信CA配置无效", e);
        }

        try {
            keyStoreConfig = KeyStoreConfig.getInstance(jsonObject.getJSONArray("keystore"));
        } catch (JSONException e) {
            if (!e.getMessage().contains("JSONObject[\"keystore\"] not found.")) {
                throw new RuntimeException("KeyStore配置无效", e);
            } else {
                log.warn("可信CA配置无效，忽略可信CA配置信息", e);
            }
        } catch (CertificateException e) {
            throw new RuntimeException("KeyStore配置无效", e);
        } catch (MalformedURLException e) {
            throw new RuntimeException("KeyStore配置无效", e);
        } catch (CertApiException e) {
            throw new RuntimeException("KeyStore配置无效", e);
        }

        try {
            // A missing or non-string license throws after trustCA and keystore have already been
            // replaced, and leaves initFlag unchanged.
            TCA.setLicense(jsonObject.getString("license"));
        } catch (JSONException e) {
            throw new RuntimeException("License无效", e);
        }
    }

    /**
     * Can be called on its own to initialise without trust CA or keystore settings;
     * getKeyStoreConfig then throws.
     */
    public static void setLicense(String license) {
        licenseConfig = LicenseConfig.getInstance(license);
        initFlag = 1;
    }

}
