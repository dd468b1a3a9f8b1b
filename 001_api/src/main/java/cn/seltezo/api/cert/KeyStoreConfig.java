/*
 * Turns a JSON array of key-store entries into KeyStoreBean objects held in one lazily created
 * instance. Each array object must supply name, provider, password, type, url and enableStore, and
 * PKCS12 entries are rejected. Beans are kept both by name in a map and in array order in a list.
 */
package cn.seltezo.api.cert;

import java.net.MalformedURLException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * 从JSON数组读取KeyStore的连接配置信息
 *
 */
public class KeyStoreConfig {
    private static KeyStoreConfig instance = null;

    /**
     * Keyed by name, so a later entry with the same name replaces the earlier one here while the
     * list keeps both.
     */
    private final Map<String, KeyStoreBean> keyStoreMap = new ConcurrentHashMap<>();

    /**
     * The same beans in JSON order. The getter returns this list itself, so callers share it.
     */
    private List<KeyStoreBean> keyStoreList = new ArrayList<>();

    private KeyStoreConfig() {
    }

    /**
     * The JSON is read only on the first successful call. Later calls ignore their argument and
     * return that instance; a call that throws publishes nothing.
     */
    public static KeyStoreConfig getInstance(JSONArray json) throws CertApiException, CertificateException, MalformedURLException, JSONException {

        if (instance == null) {
            KeyStoreConfig config = new KeyStoreConfig();
            // getString throws JSONException when a key is missing, which ends the whole call.
            for (int i = 0; i < json.length(); i++) {
                String name = json.getJSONObject(i).getString("name");
                String provider = json.getJSONObject(i).getString("provider");
                String password = json.getJSONObject(i).getString("password");
                String type = json.getJSONObject(i).getString("type");
                // Only the exact text PKCS12 is rejected; any other type string passes through
                // unchanged.
                if(type.equals("PKCS12")){
                    throw new CertApiException("不支持的PKCS12类型的keyStroe");
                }
                String url = json.getJSONObject(i).getString("url");
                String enableStore = json.getJSONObject(i).getString("enableStore");
                KeyStoreBean keyStoreBean = new KeyStoreBean(name, provider, password, type, url, enableStore);
                config.keyStoreMap.put(name, keyStoreBean);
                config.keyStoreList.add(keyStoreBean);
            }
            instance = config;

        }
        return instance;
    }

    public List<KeyStoreBean> getKeyStoreList() {
        return keyStoreList;
    }

    public Map<String, KeyStoreBean> getKeyStoreMap() {
        return keyStoreMap;
    }
}
