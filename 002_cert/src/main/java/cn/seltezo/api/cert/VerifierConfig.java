/*
 * Holds the settings for one trusted CA: its certificate, a revocation-check mode and the inputs
 * that mode needs. Instances come only from the four static factories, since the constructor is
 * private; each factory sets the type code, derives the name from the CA certificate's subject and
 * fills just the fields its mode uses, leaving the rest null. The manager reads the type to pick a
 * provider and the name to key it.
 */
package cn.seltezo.api.cert;

import java.security.cert.X509Certificate;

/**
 * Certificate verifier initial config
 */
class VerifierConfig {
    /**
     * Type codes returned by getType; the manager maps TYPE_CRL and TYPE_CRL_EX to the same
     * provider class and rejects any other value.
     */
    public static final int TYPE_NOREVOKE = 0;
    public static final int TYPE_CRL = 1;
    public static final int TYPE_CRL_EX = 2;
    public static final int TYPE_OCSP = 3;

    private int type;
    private X509Certificate caCert;
    private String name;
    private String baseCrlUrl;
    private String deltaCrlUrl;
    private String savePath;
    private String ocspUrl;
    private boolean checkRevoke;
    private int[] retryPolicy;

    public static VerifierConfig genNoRevokeConfig(X509Certificate caCert) throws CertApiException {
        VerifierConfig ret = new VerifierConfig();
        ret.type = TYPE_NOREVOKE;
        ret.caCert = caCert; //TODO 复制证书
        // Lookup only finds this CA when this name equals the string form of a checked
        // certificate's issuer; a null caCert throws NullPointerException here.
        ret.name = ret.caCert.getSubjectX500Principal().toString();
        ret.checkRevoke = false;
        return ret;
    }

    public static VerifierConfig genOCSPConfig(X509Certificate caCert, String ocspUrl) throws CertApiException {
        VerifierConfig ret = new VerifierConfig();
        ret.type = TYPE_OCSP;
        ret.caCert = caCert; //TODO 复制证书
        ret.name = ret.caCert.getSubjectX500Principal().toString();
        ret.checkRevoke = true;
        ret.ocspUrl = ocspUrl;
        return ret;
    }

    /**
     * Only the base URL is set here, so deltaCrlUrl stays null, unlike genCRLExConfig, which also
     * stores a delta URL.
     */
    public static VerifierConfig genCRLConfig(X509Certificate caCert, String baseUrl, String savePath, int[] retryPolicy) throws CertApiException {
        VerifierConfig ret = new VerifierConfig();
        ret.type = TYPE_CRL;
        ret.caCert = caCert; //TODO 复制证书
        ret.name = ret.caCert.getSubjectX500Principal().toString();
        ret.checkRevoke = true;
        ret.baseCrlUrl = baseUrl;
        ret.savePath = savePath;
        ret.retryPolicy = retryPolicy;
        return ret;
    }

    public static VerifierConfig genCRLExConfig(X509Certificate caCert, String baseUrl, String deltaUrl, String savePath, int[] retryPolicy) throws CertApiException {
        VerifierConfig ret = new VerifierConfig();
        ret.type = TYPE_CRL_EX;
        ret.caCert = caCert; //TODO 复制证书
        ret.name = ret.caCert.getSubjectX500Principal().toString();
        ret.checkRevoke = true;
        ret.baseCrlUrl = baseUrl;
        ret.deltaCrlUrl = deltaUrl;
        ret.savePath = savePath;
        ret.retryPolicy = retryPolicy;
        return ret;
    }

    /**
     * Private so that every instance gets its type and name from a factory.
     */
    private VerifierConfig() {
    }

    public int getType() {
        return this.type;
    }

    public X509Certificate getCaCert() {
        return this.caCert;
    }

    public String getBaseCrlUrl() {
        return this.baseCrlUrl;
    }

    public String getDeltaCrlUrl() {
        return this.deltaCrlUrl;
    }

    public String getSavePath() {
        return this.savePath;
    }

    public String getOcspUrl() {
        return this.ocspUrl;
    }

    public boolean isCheckRevoke() {
        return this.checkRevoke;
    }

    public int[] getRetryPolicy() {
        return this.retryPolicy;
    }

    public String getName() {
        return name;
    }
}
