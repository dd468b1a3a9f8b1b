/*
 * Holds an ordered list of certificates and builds new sets from it. Each filter walks the list,
 * keeps matching entries in their original order and wraps them in a fresh CertSet, so filters can
 * be chained, for example forSign().byValidity(). The list comes from PKCS#7 signed data, from
 * certificate strings or from Certificate objects. The two encryptMessage methods pass every
 * certificate in the set as recipients to a CMS enveloped-data builder using triple-DES in CBC
 * mode, and they rethrow library errors as CertApiException after logging them.
 */
package cn.seltezo.api.cert;

import cn.seltezo.security.bc.cms.CMSEnvelopedData;
import cn.seltezo.security.bc.cms.CMSOperatorUtils;

import java.io.IOException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.apache.commons.codec.binary.Base64;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.cms.CMSAlgorithm;
import org.bouncycastle.cms.CMSException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 证书集合
 */
public class CertSet {
	private static final Logger log = LoggerFactory.getLogger(CertSet.class);

	/**
	 * 证书列表
	 */
	private List<Certificate> certSet = new ArrayList<Certificate>();

	/**
	 * 构造函数
	 * @param pkcs7
	 * @throws CertApiException
	 */
	public CertSet(String pkcs7) throws CertApiException {
		// Replaces the empty initial list with a copy of the certificates that the signed data's
		// store returns for a null selector.
		certSet = new ArrayList<Certificate>(new Pkcs7(pkcs7).getSignedData().getCertificates().getMatches(null));
	}

	/**
	 * 构造函数
	 * @param certs
	 * @throws CertApiException
	 */
	public CertSet(String[] certs) throws CertApiException {
		// The strings are parsed in order; a string that fails stops construction and its
		// exception propagates.
		for (String cert : certs) {
			this.certSet.add(new Certificate(cert));
		}
	}

	/**
	 * 构造函数
	 * @param certs
	 */
	public CertSet(Certificate[] certs) {
		// Stores the same Certificate objects, not copies, so sets produced by the filters share
		// their entries with this one.
		for (Certificate cert : certs) {
			this.certSet.add(cert);
		}
	}

	/**
	 * 返回集合中的证书个数
	 * @return 集合中的证书个数
	 */
	public int size() {
		return this.certSet.size();
	}

	/**
	 * 返回指定位置的证书对象
	 * @param index 证书的位置索引
	 * @return 证书对象
	 */
	public Certificate get(int index) {
		// Throws IndexOutOfBoundsException for an index outside 0 to size()-1.
		return this.certSet.get(index);
	}

	/**
	 * 对普通字符串进行联合加密
	 * @param origin 原文
	 * @return 加密数据
	 * @throws CertApiException
	 */
	public String encryptMessage(String origin) throws CertApiException {
		String enc = null;

		String errorMsg = "";
		Throwable cause = null;

		try {
			ASN1ObjectIdentifier encryptionAlg = CMSAlgorithm.DES_EDE3_CBC;
			// Unwraps each entry to its java.security certificate, keeping the set's order, before
			// building the enveloped data.
			java.security.cert.Certificate[] certificates = new java.security.cert.Certificate[this.certSet.size()];

			for (int i = 0; i < this.certSet.size(); i++) {

				certificates[i] = this.certSet.get(i).getCert();

			}

			// The text is encoded as UTF-8 bytes first, and the encoded envelope is returned as
			// one Base64 string.
			CMSEnvelopedData cmsEnvelopedData = CMSOperatorUtils
					.generateEnvelopedDatas(origin.getBytes("UTF-8"), certificates, encryptionAlg, false);

			enc = Base64.encodeBase64String(cmsEnvelopedData.getEncoded());
		} catch (CertificateEncodingException e) {
			errorMsg = "联合加密异常";
			cause = e;

			log.error(errorMsg, cause);
		} catch (CMSException e) {
			errorMsg = "联合加密异常";
			cause = e;

			log.error(errorMsg, cause);
		} catch (IOException e) {
			errorMsg = "联合加密异常";
			cause = e;
			log.error(errorMsg, cause);
		}

		// Each handled failure leaves cause set, so the method throws instead of returning null.
		if (cause != null) {
			throw new CertApiException(errorMsg, cause);
		}

		return enc;

	}

