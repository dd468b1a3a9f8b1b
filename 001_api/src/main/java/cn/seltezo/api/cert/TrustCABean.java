/*
 * Holds one trusted CA certificate together with its status-check settings: a flag, a mode string
 * and a URL. The constructor is the only writer and always sets checkAddUrl to null, so
 * getCheckAddUrl returns null.
 */
package cn.seltezo.api.cert;

import java.net.URL;

import org.bouncycastle.cert.X509CertificateHolder;

class TrustCABean {

    private X509CertificateHolder caCert;

    private boolean checkStatus;

    private String checkMode;

    private URL checkUrl;

    private URL checkAddUrl;

    public X509CertificateHolder getCaCert() {
        return this.caCert;
    }

    public boolean getCheckStatus() {
        return this.checkStatus;
    }

    public String getCheckMode() {
        return this.checkMode;
    }

    public URL getCheckUrl() {
        return this.checkUrl;
    }

    public URL getCheckAddUrl() {
        return this.checkAddUrl;
    }

    /**
     * Stores checkMode and checkUrl exactly as given, with no validation.
     */
    TrustCABean(X509CertificateHolder caCert, boolean checkStatus, String checkMode, URL checkUrl) {
        this.caCert = caCert;
        this.checkStatus = checkStatus;
        this.checkMode = checkMode;
        this.checkUrl = checkUrl;
        this.checkAddUrl = null;
    }
}
