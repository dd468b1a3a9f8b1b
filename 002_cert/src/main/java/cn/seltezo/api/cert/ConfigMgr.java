/*
 * Parses a JSON configuration into one shared instance holding a license string, flat key-value
 * settings, a list of trusted-CA verifier settings and a list of key store settings. init parses
 * the JSON, builds each part with the private helpers and replaces the stored fields. The getters
 * then hand out those fields, so before a successful init they return a null license and empty
 * maps and lists. JSON errors surface as CertApiException with ERR_JSON_PARSING.
 */
package cn.seltezo.api.cert;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class ConfigMgr {
	private List<KeyStoreConfig> keyStoreConfigList  = new ArrayList<>();
	private List<VerifierConfig> verifierConfigList = new ArrayList<>();
	private Map<String, String> globalConfig = new HashMap<>();
    private String licenseStr = null;
	private static final ConfigMgr ConfigMgrInstance = new ConfigMgr();

	public static synchronized ConfigMgr getInstance() {
		return ConfigMgrInstance;
	}

	private ConfigMgr() {
	}

	public boolean init(String jsonStrConfig) throws CertApiException {
        try {
            JSONObject jsonObject = new JSONObject(jsonStrConfig);
            return init(jsonObject);
        } catch (JSONException e){
            throw new CertApiException(TCAErrCode.ERR_JSON_PARSING, e);
        }
	}

	public boolean init(JSONObject jsonConfig) throws CertApiException {
		try {
            // license is required: if it is missing, getString throws JSONException, which is
            // reported as ERR_JSON_PARSING. Fields assigned before a later failure stay replaced.
            licenseStr = jsonConfig.getString("license");
			globalConfig = getGlobalConfig(jsonConfig);
			// trustCA and keyStore are optional. When either is absent, the list from an earlier
			// init is kept, not cleared.
			if (hasTrustCAConfig(jsonConfig)) {
				verifierConfigList = getVerifierConfigList(jsonConfig.getJSONArray("trustCA"));
			}
			if (hasKeyStoreConfig(jsonConfig)) {
				keyStoreConfigList = getKeyStoreConfigList(jsonConfig.getJSONArray("keyStore"));
			}
			return true;
		} catch (JSONException e) {
			throw new CertApiException(TCAErrCode.ERR_JSON_PARSING, e);
		}
	}

	public String getStrConfig(String key) {
		return globalConfig.get(key);
	}

	public boolean getBoolConfig(String key) {
		String val = getStrConfig(key);
		// A missing key gives false, and only the text true in any letter case gives true. For
		// example, "1" or "yes" read as false.
		return "true".equalsIgnoreCase(val);
	}

	public String getLicenseStr()
    {
        return licenseStr;
    }

	/**
	 * Returns the stored list itself, so a caller's changes are seen by every later reader.
	 */
	public List<KeyStoreConfig> getKeyStoreConfigList() {
		return keyStoreConfigList;
	}

	public List<VerifierConfig> getVerifierConfigList() {
		return verifierConfigList;
	}

	private boolean hasKeyStoreConfig(JSONObject jsonConfig) {
		try {
			// A keyStore value that exists but is not an array also counts as absent, because
			// getJSONArray throws JSONException in both cases.
			jsonConfig.getJSONArray("keyStore");
			return true;
		} catch (JSONException e) {
			return false;
		}
	}

	private boolean hasTrustCAConfig(JSONObject jsonConfig) {
		try {
			jsonConfig.getJSONArray("trustCA");
			return true;
		} catch (JSONException e) {
			return false;
		}
	}

	private Map<String, String> getGlobalConfig(JSONObject jsonConfig) throws JSONException {
		Iterator<String> keys = jsonConfig.keys();
		Map<String, String> ret = new HashMap<String, String>();
		while (keys.hasNext()) {
			String key = keys.next();
			// Matching here ignores case, but init looks up license, trustCA and keyStore by exact
			// name. For example, a key "KEYSTORE" is neither kept as a global setting nor loaded
			// as key stores.
			if (!key.equalsIgnoreCase("license")
					&& !key.equalsIgnoreCase("trustCA")
					&& !key.equalsIgnoreCase("keystore")) {
				String value = jsonConfig.getString(key);
				ret.put(key, value);
			}
		}
		return ret;
	}

	private int[] jsonArr2intArr(JSONArray jsonArray) throws JSONException {
		int[] ret = new int[jsonArray.length()];
		for (int i = 0; i < jsonArray.length(); i++) {
			// An entry that is not an integer throws JSONException, which the caller reports as
			// ERR_JSON_PARSING.
			int rp = jsonArray.getInt(i);
			ret[i] = rp;
		}
		return ret;
	}

	private List<VerifierConfig> getVerifierConfigList(JSONArray trustCA) throws CertApiException {
		try {
			List<VerifierConfig> verifierList = new ArrayList<>(trustCA.length());
			for (int i = 0; i < trustCA.length(); i++) {
				JSONObject json = trustCA.getJSONObject(i);
				X509Certificate caCert;
				// An inline Base64 caCert takes precedence over caCertPath when both are given. If
				// neither is given, the result is ERR_NOFOUND_CACERT.
				if(json.has("caCert")){
                    caCert = TCAUtil.convB64Str2Cert(json.getString("caCert"));
				}else if(json.has("caCertPath")){
                    caCert = TCAUtil.readFile2Cert(json.getString("caCertPath"));
				}else{
					throw new CertApiException(TCAErrCode.ERR_NOFOUND_CACERT);
				}
				// checkRevoke is required. If one entry lacks it, the whole list fails with
				// ERR_JSON_PARSING.
				boolean checkRevoke = json.getBoolean("checkRevoke");
				VerifierConfig verifierConfig;
				if (checkRevoke) {
					String checkMode = json.getString("checkMode");
					// The mode is matched ignoring case. ocsp needs url; crl needs baseUrl,
					// savePath and retryPolicy; crlex also needs deltaUrl. Any other mode gives
					// ERR_UNKNOWN_VERIFYTYPE.
					if (checkMode.equalsIgnoreCase("ocsp")) {
						String url = json.getString("url");
						verifierConfig = VerifierConfig.genOCSPConfig(caCert, url);
					} else if (checkMode.equalsIgnoreCase("crl")) {
						String baseUrl = json.getString("baseUrl");
						String savePath = json.getString("savePath");
						JSONArray retryPolicy = json.getJSONArray("retryPolicy");
						// Order is kept: for example, [5, 10, 30] becomes {5, 10, 30}.
						int[] retryPolicyArr = jsonArr2intArr(retryPolicy);
						verifierConfig = VerifierConfig.genCRLConfig(caCert, baseUrl, savePath,retryPolicyArr);
					} else if (checkMode.equalsIgnoreCase("crlex")) {
						String baseUrl = json.getString("baseUrl");
						String deltaUrl = json.getString("deltaUrl");
						String savePath = json.getString("savePath");
						JSONArray retryPolicy = json.getJSONArray("retryPolicy");
						int[] retryPolicyArr = jsonArr2intArr(retryPolicy);
						verifierConfig = VerifierConfig.genCRLExConfig(caCert, baseUrl, deltaUrl, savePath, retryPolicyArr);
					} else {
						throw new CertApiException(TCAErrCode.ERR_UNKNOWN_VERIFYTYPE);
					}
				} else {
					verifierConfig = VerifierConfig.genNoRevokeConfig(caCert);
				}
				verifierList.add(verifierConfig);
			}
			return verifierList;
		} catch (JSONException e) {
			throw new CertApiException(TCAErrCode.ERR_JSON_PARSING, e);
		}
	}

	private List<KeyStoreConfig> getKeyStoreConfigList(JSONArray keyStoreJsonArr) throws CertApiException {
		try {
			List<KeyStoreConfig> keyStoreList = new ArrayList<>(keyStoreJsonArr.length());
			List<String> names = new ArrayList<>(keyStoreJsonArr.length());
			for (int j = 0; j < keyStoreJsonArr.length(); j++) {
				JSONObject entry = keyStoreJsonArr.getJSONObject(j);
				String keyStoreName = entry.getString("name");
				// Names are compared case-sensitively with equals. So "a" and "A" can coexist,
				// while a second "a" gives ERR_DUPLICATE_KSNAME; KeyStoreMgr keys its providers by
				// this name.
				if (names.contains(keyStoreName)) {
					throw new CertApiException(TCAErrCode.ERR_DUPLICATE_KSNAME);
				} else {
					names.add(keyStoreName);
				}
				String keyStoreType = entry.getString("type");
				// The type key must be present but may be empty, which means JKS. Any type other
				// than JKS (in any case) gives ERR_UNSUP_KSTYPE, so "jks" passes and is stored as
				// written.
				if (keyStoreType.isEmpty()) {
					keyStoreType = "JKS";
				}
				if (!keyStoreType.equalsIgnoreCase("JKS")) {
					throw new CertApiException(TCAErrCode.ERR_UNSUP_KSTYPE);
				}
				// provider, keyStorePath and password are all required, and the path is stored as
				// the uri.
				KeyStoreConfig keyStoreBean = new KeyStoreConfig(keyStoreName,
						keyStoreType,
						entry.getString("provider"),
						entry.getString("keyStorePath"),
						entry.getString("password"));
				keyStoreList.add(keyStoreBean);
			}
			return keyStoreList;
		} catch (JSONException e) {
			throw new CertApiException(TCAErrCode.ERR_JSON_PARSING, e);
		}
	}
}