	/**
	 * 对字节数据进行联合加密
	 * 
	 * @param origin 原文
	 * @return 加密数据
	 * @throws CertApiException
	 */
	public byte[] encryptMessage(byte[] origin) throws CertApiException {
		byte[] enc = null;

		String errorMsg = "";
		Throwable cause = null;

		try {
			ASN1ObjectIdentifier encryptionAlg = CMSAlgorithm.DES_EDE3_CBC;
			java.security.cert.Certificate[] certificates = new java.security.cert.Certificate[this.certSet.size()];

			for (int i = 0; i < this.certSet.size(); i++) {
				certificates[i] = this.certSet.get(i).getCert();
			}

			// Builds the same envelope as the string version, but takes raw bytes and returns the
			// encoded structure without Base64.
			CMSEnvelopedData cmsEnvelopedData = CMSOperatorUtils
					.generateEnvelopedDatas(origin, certificates, encryptionAlg, false);

			enc = cmsEnvelopedData.getEncoded();
		} catch (CertificateEncodingException e) {
			errorMsg = "联合加密异常";
			cause = e;

			log.error(errorMsg, cause);
		} catch (CMSException e) {
			errorMsg = "联合加密异常";
			cause = e;

			log.error(errorMsg, cause);
		} catch (IOException e) {
			errorMsg = "联合加密异常";
			cause = e;

			log.error(errorMsg, cause);
		}

		if (cause != null) {
			throw new CertApiException(errorMsg, cause);
		}

		return enc;

	}

	/**
	 * 过滤出CertSet中符合条件的用于签名的证书集
	 * 
	 * @return 用于签名证书的证书集合
	 */
	public CertSet forSign() {
		List<Certificate> sigAlgList = new ArrayList<Certificate>();
		for (int i = 0; i < this.certSet.size(); i++) {
			// 无密钥用法扩展的证书(keyUsage()为null)不作签名证书
			String[] keyusage = this.certSet.get(i).keyUsage();
			// Only the digitalSignature usage selects a certificate; nonRepudiation alone does
			// not.
			if (keyusage != null && Arrays.asList(keyusage).contains("digitalSignature")) {
				sigAlgList.add(this.certSet.get(i));
			}

		}

		return getCertSet(sigAlgList);

	}

	/**
	 * 过滤CertSet中符合条件的加密证书集合
	 * 
	 * @return 用于加密证书的证书集合
	 */
	public CertSet forEncrypt() {
		List<Certificate> encrypt = new ArrayList<Certificate>();
		for (int i = 0; i < this.certSet.size(); i++) {
			// Keeps a certificate that has at least one of keyEncipherment, dataEncipherment or
			// encipherOnly; keyAgreement alone is not enough.
			List<String> keyusage = Arrays.asList(this.certSet.get(i).keyUsage());
			if (keyusage.contains("keyEncipherment")
					|| keyusage.contains("dataEncipherment")
					|| keyusage.contains("encipherOnly")) {
				encrypt.add(this.certSet.get(i));
			}
		}
		return getCertSet(encrypt);

	}

	/**
	 * 根据密钥用法过滤
	 * 
	 * @param keyUsage 密钥用法组合值
	 * @return 证书集合
	 */
	// digitalSignature : 0x0080
	// nonRepudiation : 0x0040
	// keyEncipherment : 0x0020
	// dataEncipherment : 0x0010
	// keyAgreement : 0x0008
	// keyCertSign : 0x0004
	// cRLSign : 0x0002
	// encipherOnly : 0x0001
	// decipherOnly : 0x8000

