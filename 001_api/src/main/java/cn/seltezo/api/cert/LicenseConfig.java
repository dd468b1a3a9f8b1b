/*
 * Checks a Base64-encoded CMS signed license against an embedded certificate, reads its signed
 * content as JSON, and keeps the result as one static instance. getInstance drives the flow: it
 * calls verifyLicense, which builds the certificate through getCert and verifies the signatures,
 * then it reads and checks the JSON fields and throws IllegalArgumentException on any failure.
 * Once the instance is set, later calls return it and ignore their argument; the getters only
 * expose the stored fields.
 */
package cn.seltezo.api.cert;

import cn.seltezo.security.bc.cms.CMSOperatorUtils;
import cn.seltezo.security.bc.cms.CMSSignedData;
import cn.seltezo.security.sm.TopSMProvider;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.Provider;
import java.security.Security;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Set;

import org.bouncycastle.cert.CertException;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.SignerId;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.util.encoders.Base64;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Description:   License配置文件类，用于读取授权文件<br>
 */
public class LicenseConfig {

	// 日志
	private static final Logger log = LoggerFactory.getLogger(LicenseConfig.class);

	/**
	 * Set only after every check in getInstance passes; if any check throws it stays null, so a
	 * later call parses its own argument again.
	 */
	private static LicenseConfig instance = null;
	
	/**
	 * Null when the license has no notbefore field, meaning no start bound; notAfter likewise has
	 * no end bound when null.
	 */
	private Date notBefore;
	private Date notAfter;
	private String issuer;
	private String version;
	private String softVersion;

	/**
	 * 授权文件配置文件
	 * @param notBefore 生效时间
	 * @param notAfter 失效时间
	 * @param issuer 签发人
	 * @param version 版本号
	 * @param softVersion 许可的软件版本
	 */
	private LicenseConfig(Date notBefore, Date notAfter, String issuer, String version, String softVersion) {
		this.notBefore = notBefore;
		this.notAfter = notAfter;
		this.issuer = issuer;
		this.version = version;
		this.softVersion = softVersion;
	}

	/**
	 * 获取LicenseConfig实例
	 * @param license 授权文件的base64编码字符串
	 * @return LicenseConfig实例
	 */
	public static LicenseConfig getInstance(String license){
		// Only the first successful call parses a license; after that the argument is not read at
		// all.
		if (instance == null) {
			byte[] plaintext = new byte[0];
			try {
				plaintext = LicenseConfig.verifyLicense(Base64.decode(license));
			} catch (CertApiException e) {
				log.error("验证License失败", e);
				throw new IllegalArgumentException("License无效，请您购买有效License。", e);
			}
			// verifyLicense returns null without throwing when no signer verified.
			if (plaintext == null) {
				log.error("验证License失败");
				throw new IllegalArgumentException("License无效，请您购买有效License。");
			}
			JSONObject jsonObject;
			try {
				jsonObject = new JSONObject(new String(plaintext, "UTF-8"));
			} catch (JSONException e) {
				log.error("解析License信息失败", e);
				throw new IllegalArgumentException("License无效，请您购买有效License。", e);
			} catch (UnsupportedEncodingException e) {
				log.error("UTF-8编码无法使用", e);
				throw new Error("this can not be happened, but...", e);
			}
			String version;
			try {
				version = jsonObject.getString("version");
			} catch (JSONException e) {
				log.error("无法读取License[version]");
				throw new IllegalArgumentException("License无效，请您购买有效License。", e);
			}
			log.info("License[version]:" + version);
			// Accepts any version string whose first three characters are "1.0", such as "1.0" or
			// "1.0.2".
			if (!version.startsWith("1.0")) {
				log.error("当前软件不支持版本为" + version + "的License");
				throw new IllegalArgumentException("License无效，请您购买有效License。");
			}
			Date notBefore = null;
			try {
				// Parsed with the pattern yyyy-MM-dd in the default time zone, so the bound is
				// midnight at the start of that day.
				notBefore = new SimpleDateFormat("yyyy-MM-dd").parse(jsonObject.getString("notbefore"));
			} catch (ParseException e) {
				log.error("License日期格式错误！", e);
				throw new IllegalArgumentException("License无效，请您购买有效License。", e);
			} catch (JSONException e) {
				// 缺少该字段时不限制生效时间
				if (!e.getMessage().contains("JSONObject[\"notbefore\"] not found.")) {
					log.error("无法读取License[notBefore]");
					throw new IllegalArgumentException("License无效，请您购买有效License。", e);
				}
			}
			log.info("License[notBefore]:" + notBefore);
			Date notAfter = null;
			try {
				notAfter = new SimpleDateFormat("yyyy-MM-dd").parse(jsonObject.getString("notafter"));
			} catch (ParseException e) {
				log.error("License日期格式错误！", e);
				throw new IllegalArgumentException("License有效期日期格式错误！", e);
			} catch (JSONException e) {
				// 缺少该字段时不限制失效时间
				if (!e.getMessage().contains("JSONObject[\"notafter\"] not found.")) {
					log.error("无法读取License[notafter]");
					throw new IllegalArgumentException("License无效，请您购买有效License。", e);
				}
			}
			log.info("License[notAfter]:" + notAfter);
			String issuer;
			try {
				issuer = jsonObject.getString("Issuer");
			} catch (JSONException e) {
				log.error("无法读取License[Issuer]");
				throw new IllegalArgumentException("License无效，请您购买有效License。", e);
			}
			log.info("License[Issuer]:" + issuer);
			String softVersion;
			try {
				softVersion = jsonObject.getString("softVersion");
			} catch (JSONException e) {
				log.error("无法读取License[softVersion]");
				throw new IllegalArgumentException("License无效，请您购买有效License。", e);
			}
			log.info("License[softVersion]:" + softVersion);
			Date date = new Date();
			if (!softVersion.startsWith("3.1.0.0".substring(0, 3))) {
				// 软件版本：3.1.0.0
				log.error("软件版本：3.1.0.0, License许可版本：" + softVersion);
				throw new IllegalArgumentException("License无效，请您购买有效License。");
			}
			// after is strict, so the license is rejected while now is before or exactly at
			// notBefore's midnight.
			if (notBefore != null && !date.after(notBefore)) {
				log.error("License未生效");
				throw new IllegalArgumentException("License无效，请您购买有效License。");
			}
			// before is strict, so the license stops working from midnight at the start of the
			// notafter day; that day itself is excluded.
			if (notAfter != null && !date.before(notAfter)) {
				log.error("License已过期");
				throw new IllegalArgumentException("License无效，请您购买有效License。");
			}
			// Reached only when every check passed; absent dates are stored as null.
			instance = new LicenseConfig(notBefore, notAfter, issuer, version, softVersion);
		}
		return instance;
	}
	
