/*
 * Contract for a certificate verifier: configured from a map or a VerifierConfig, then asked to
 * verify a certificate at a date.
 */
package cn.seltezo.api.cert;

import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Map;

interface IVerifierProvider {
    boolean config(Map<String, String> config);
    boolean config(VerifierConfig config);
    boolean verify(X509Certificate certificate, Date date) throws CertApiException;
    boolean test();
}