	public CertSet byKeyUsage(int keyUsage) {
		// Zero selects nothing and returns null instead of an empty set.
		if (keyUsage == 0) {
			return null;
		}

		List<String> list;
		// When all nine low bits are set, every usage name is required, decipherOnly included.
		// Otherwise each low bit maps to one name, bit 0x0100 adds none, and decipherOnly comes
		// only from bit 0x8000. For example, 0x00A0 requires digitalSignature and keyEncipherment.
		if ((keyUsage & 0x01FF) == 0x01FF) {
			String[] ku = { "digitalSignature", "nonRepudiation", "keyEncipherment", "dataEncipherment", "keyAgreement",
					"keyCertSign", "cRLSign", "encipherOnly", "decipherOnly" };
			list = Arrays.asList(ku);
		} else {
			list = new ArrayList<String>();

			if ((keyUsage & 0x01FF & 0x0080) > 0) {
				list.add("digitalSignature");
			}

			if ((keyUsage & 0x01FF & 0x0040) > 0) {
				list.add("nonRepudiation");
			}

			if ((keyUsage & 0x01FF & 0x0020) > 0) {
				list.add("keyEncipherment");
			}

			if ((keyUsage & 0x01FF & 0x0010) > 0) {
				list.add("dataEncipherment");
			}

			if ((keyUsage & 0x01FF & 0x0008) > 0) {
				list.add("keyAgreement");
			}

			if ((keyUsage & 0x01FF & 0x0004) > 0) {
				list.add("keyCertSign");
			}

			if ((keyUsage & 0x01FF & 0x0002) > 0) {
				list.add("cRLSign");
			}

			if ((keyUsage & 0x01FF & 0x0001) > 0) {
				list.add("encipherOnly");
			}

			if ((keyUsage & 0x8000) > 0) {
				list.add("decipherOnly");
			}
		}

		String[] keys = new String[list.size()];
		for (int i = 0; i < list.size(); i++) {
			keys[i] = list.get(i);
		}

		List<Certificate> keyUsages = new ArrayList<Certificate>();
		boolean flag = false;

		// A certificate is kept only if it has every required name; the inner loop stops at the
		// first missing name, and flag then stays false. With no names, flag never becomes true,
		// so keyUsage 0x0100 keeps nothing.
		for (int i = 0; i < this.certSet.size(); i++) {
			String[] key = this.certSet.get(i).keyUsage();

			for (String k : keys) {
				flag = false;

				for (String str : key) {
					if (k == str || k.equals(str))
						flag = true;
				}

				if (!flag)
					break;
			}
			if (flag)
				keyUsages.add(this.certSet.get(i));
		}

		return getCertSet(keyUsages);
	}

	/**
	 * 根据密钥用法过滤
	 * 
	 * @param keyUsage 密钥用法名称数组
	 * @return 证书集合
	 */
	public CertSet byKeyUsage(String[] keyUsage) {
		// Uses the same all-names-required match as the int overload; an empty array keeps no
		// certificate.
		List<Certificate> keyUsages = new ArrayList<Certificate>();
		boolean flag = false;

		for (int i = 0; i < this.certSet.size(); i++) {
			String[] key = this.certSet.get(i).keyUsage();

			for (String k : keyUsage) {
				flag = false;

				for (String str : key) {
					if (k == str || k.equals(str))
						flag = true;
				}

				if (!flag)
					break;
			}
			if (flag)
				keyUsages.add(this.certSet.get(i));
		}

		return getCertSet(keyUsages);
	}

	/**
	 * 获取集合证书里面在指定时间有效的证书
	 * @param date 要判断有效性的时间点
	 * @return 证书集合
	 */
	public CertSet byValidity(Date date) {
		String errorMsg = "";
		Throwable cause = null;

		List<Certificate> validityList = new ArrayList<Certificate>();

		for (int i = 0; i < this.certSet.size(); i++) {
			try {
				// Certificates that are expired or not yet valid at date are logged and left out;
				// the method does not throw for them.
				this.certSet.get(i).getCert().checkValidity(date);
				validityList.add(this.certSet.get(i));
			} catch (CertificateExpiredException e) {
				errorMsg = "获取证书异常";
				cause = e;

				log.error(errorMsg, cause);
			} catch (CertificateNotYetValidException e) {
				errorMsg = "获取证书异常";
				cause = e;

				log.error(errorMsg, cause);
			}
		}

		return getCertSet(validityList);
	}

	/**
	 * 获取集合里面在当前时间有效的证书
	 *
	 * @return 证书集合
	 */
	public CertSet byValidity() {

		String errorMsg = "";
		Throwable cause = null;

		List<Certificate> validityList = new ArrayList<Certificate>();

		for (int i = 0; i < this.certSet.size(); i++) {
			try {
				// Works like the dated overload, but checks against the current time.
				this.certSet.get(i).getCert().checkValidity();
				validityList.add(this.certSet.get(i));
			} catch (CertificateExpiredException e) {
				errorMsg = "获取证书异常";
				cause = e;

				log.error(errorMsg, cause);
			} catch (CertificateNotYetValidException e) {
				errorMsg = "获取证书异常";
				cause = e;

				log.error(errorMsg, cause);
			}
		}

		return getCertSet(validityList);
	}