	/**
	 * 验证签名
	 * @param cms 签名数据
	 * @return 验签后的明文
	 * @throws CertApiException
	 */
	public static byte[] verifyLicense(byte[] cms) throws CertApiException {
		// Every checked exception from parsing or verification is caught below and rethrown as one
		// CertApiException with the same message.
		String errorMsg = "";
		Throwable thrown = null;
		try {
			String base64Cert = "-----BEGIN CERTIFICATE-----\n"
		              +"MIIDQDCCAuWgAwIBAgIUXyWc2syCu37zBbMAe4uOyb35tfIwDAYIKoEcz1UBg3UF\n"
		              +"ADBVMSYwJAYDVQQDDB3lpKnor5rlronkv6HmtYvor5VTTTLnlKjmiLdDQTEOMAwG\n"
		              +"A1UECwwFVE9QQ0ExDjAMBgNVBAoMBVRPUENBMQswCQYDVQQGEwJDTjAeFw0xNDA5\n"
		              +"MjYwNzQ2MDhaFw0xNTA5MjYwNzQ2MDhaMDExGDAWBgNVBAMMD1NpZ25FU0EyMDE0\n"
		              +"MDkyNzEVMBMGA1UECgwM5aSp6K+a5a6J5L+hMFkwEwYHKoZIzj0CAQYIKoEcz1UB\n"
		              +"gi0DQgAElhZ4UuYjL2ZO535qLQsF4ujGGCc7odxAZuxCGXh+94nOhXHQLLO3/G9Z\n"
		              +"jnLuXeoDB3n0Bsj4iboW2X/AA5KFiaOCAbMwggGvMAkGA1UdEwQCMAAwCwYDVR0P\n"
		              +"BAQDAgbAMIGKBggrBgEFBQcBAQR+MHwwegYIKwYBBQUHMAKGbmh0dHA6Ly9Zb3Vy\n"
		              +"X1NlcnZlcl9OYW1lOlBvcnQvVG9wQ0EvdXNlckVucm9sbC9jYUNlcnQ/Y2VydFNl\n"
		              +"cmlhbE51bWJlcj01QTQ3RUNGMTA1ODA0QTVDNkE1QjIyOTI5Qjc1REYwREZCQzBE\n"
		              +"Nzk2MFcGA1UdLgRQME4wTKBKoEiGRlBvcnQvVG9wQ0EvcHVibGljL2l0cnVzY3Js\n"
		              +"P0NBPTVBNDdFQ0YxMDU4MDRBNUM2QTVCMjI5MjlCNzVERjBERkJDMEQ3OTYwbwYD\n"
		              +"VR0fBGgwZjBkoGKgYIZeaHR0cDovL1lvdXJfU2VydmVyX05hbWU6UG9ydC9Ub3BD\n"
		              +"QS9wdWJsaWMvaXRydXNjcmw/Q0E9NUE0N0VDRjEwNTgwNEE1QzZBNUIyMjkyOUI3\n"
		              +"NURGMERGQkMwRDc5NjAfBgNVHSMEGDAWgBQ9icZHy3GFsNk71kiwidnn/u/a2TAd\n"
		              +"BgNVHQ4EFgQUSzvtf4eChoegEpKxLuYAJdi1EQAwDAYIKoEcz1UBg3UFAANHADBE\n"
		              +"AiC9tNcXzI0fmOxsbqvtcvksS6kl3yXzH1qTPyuE7ldhggIg6D6HGfkXjg3n7Bqo\n"
		              +"b7UNuzqb3GIgPzdWQeeam10yhHs=\n"
		              +"-----END CERTIFICATE-----";
			// The license must verify against this fixed certificate, not against any certificate
			// carried inside the CMS data.
			X509Certificate x509Certificate = getCert(base64Cert); // 获取证书
			CMSSignedData cmsSignedData = new CMSSignedData(cms);
			byte[] plaintext = null;
			// Signed content is null when the signature is detached; plaintext is then passed on
			// as null.
			if (cmsSignedData.getSignedContent() != null) {
				plaintext = (byte[]) cmsSignedData.getSignedContent().getContent();
			}
			// 验证全部签名
			CMSOperatorUtils.SignedDataVerifyResult signedDataVerifyResult =
					CMSOperatorUtils.verifySignedDatas(cmsSignedData, plaintext, x509Certificate);
			Set<SignerId> successes = signedDataVerifyResult.getSuccess();
			// One verified signer is enough; the bytes returned come from the verify result, not
			// from the local plaintext.
			if (successes.size() > 0) { // 验证成功
				byte[] plain = signedDataVerifyResult.getPlaintext();
				return plain;
			}
		} catch (CertificateException e) {
			errorMsg = "pkcs7验证异常";
			thrown = e;
		} catch (CertException e) {
			errorMsg = "pkcs7验证异常";
			thrown = e;
		} catch (IOException e) {
			errorMsg = "pkcs7验证异常";
			thrown = e;
		} catch (OperatorCreationException e) {
			errorMsg = "pkcs7验证异常";
			thrown = e;
		} catch (CMSException e) {
			errorMsg = "pkcs7验证异常";
			thrown = e;
		}
		if (thrown != null) {
			throw new CertApiException(errorMsg, thrown);
		}
		// Reached only when no exception was thrown and no signer verified; getInstance treats
		// this null as an invalid license.
		return null;
	}

