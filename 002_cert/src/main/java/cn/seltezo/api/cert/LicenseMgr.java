/*
 * Checks a base64 CMS signed license and, if it is accepted, stores the issuer pattern that
 * certificates are later matched against. init runs verifyLicense and then isValidLicense.
 * verifyLicense parses the signed data and verifies a signer with the key of the built-in
 * certificate. It returns the embedded content as JSON. isValidLicense checks the dates and the
 * software version, then sets the static licRule field. isInited and both certWithLicense
 * overloads read licRule, so they are meaningful only after a successful init.
 */
package cn.seltezo.api.cert;

import cn.tca.TopBasicCrypto.asn1.ASN1ObjectIdentifier;
import cn.tca.TopBasicCrypto.asn1.ASN1Sequence;
import cn.tca.TopBasicCrypto.asn1.DEROctetString;
import cn.tca.TopBasicCrypto.asn1.cms.AttributeTable;
import cn.tca.TopBasicCrypto.asn1.cms.CMSAttributes;
import cn.tca.TopBasicCrypto.asn1.pkcs.PKCSObjectIdentifiers;
import cn.tca.TopBasicCrypto.cms.CMSException;
import cn.seltezo.core.ext.bc.asn1.cms.CMSObjectIdentifiers;
import cn.seltezo.core.ext.bc.cms.CMSSignedData;
import cn.seltezo.core.ext.bc.cms.SignerInformation;
import cn.seltezo.security.x509.AlgorithmId;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

class LicenseMgr {

	/**
	 * Base64 certificate whose public key is used to check every signer of a license.
	 * verifyLicense decodes it again on each call.
	 */
	private static String licCert = "MIIDQDCCAuWgAwIBAgIUXyWc2syCu37zBbMAe4uOyb35tfIwDAYIKoEcz1UBg3UFADBVMSYwJAYDVQQDDB3lpKnor5rlronkv6HmtYvor5VTTTLnlKjmiLdDQTEOMAwGA1UECwwFVE9QQ0ExDjAMBgNVBAoMBVRPUENBMQswCQYDVQQGEwJDTjAeFw0xNDA5MjYwNzQ2MDhaFw0xNTA5MjYwNzQ2MDhaMDExGDAWBgNVBAMMD1NpZ25FU0EyMDE0MDkyNzEVMBMGA1UECgwM5aSp6K+a5a6J5L+hMFkwEwYHKoZIzj0CAQYIKoEcz1UBgi0DQgAElhZ4UuYjL2ZO535qLQsF4ujGGCc7odxAZuxCGXh+94nOhXHQLLO3/G9ZjnLuXeoDB3n0Bsj4iboW2X/AA5KFiaOCAbMwggGvMAkGA1UdEwQCMAAwCwYDVR0PBAQDAgbAMIGKBggrBgEFBQcBAQR+MHwwegYIKwYBBQUHMAKGbmh0dHA6Ly9Zb3VyX1NlcnZlcl9OYW1lOlBvcnQvVG9wQ0EvdXNlckVucm9sbC9jYUNlcnQ/Y2VydFNlcmlhbE51bWJlcj01QTQ3RUNGMTA1ODA0QTVDNkE1QjIyOTI5Qjc1REYwREZCQzBENzk2MFcGA1UdLgRQME4wTKBKoEiGRlBvcnQvVG9wQ0EvcHVibGljL2l0cnVzY3JsP0NBPTVBNDdFQ0YxMDU4MDRBNUM2QTVCMjI5MjlCNzVERjBERkJDMEQ3OTYwbwYDVR0fBGgwZjBkoGKgYIZeaHR0cDovL1lvdXJfU2VydmVyX05hbWU6UG9ydC9Ub3BDQS9wdWJsaWMvaXRydXNjcmw/Q0E9NUE0N0VDRjEwNTgwNEE1QzZBNUIyMjkyOUI3NURGMERGQkMwRDc5NjAfBgNVHSMEGDAWgBQ9icZHy3GFsNk71kiwidnn/u/a2TAdBgNVHQ4EFgQUSzvtf4eChoegEpKxLuYAJdi1EQAwDAYIKoEcz1UBg3UFAANHADBEAiC9tNcXzI0fmOxsbqvtcvksS6kl3yXzH1qTPyuE7ldhggIg6D6HGfkXjg3n7Bqob7UNuzqb3GIgPzdWQeeam10yhHs=";
	/**
	 * Issuer pattern from the last accepted license. Null means no license has passed yet, which
	 * is what isInited reports. Being static, it is shared by every caller of the single instance.
	 */
	private static String licRule = null; // 使用正则表达式