	/**
	 * 获取集合中颁发机构名为传入参数的证书
	 * 
	 * @param regex 颁发机构名
	 * @return 证书集合
	 */
	public CertSet byIssuer(String regex) {
		// A certificate matches in either of two ways. The cleaned text can follow OU=, O= or CN=
		// somewhere in the issuer, or the whole cleaned issuer can match the cleaned text used as
		// a pattern. For example, "Test CA" builds ^.*(OU|O|CN)=Test CA.*, which matches "CN=Test
		// CA, O=Org".
		String regexp = stringFilter(regex) + ".*";
		String regexp1 = stringFilter1(regex);
		List<Certificate> byIssuer = new ArrayList<Certificate>();

		for (int i = 0; i < this.certSet.size(); i++) {

			// Of the removed punctuation only commas are kept, so the separators between name
			// parts stay in the text being matched.
			String issuerText = stringFilter1(this.certSet.get(i).getCert().getIssuerX500Principal().toString());

			if (issuerText.matches(regexp)) {
				byIssuer.add(this.certSet.get(i));
			} else if (issuerText.matches(regexp1)) {
				byIssuer.add(this.certSet.get(i));
			}
		}

		return getCertSet(byIssuer);
	}

	/**
	 * 去掉特殊字符，并生成匹配OU、O或CN字段值的正则表达式前缀
	 * 
	 * @param str 给定的字符串
	 * @return 生成的正则表达式
	 * @throws PatternSyntaxException
	 */

	public static String stringFilter(String str) throws PatternSyntaxException {
		// 清除掉所有特殊字符
		String regEx = "[`~!@#$%^&*()+|{}':;',\\[\\].<>/?~！@#￥%……&*（）——+|{}【】‘；：”“’。，、？]";
		// Strips the listed ASCII and full-width punctuation, commas included, before adding the
		// attribute prefix. Parentheses, brackets, dots, stars and similar pattern characters from
		// the input therefore do not reach the pattern.
		Pattern p = Pattern.compile(regEx);
		Matcher m = p.matcher(str);
		return "^.*(OU|O|CN)=" + m.replaceAll("").trim();
	}

	/**
	 * 去掉特殊字符（保留逗号）
	 * 
	 * @param str 给定的字符串
	 * @return 去掉特殊字符后的结果
	 * @throws PatternSyntaxException
	 */

	public static String stringFilter1(String str) throws PatternSyntaxException {
		// 清除掉所有特殊字符
		String regEx = "[`~!@#$%^&*()+|{}':;'\\[\\].<>/?~！@#￥%……&*（）——+|{}【】‘；：”“’。、？]";
		// Uses the same character set minus the comma, so a full distinguished name keeps its
		// separators. The result serves both as the text to match and as a whole-string pattern.
		Pattern p = Pattern.compile(regEx);
		Matcher m = p.matcher(str);
		return m.replaceAll("").trim();
	}

	/**
	 * 获取列表中主体名为传入参数的证书
	 * 
	 * @param regex 主体名
	 * @return 证书集合
	 */
	public CertSet bySubjcet(String regex) {
		// Uses the same two-way match as byIssuer, applied to the subject name.
		String regexp = stringFilter(regex) + ".*";
		String regexp1 = stringFilter1(regex);
		List<Certificate> bySubjcet = new ArrayList<Certificate>();

		for (int i = 0; i < this.certSet.size(); i++) {

			String subjectText = stringFilter1(this.certSet.get(i).getCert().getSubjectX500Principal().toString());

			if (subjectText.matches(regexp)) {
				bySubjcet.add(this.certSet.get(i));
			} else if (subjectText.matches(regexp1)) {
				bySubjcet.add(this.certSet.get(i));
			}

		}

		return getCertSet(bySubjcet);
	}

	/**
	 * 被用来通过证书列表里通过证书SN获取证书
	 * 
	 * @param serial 证书SN
	 * @return 证书集合
	 */
	public CertSet bySerialnumber(String serial) {
		List<Certificate> bySerialnumber = new ArrayList<Certificate>();

		for (int i = 0; i < this.certSet.size(); i++) {
			// Compares against the lowercase hexadecimal form without leading zeros, ignoring
			// case, so "A1B" matches a serial printed as "a1b" while "0A1B" does not.
			if (this.certSet.get(i).getCert().getSerialNumber().toString(16).equalsIgnoreCase(serial)) {
				bySerialnumber.add(this.certSet.get(i));
			}
		}

		return getCertSet(bySerialnumber);
	}

	/**
	 * 获取证书集合
	 * @param list List
	 * @return CertSet
	 */
	private CertSet getCertSet(List<Certificate> list) {
		// Copies the filtered list into an array and wraps it; an empty list gives an empty set,
		// not null.
		Certificate[] certificates = new Certificate[list.size()];
		for (int i = 0; i < list.size(); i++) {
			certificates[i] = list.get(i);
		}

		return new CertSet(certificates);
	}
}