	/**
	 * 获取证书
	 * @param cert PEM或base64编码的证书
	 * @return x509格式的证书
	 * @throws CertApiException
	 */
	private static X509Certificate getCert(String cert) throws CertApiException {
		// Called on each getCert call; Security.addProvider leaves an already installed provider
		// in place instead of adding it twice.
		Security.addProvider(TopSMProvider.INSTANCE);
		// If no provider is registered under this name, the default X.509 CertificateFactory is
		// used instead.
		Provider smProvider = Security.getProvider("TopSM");
		// The PEM header and footer are removed so that only the Base64 body goes to the decoder.
		if (cert.contains("-----BEGIN CERTIFICATE-----")){
			cert = cert.replaceAll("-----BEGIN CERTIFICATE-----","");
			cert = cert.replaceAll("-----END CERTIFICATE-----","");
		}
		byte[] certByte = Base64.decode(cert);
		X509Certificate x509Certificate = null;
		String errorMsg = "";
		Throwable thrown = null;
		try {
			CertificateFactory certFact;
			if (smProvider == null) {
				certFact = CertificateFactory.getInstance("X.509");
			} else {
				certFact = CertificateFactory.getInstance("X.509", smProvider);
			}
			ByteArrayInputStream bais = new ByteArrayInputStream(certByte);
			x509Certificate = (X509Certificate) certFact.generateCertificate(bais);
		} catch (CertificateException e) {
			errorMsg = "证书构造方法异常";
			thrown = e;
		}
		// A CertificateException from the factory is wrapped as CertApiException, which
		// verifyLicense passes on to getInstance.
		if (thrown != null) {
			throw new CertApiException(errorMsg, thrown);
		}
		return x509Certificate;
	}
	
	/**
	 * Returns null when the license had no notbefore field; getNotAfter likewise returns null when
	 * notafter was absent.
	 */
	public Date getNotBefore() {
		return this.notBefore;
	}

	public Date getNotAfter() {
		return this.notAfter;
	}

	public String getIssuer() {
		return this.issuer;
	}
	
	public String getVersion() {
		return this.version;
	}
	
	public String getSoftVersion() {
		return this.softVersion;
	}
}