	private static final LicenseMgr LicenseConfigInstance = new LicenseMgr();

	/**
	 * Resets the shared pattern so the eagerly built single instance starts uninitialised.
	 */
	private LicenseMgr() {
		licRule = null;
	}

	/**
	 * 获取该类唯一实例
	 */
	public synchronized static LicenseMgr getInstance() {
		return LicenseConfigInstance;
	}

	/*
	 * 验证license合法性
	 */
	private JSONObject verifyLicense(String b64License) throws CertApiException {

		byte[] plaintext = null;
		byte[] data = TCAUtil.decode(b64License);

		ASN1ObjectIdentifier pkcs7Type = null;
		CMSSignedData cmsSignedData = null;

		// The first element of the decoded sequence must be the content-type OID. Only the
		// standard and the SM2-variant signed-data types pass, and anything else fails before the
		// full CMS parse.
		ASN1Sequence seq = ASN1Sequence.getInstance(data);
		ASN1ObjectIdentifier contentType = (ASN1ObjectIdentifier) seq
				.getObjectAt(0);
		if (contentType.equals(CMSObjectIdentifiers.signedData)
				|| contentType.equals(CMSObjectIdentifiers.gm_signedData)) 
			pkcs7Type = PKCSObjectIdentifiers.signedData;
		else
			throw new CertApiException(TCAErrCode.ERR_CONTENTTYPE);

		try {
			// A structure that cannot be parsed as signed data is reported as a bad signature.
			cmsSignedData = new CMSSignedData(data);
		} catch (CMSException e) {
			throw new CertApiException(TCAErrCode.ERR_CMS_BADSIGN, e);
		}

		// the signed content must be embedded in the pkcs7
		if (cmsSignedData.getSignedContent() == null) { // signedContent =
														// plaintext
			throw new CertApiException(TCAErrCode.ERR_PKCS7_VERIFY_NOPLAIN);
		} else {
			// get plaintext
			plaintext = (byte[]) cmsSignedData.getSignedContent().getContent();
		}

		// get the signerinfo
		ArrayList signerInfoList = (ArrayList) cmsSignedData.getSignerInfos()
				.getSigners();
		// A structure with no signers is rejected rather than treated as unsigned.
		if (signerInfoList.size() == 0) {
			throw new CertApiException(TCAErrCode.ERR_PKCS7_NOSIGNER); // no SignerInfos
		}

		// get the Certificate
		X509Certificate cert = TCAUtil
				.convB64Str2Cert(licCert);
		// Every signer is checked with this one key, so the license must be signed by the holder
		// of licCert, whatever certificates the CMS itself carries.
		PublicKey pubKey = cert.getPublicKey();

		// start to verify signerinfo using certificate
		for (int i = 0; i < signerInfoList.size(); i++) {
			/* get one signerInfo and verify it */
			SignerInformation signerInfo = (SignerInformation) signerInfoList
					.get(i);
			// Any key algorithm other than SM2 is treated as RSA. Combined with the digest this
			// gives names such as SM3WithSM2 or SHA256WithRSA. SM2 names are resolved through the
			// SM2 provider and the rest through the one from getBcProvider.
			String pubKeyAlg = pubKey.getAlgorithm().equalsIgnoreCase("SM2") ? "SM2"
					: "RSA";
			String hashAlg;

			// Only SM3, SHA-1 and SHA-256 digest OIDs are accepted. Any other OID aborts the whole
			// check, not just this signer.
			if (signerInfo.getDigestAlgOID().equals(
					AlgorithmId.SM3_oid.toString()))
				hashAlg = "SM3";
			else if (signerInfo.getDigestAlgOID().equals(
					AlgorithmId.SHA_oid.toString()))
				hashAlg = "SHA1";
			else if (signerInfo.getDigestAlgOID().equals(
					AlgorithmId.SHA256_oid.toString()))
				hashAlg = "SHA256";
			else
				throw new CertApiException(TCAErrCode.ERR_INVALID_ALGPARAMET);

			String signAlg = hashAlg + "With" + pubKeyAlg;

			Signature sig;
			try {
				if (pubKeyAlg.equalsIgnoreCase("SM2")) {
					sig = Signature.getInstance(signAlg, TCAUtil.getSm2Provider());
				} else {
					sig = Signature.getInstance(signAlg,
							TCAUtil.getBcProvider());
				}
				sig.initVerify(pubKey);
			} catch (NoSuchAlgorithmException e) {
				throw new CertApiException(TCAErrCode.ERR_UNKNOWN_ALG, e);
			} catch (InvalidKeyException e) {
				throw new CertApiException(TCAErrCode.ERR_INVALID_KEY, e);
			}

			// Without signed attributes the signature covers the plaintext itself. With them it
			// covers the encoded attributes, which bind the plaintext through the messageDigest
			// value.
			byte[] verifyPlain = plaintext;
			/*
			 * check authAttr includes content type messageDigest signingTime
			 */
			if (signerInfo.getSignedAttributes() != null) {
				AttributeTable authAttrs = signerInfo.getSignedAttributes();

				// Exactly three attributes are allowed, and the checks below require them to be
				// contentType, signingTime and messageDigest. A fourth or a missing one fails.
				if (authAttrs.size() != 3)
					throw new CertApiException(TCAErrCode.ERR_PKCS7_ATTR_ERR);

				if (authAttrs.get(CMSAttributes.contentType) == null)
					throw new CertApiException(TCAErrCode.ERR_PKCS7_NOFOUND_CT);
				if (authAttrs.get(CMSAttributes.signingTime) == null)
					throw new CertApiException(TCAErrCode.ERR_PKCS7_NOFOUND_ST);
				if (authAttrs.get(CMSAttributes.messageDigest) == null)
					throw new CertApiException(TCAErrCode.ERR_PKCS7_NOFOUND_MD);

				DEROctetString octString = (DEROctetString) signerInfo
						.getSignedAttributes()
						.get(CMSAttributes.messageDigest).getAttrValues()
						.getObjectAt(0);
				byte[] messageDigest = octString.getOctets();
				authAttrs.get(CMSAttributes.messageDigest).getAttrValues()
						.getObjectAt(0).getDERObject().toASN1Object();

				byte[] plainHash;
				// The plaintext is hashed with the digest named by this signer so that it can be
				// compared with the signed messageDigest value.
				if (hashAlg.equalsIgnoreCase("SM3"))
					plainHash = TCAUtil.SM3(plaintext);
				else if (hashAlg.equalsIgnoreCase("SHA1"))
					plainHash = TCAUtil.SHA1(plaintext);
				else if (hashAlg.equalsIgnoreCase("SHA256"))
					plainHash = TCAUtil.SHA256(plaintext);
				else
					throw new CertApiException(TCAErrCode.ERR_INVALID_ALGPARAMET);

				if (!Arrays.equals(messageDigest, plainHash)) // 比较签名中的摘要和明文的摘要是否相等
					throw new CertApiException(TCAErrCode.ERR_PKCS7_MD_VERIFY);

				try {
					verifyPlain = signerInfo.getEncodedSignedAttributes();
				} catch (IOException e) {
					throw new CertApiException(TCAErrCode.ERR_STREAM, e);
				}
			}

			// verify signer-info
			try {
				sig.update(verifyPlain);

				// A signer whose signature does not verify is skipped. The first that verifies
				// decides the result, and the content is parsed as UTF-8 JSON.
				if (!sig.verify(signerInfo.getSignature())) {
					continue;
				}
				JSONObject jsonObj = new JSONObject(new String(plaintext,
							"UTF-8"));
				return jsonObj;
			} catch (SignatureException e) {
				throw new CertApiException(TCAErrCode.ERR_PKCS7_VERIFY_FAILD,
						e);
			} catch (JSONException e) {
				throw new CertApiException(TCAErrCode.ERR_JSON_PARSING, e);
			} catch (UnsupportedEncodingException e) {
				throw new CertApiException(TCAErrCode.ERR_ENCODE, e);
			}
		}

		// Reached when no signer verifies. init turns this null into ERR_JSON_PARSING.
		return null;
	}

