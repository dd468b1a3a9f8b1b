/*
 * Keeps one shared table of verifiers, one per trusted CA, and sends each certificate check to the
 * verifier of its issuer. init turns configs into providers, choosing the provider class from the
 * config type and keying each by the CA subject name. verify then looks that key up from the
 * certificate's issuer name, so init must run first because the table starts empty.
 */
package cn.seltezo.api.cert;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Certificate verifier manager
 */
class VerifierMgr {
    private static final VerifierMgr VERIFIER_MGR_INSTANCE = new VerifierMgr();
    private List<VerifierConfig> configList = null;
    // keyed by the CA subject name, looked up by the certificate's issuer name
    private Map<String, IVerifierProvider> providerMap = null;

    private VerifierMgr() {
        configList = new ArrayList<VerifierConfig>();
        providerMap = new HashMap<String, IVerifierProvider>();
    }

    public synchronized static VerifierMgr getInstance() {
        return VERIFIER_MGR_INSTANCE;
    }


    void init(List<VerifierConfig> configList) throws CertApiException {
        // An empty list clears both collections instead of building a table.
        if (configList.isEmpty()) {
            this.configList.clear();
            this.providerMap.clear();
            return;
        }

        IVerifierProvider provider;
        // Built aside and swapped in at the end, so an unknown type throwing midway leaves the
        // previous table in place.
        Map<String, IVerifierProvider> tmpProviderMap = new HashMap<String, IVerifierProvider>();
        for (VerifierConfig config : configList) {
            switch (config.getType()) {
                case VerifierConfig.TYPE_NOREVOKE:
                    provider = new BasicVerifyProvider();
                    break;
                case VerifierConfig.TYPE_CRL:
                case VerifierConfig.TYPE_CRL_EX:
                    provider = new CRLVerifyProvider();
                    break;
                case VerifierConfig.TYPE_OCSP:
                    provider = new OCSPVerifyProvider();
                    break;
                default:
                    throw new CertApiException(TCAErrCode.ERR_UNKNOWN_VERIFYTYPE);
            }
            provider.config(config);
            // When two configs share a CA name, only the later provider is kept.
            tmpProviderMap.put(config.getName(), provider);
        }
        this.providerMap = tmpProviderMap;
    }

    public boolean verify(X509Certificate cert, Date date) throws CertApiException {
        IVerifierProvider provider = this.providerMap.get(cert.getIssuerX500Principal().toString());
        if (provider == null) {
            // No entry for this issuer means the certificate has no trusted CA configured.
            throw new CertApiException(TCAErrCode.ERR_NOFOUND_TRUSTCA);
        }
        return provider.verify(cert, date);
    }
}
