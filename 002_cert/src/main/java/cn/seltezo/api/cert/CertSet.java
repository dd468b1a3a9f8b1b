/*
 * Holds a list of certificates and offers filters by key usage, validity date, issuer, subject and
 * serial number. Each filter builds a new CertSet from the matches and leaves this one unchanged;
 * an empty result comes from the private constructor. Key usage names become a bit mask through a
 * fixed table. encryptMessage builds one CMS enveloped message addressed to every certificate in
 * the set.
 */
package cn.seltezo.api.cert;

import cn.tca.TopBasicCrypto.asn1.ASN1ObjectIdentifier;
import cn.tca.TopBasicCrypto.cms.CMSAlgorithm;
import cn.tca.TopBasicCrypto.cms.CMSException;
import cn.seltezo.core.ext.bc.cms.CMSEnvelopedData;
import cn.seltezo.core.ext.bc.cms.CMSOperatorUtils;

import java.io.IOException;
import java.security.cert.CertificateEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 证书集类.
 * 
 */
public class CertSet {
	private List<Certificate> certSet = new ArrayList<Certificate>();
	// 密钥用法名称到位掩码的映射
	private static final Map<String, Integer> _keyUsageMap = new HashMap<String, Integer>();
	static {
		// Bit values of the key usage flags; contentCommitment shares 64 with nonRepudiation, so
		// either name selects the same bit.
		_keyUsageMap.put("digitalSignature", 128);
		_keyUsageMap.put("nonRepudiation", 64);
		_keyUsageMap.put("keyEncipherment", 32);
		_keyUsageMap.put("dataEncipherment", 16);
		_keyUsageMap.put("keyAgreement", 8);
		_keyUsageMap.put("keyCertSign", 4);
		_keyUsageMap.put("cRLSign", 2);
		_keyUsageMap.put("encipherOnly", 1);
		_keyUsageMap.put("decipherOnly", 32768);
		_keyUsageMap.put("contentCommitment", 64);
	}

	public CertSet(String[] b64CertArr) throws CertApiException {
		// Parses each Base64 string in order; the first one that fails stops construction with a
		// CertApiException.
		for (String b64Cert : b64CertArr) {
			certSet.add(new Certificate(b64Cert));
		}
	}

	public CertSet(Certificate[] certs) {
		Collections.addAll(this.certSet, certs);
	}

	private CertSet() {
		;
	} // 私有构建函数，用于支持byKeyUsage()和bySubject()等

	public int size() {
		return certSet.size();
	}

	public Certificate get(int index) {
		return certSet.get(index);
	}

	public CertSet forSign() throws CertApiException {
		return this.byKeyUsage(128);
	}

	public CertSet forEncrypt() throws CertApiException {
		return this.byKeyUsage(32);
	}

	public CertSet byKeyUsage(int keyUsage) throws CertApiException {
		// A mask of 0 gives an empty set rather than every certificate.
		if (keyUsage == 0) {
			return new CertSet();
		}
		ArrayList<Certificate> list = new ArrayList<Certificate>();
		int certKeyUsage;
		for (int i = 0; i < certSet.size(); i++) {
			Certificate cert = this.get(i);
			certKeyUsage = this.keyUsageStrArr2int(cert.keyUsage());
			// A certificate matches only if it has every requested bit; e.g. mask 160
			// (digitalSignature 128 | keyEncipherment 32) drops a certificate that has only 128.
			if ((certKeyUsage & keyUsage) == keyUsage) {
				list.add(cert);
			}
		}
		return list.size() == 0 ? new CertSet() : new CertSet(list.toArray(new Certificate[list.size()]));
	}

	public CertSet byKeyUsage(String[] keyUsageStrArr) throws CertApiException {
		return byKeyUsage(this.keyUsageStrArr2int(keyUsageStrArr));
	}

	public CertSet byValidity(Date date) {
		Date notAfter;
		Date notBefore;
		List<Certificate> list = new ArrayList<Certificate>();
		for (Certificate cert : certSet) {
			notAfter = cert.notAfter();
			notBefore = cert.notBefore();
			// Both bounds are strict, so a certificate is excluded at the exact instant of its
			// notBefore or notAfter.
			if (notBefore.before(date) && notAfter.after(date)) {
				list.add(cert);
			}
		}
		return list.size() == 0 ? new CertSet() : new CertSet(list.toArray(new Certificate[list.size()]));
	}

	public CertSet byValidity() {
		return byValidity(new Date());
	}

	public CertSet byIssuer(String regex) {
		ArrayList<Certificate> list = new ArrayList<Certificate>();
		for (int i = 0; i < this.certSet.size(); i++) {
			Certificate cert = this.get(i);
			// String.matches needs the whole issuer string to match, so a partial pattern needs
			// wildcards such as .*CN=Test.*.
			if (cert.issuer().matches(regex)) {
				list.add(cert);
			}
		}
		return list.size() == 0 ? new CertSet() : new CertSet(list.toArray(new Certificate[list.size()]));
	}

	public CertSet bySubject(String regex) {
		ArrayList<Certificate> list = new ArrayList<Certificate>();
		for (int i = 0; i < this.certSet.size(); i++) {
			Certificate cert = this.get(i);
			if (cert.subject().matches(regex)) {
				list.add(cert);
			}
		}
		return list.size() == 0 ? new CertSet() : new CertSet(list.toArray(new Certificate[list.size()]));
	}

	public CertSet bySerialnumber(String serialNumber) {
		ArrayList<Certificate> list = new ArrayList<Certificate>();
		for (int i = 0; i < this.certSet.size(); i++) {
			Certificate cert = this.get(i);
			// Serial numbers are compared as strings ignoring case, so AB12 and ab12 match.
			if (cert.serialNumber().equalsIgnoreCase(serialNumber)) {
				list.add(cert);
			}
		}
		return list.size() == 0 ? new CertSet() : new CertSet(list.toArray(new Certificate[list.size()]));
	}

	public byte[] encryptMessage(byte[] plain) throws CertApiException {
		// Triple DES in CBC mode encrypts the content. Each certificate is turned back into a
		// java.security certificate through its Base64 form to act as a recipient.
		ASN1ObjectIdentifier encryptionAlg = CMSAlgorithm.DES_EDE3_CBC;

		java.security.cert.Certificate[] certificates = new java.security.cert.Certificate[certSet.size()];
		for (int i = 0; i < certSet.size(); i++) {
			certificates[i] = TCAUtil.convB64Str2Cert(certSet.get(i).toBase64());
		}

		try {
			CMSEnvelopedData cmsEnvelopedData = CMSOperatorUtils.generateEnvelopedDatas(plain, certificates,
					encryptionAlg, false);
			return cmsEnvelopedData.getEncoded();
		} catch (CertificateEncodingException e) {
			throw new CertApiException(TCAErrCode.ERR_ENCODECERT, e);
		} catch (CMSException e) {
			throw new CertApiException(TCAErrCode.ERR_GENERATE_ENVELOPDATA, e);
		} catch (IOException e) {
			throw new CertApiException(TCAErrCode.ERR_STREAM, e);
		}
	}

	private int keyUsageStrArr2int(String[] keyUsageArr) throws CertApiException {
		int ret = 0;
		for (String s : keyUsageArr) {
			// An unknown name fails the whole conversion instead of being skipped.
			if (_keyUsageMap.get(s) == null) {
				throw new CertApiException(TCAErrCode.ERR_NOTFIND_KEYUSAGE);
			}
			ret = ret | _keyUsageMap.get(s);
		}
		return ret;
	}
}