	/**
	 * Needs all four keys: notbefore, notafter, softVersion and Issuer. A missing one is a JSON
	 * parsing error. The method returns true or throws, and only on success does it store the
	 * issuer pattern.
	 */
	private boolean isValidLicense(JSONObject licenseJson)
			throws CertApiException {
		String notBeforeStr, notAfterStr, softVersionStr, licRuleStr;

		try {
			notBeforeStr = licenseJson.getString("notbefore");
			notAfterStr = licenseJson.getString("notafter");
			softVersionStr = licenseJson.getString("softVersion");
			licRuleStr = licenseJson.getString("Issuer");
		} catch (JSONException e) {
			throw new CertApiException(TCAErrCode.ERR_JSON_PARSING, e);
		}

		// Dates are day-only, so each parses to the start of its day in the default time zone. A
		// license is therefore rejected from the first moment after its notafter day begins.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		Date notAfter, notBefore;
		try {
			notAfter = sdf.parse(notAfterStr);
			notBefore = sdf.parse(notBeforeStr);
		} catch (ParseException e) {
			throw new CertApiException(TCAErrCode.ERR_DATE_FORMAT, e);
		}
		Date now = new Date();

		if (now.before(notBefore) || now.after(notAfter)) {
			throw new CertApiException(TCAErrCode.ERR_LICENSE_EXPIRE); // the
																				// license
																				// is
																				// outside its
																				// validity period.
		}

		// The prefix is the first three characters of the literal, "3.1". A softVersion of "3.1.5"
		// passes and "3.2.0" fails.
		if (!softVersionStr.startsWith("3.1.0.0".substring(0, 3))) {
			throw new CertApiException(TCAErrCode.ERR_LICENSE_BADVER); 
		}

		// In debug mode the pattern becomes .*, which matches every issuer. Otherwise the
		// license's Issuer value is used as a regular expression.
		licRule = TCADebugUtil.isDebug() ? ".*" : licRuleStr; // for test
		return true;
	}

