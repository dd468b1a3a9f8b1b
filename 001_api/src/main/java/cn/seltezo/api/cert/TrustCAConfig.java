package cn.seltezo.api.cert;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.codec.binary.Base64;
import org.bouncycastle.cert.X509CertificateHolder;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * 根证书和CRL的配置管理类，单例
 */
public class TrustCAConfig {

    /**
     * trustCA的实例
     */
    private static TrustCAConfig instance = null;

    /**
     * 以根证书主题为键的TrustCA映射
     */
    private final Map<String, TrustCABean> trustCAs = new ConcurrentHashMap<String, TrustCABean>();

    /**
     * TrustCA列表
     */
    private final List<TrustCABean> trustCALists = new ArrayList<TrustCABean>();

    /**
     * 私有构造，单例
     */
    private TrustCAConfig(){

    }

    /**
     * 获取单例，首次调用时根据json初始化
     *
     * @param json
     * @return
     * @throws CertificateException
     * @throws IOException
     * @throws JSONException
     */
    public static TrustCAConfig getInstance(JSONArray json) throws CertificateException, IOException, JSONException {
        // Only the first successful call's json is read; later calls return the cached instance
        // and ignore their argument. The null check and assignment are not synchronized, so
        // concurrent first calls can each build an instance.
        if (null == instance) {
            TrustCAConfig config = new TrustCAConfig();
            // An empty array yields an instance with no trust anchors. Any entry missing "cert",
            // "checkStatus" or "checkMode" throws JSONException before the instance is published,
            // so a later call reads its own json.
            for (int i = 0; i < json.length(); i++) {
                X509CertificateHolder caCert = getCert(json.getJSONObject(i).getString("cert"));
                // The same text is parsed twice: once as a Bouncy Castle holder kept in the bean,
                // once as a JCA certificate used only to derive the subject key.
                X509Certificate x509CA = getX509Cert(json.getJSONObject(i).getString("cert"));
                // Only the exact text "true" enables checking; "TRUE" or "1" read as false.
                boolean checkStatus = getCheckStatus(json.getJSONObject(i).getString("checkStatus"));
                String checkMode = json.getJSONObject(i).getString("checkMode");
                URL checkUrl = null;
                // "checkUrl" is read only when checking is enabled, so entries with checking off
                // may omit it.
                if (checkStatus) {
                    checkUrl = getUrl(json.getJSONObject(i).getString("checkUrl"));
                } else {
                    checkUrl = new URL("http://crl.example/crl/rootca.crl\n");
                }
                TrustCABean trustCA = new TrustCABean(caCert, checkStatus, checkMode, checkUrl);
                // Keyed by the RFC 2253 subject name; two entries with the same subject leave the
                // later one in the map while both stay in the list.
                config.trustCAs.put(x509CA.getSubjectX500Principal().getName(), trustCA);
                config.trustCALists.add(trustCA);

            }
            instance = config;
        }
        return instance;
    }

    /**
     * 根据根证书主题获取根证书
     *
     * @param caSubject
     * @return
     */
    public TrustCABean getTrustCA(final String caSubject) {
        return trustCAs.get(caSubject);
    }

    /**
     * 获取根证书列表
     *
     * @return
     */
    public List<TrustCABean> getTrustCALists() {
        // Returns the live internal list, not a copy.
        return trustCALists;
    }

    private static URL getUrl(String checkUrl) throws MalformedURLException {
        return new URL(checkUrl);
    }

    private static boolean getCheckStatus(String checkStatus) {
        boolean b = false;
        // The == test only matches the same String object; equals decides the result. A null
        // status string throws NullPointerException.
        if (checkStatus == "true" || checkStatus.equals("true")) {
            b = true;
        }
        return b;
    }

    private static X509CertificateHolder getCert(String cert) throws CertificateException, IOException {
        // Only the PEM markers are stripped; line breaks are left for the Base64 decoder, which
        // skips characters outside its alphabet.
        if (cert.contains("-----BEGIN CERTIFICATE-----")) {
            cert = cert.replaceAll("-----BEGIN CERTIFICATE-----", "");
            cert = cert.replaceAll("-----END CERTIFICATE-----", "");
        }
        return new X509CertificateHolder(Base64.decodeBase64(cert));
    }

    private static X509Certificate getX509Cert(String cert) throws CertificateException, IOException {
        if (cert.contains("-----BEGIN CERTIFICATE-----")) {
            cert = cert.replaceAll("-----BEGIN CERTIFICATE-----", "");
            cert = cert.replaceAll("-----END CERTIFICATE-----", "");
        }
        X509Certificate x509Certificate = null;

        //该方法与provider相关，重构或修改需要对此处进行测试
        CertificateFactory certFact = CertificateFactory.getInstance("X.509");
        //使用ByteArrayInputStream将已解码后的字节数组转成流的形式
        ByteArrayInputStream bais = new ByteArrayInputStream(Base64.decodeBase64(cert));
        x509Certificate = (X509Certificate) certFact.generateCertificate(bais);

        return x509Certificate;
    }
}
