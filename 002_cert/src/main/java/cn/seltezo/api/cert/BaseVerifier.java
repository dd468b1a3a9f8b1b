/*
 * Checks one certificate against a CA certificate in three stages and returns that same
 * certificate when all pass, throwing CertApiException at the first failure: issuer name match,
 * validity at the given date, then signature under the CA public key.
 */
package cn.seltezo.api.cert;

import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.Date;

/**
 * 校验器基类.
 * 校验过程:校验<br>
 * | 校验颁发者是否与证书匹配<br>
 * | (null pointer在外面校验)校验是否时间在有效期内<br>
 * | |- 校验签名 (null pointer在外面校验)<br>
 * 
 */
abstract class BaseVerifier {

	public X509Certificate verifyCert(X509Certificate cert,
			X509Certificate CACert, Date date) throws CertApiException {
		// Compares names only, so a failing case never reaches the validity or signature checks.
		if (!cert.getIssuerX500Principal().equals(
				CACert.getSubjectX500Principal())) {
			throw new CertApiException(TCAErrCode.ERR_CERT_UNKNOWNCA);
		}
		try {
			// 校验有效期
			cert.checkValidity(date);
		} catch (CertificateNotYetValidException e) {
			throw new CertApiException(TCAErrCode.ERR_CERT_NOTYETVALID, e);
		} catch (CertificateExpiredException e) {
			throw new CertApiException(TCAErrCode.ERR_CERT_EXCEPTION, e);
		}
		try {
			// 校验签名
			cert.verify(CACert.getPublicKey());
		} catch (Exception e) {
			throw new CertApiException(TCAErrCode.ERR_CERT_BADSIGN, e);
		}
		return cert;
	}

}