    /**
     * Runs the signature check and then the content check. Only a license passing both sets
     * licRule. A failure at either step throws and leaves any earlier pattern unchanged.
     */
    public boolean init(String b64License) throws CertApiException {
        
		JSONObject json = verifyLicense(b64License);
		if(json == null)
		    throw new CertApiException(TCAErrCode.ERR_JSON_PARSING);
		
		return isValidLicense(json);	
	}

	/**
	 * 是否已有验证通过的许可证
	 */
	public boolean isInited() {
		return licRule != null;
	}

	public boolean certWithLicense(X509Certificate cert) {
		// String.matches requires the whole issuer name, in X500Principal toString form, to match
		// the pattern, not just a part of it. Call only after init has succeeded.
		return cert.getIssuerX500Principal().toString().matches(licRule);
	}

	public boolean certWithLicense(java.security.cert.Certificate cert)
			throws CertApiException {

		try {
			// Re-parses the generic certificate from its encoding so that the same issuer match as
			// the X509Certificate overload can be applied.
			X509Certificate c = TCAUtil.convBin2Cert(cert
					.getEncoded());
			return c.getIssuerX500Principal().toString()
					.matches(licRule);
		} catch (CertificateEncodingException e) {
			throw new CertApiException(TCAErrCode.ERR_CERT_ENCODING, e);
		}
	}


}
