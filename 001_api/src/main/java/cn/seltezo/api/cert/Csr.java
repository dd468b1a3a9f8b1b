/*
 * Parses a PKCS#10 certificate request from Base64 text, with or without PEM armor, and can turn
 * it back into PEM. Parse and encode failures are logged and rethrown as CertApiException.
 */
package cn.seltezo.api.cert;

import java.io.IOException;

import org.apache.commons.codec.binary.Base64;
import org.bouncycastle.pkcs.PKCS10CertificationRequestHolder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 证书请求类
 */
public class Csr {
	private static final Logger log = LoggerFactory.getLogger(Csr.class);
	/**
	 * PKCS10证书请求对象
	 */
	private PKCS10CertificationRequestHolder csr;

	/**
	 * 构造函数
	 * @param csr CSR字符串
	 * @throws CertApiException 异常
	 */
	public Csr(String csr) throws CertApiException {
		String errorMsg = "";
		Throwable cause = null;

		try {
			// CERTIFICATE, CERTIFICATE REQUEST or NEW CERTIFICATE REQUEST armor
			if (csr.contains("-----BEGIN ")) {
				// Removes only the BEGIN and END lines. The line breaks left behind are skipped by
				// the Base64 decoder, which ignores characters outside its alphabet.
				csr = csr.replaceAll("-----BEGIN [A-Z ]+-----", "");
				csr = csr.replaceAll("-----END [A-Z ]+-----", "");
			}
			this.csr = new PKCS10CertificationRequestHolder(Base64.decodeBase64(csr));
		} catch (Exception e) {
			errorMsg = "CSR构造方法异常";
			cause = e;

			log.error(errorMsg, cause);
		}

		if (cause != null) {
			throw new CertApiException(errorMsg, cause);
		}
	}

	/**
	 * 获取证书请求的主体内容
	 * @return 主体内容
	 */
	public String subject() {
		// Returns the subject name in the holder's string form.
		return this.csr.getSubject().toString();
	}

	/**
	 * 把证书请求数据转换为PEM格式
	 * @return PEM格式证书请求数据
	 * @throws CertApiException 异常
	 */
	public String toPem() throws CertApiException {
		String errorMsg = "";
		Throwable cause = null;
		String pem = null;

		try {
			pem = "-----BEGIN CERTIFICATE REQUEST-----\n";
			// 每行64个字符
			pem += Base64.encodeBase64String(this.csr.getEncoded()).replaceAll("(.{64})(?!$)", "$1\n");
			pem += "\n-----END CERTIFICATE REQUEST-----\n";
		} catch (IOException e) {
			errorMsg = "转换PEM异常";
			cause = e;

			log.error(errorMsg, cause);
		}

		if (cause != null) {
			throw new CertApiException(errorMsg, cause);
		}

		return pem;
	}
}
