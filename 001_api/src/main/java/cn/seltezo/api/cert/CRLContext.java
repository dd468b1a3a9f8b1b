/*
 * Holds the CRL for one trusted CA, named by m_CaAlias, together with its download URLs, local
 * file path, retry policy and check setting, and parses CRLs from URLs, files and streams in DER
 * or PEM form. getX509CRL returns the held CRL and starts a CRLDownloadThread when the CRL is
 * missing, not yet in force or expired. setX509CRL stores a new CRL and puts m_status back to 0.
 * Reads and writes of the CRL are bracketed by m_semaphore calls.
 */
package cn.seltezo.api.cert;

import cn.seltezo.api.util.Semaphore;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.cert.CRLException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CRLContext {

	/**
	 * getX509CRL wraps its read in waitReadSemaphore/releaseReadSemaphore and setX509CRL wraps its
	 * write in lock/unlock; the object's monitor also encloses starting the thread.
	 */
	private Semaphore m_semaphore = new Semaphore();
	private X509CRL   m_X509CRL = null;
	private X509Certificate m_CaCert = null;
	/**
	 * Refreshed on each getX509CRL call and used only for the validity test there.
	 */
	private Date      now = new Date();
	private String    m_CrlUrl = null;           // CRL下载地址(配置于配置文件)
	private String    m_UserCrlUrl = null;				// CRL下载的地址(配置于用户证书)
	private String    m_CaAlias = null;               // 信任CA的别名
	private String    m_CrlFilePath = null;			// CRL文件路径
	/**
	 * getX509CRL only reads it; setDownloading sets it to 1, and setDownloaded or setX509CRL set
	 * it back to 0.
	 */
	private int       m_status = 0;                   // 状态。可取值0和1，0表示停止下载，1表示正在下载
	private int[]     m_RetryPolicy = null;           // 重试策略
	private boolean   m_isNotCheckCRL = false;				// 是否倾向于CRL有效性检测，如果为true表示不检测，默认为false
	/**
	 * Starts false and has no setter here, so a refresh depends only on whether a CRL is held and
	 * on its thisUpdate/nextUpdate window.
	 */
	private boolean   m_TimingDownload = false;		  // 是否定时下载CRL

	private static Logger log = LoggerFactory.getLogger(CRLContext.class);

	/**
	 * Does not wait for any thread it starts, so the result may be null or the old CRL.
	 */
	public X509CRL getX509CRL() {
		try {
			m_semaphore.waitReadSemaphore();
			now = new Date();
			// Given thisUpdate T and nextUpdate T+7 days, a call at T+3 days skips the refresh; at
			// exactly T the after() test fails and at exactly T+7 days the before() test fails, so
			// both start a download.
			if ( (null == m_X509CRL) 
					|| (!now.after(m_X509CRL.getThisUpdate()))
					|| (!now.before(m_X509CRL.getNextUpdate())) 
					|| (m_TimingDownload) )
			{
				// With no URL it only prints a message naming the CA alias and returns the held
				// CRL.
				if ((null == m_CrlUrl) && (null == m_UserCrlUrl)) {
					System.out.println("("+m_CaAlias+")"+"无法从配置文件或用户证书中取得CRL下载地址。");
				} else if (m_status == 0) {
					synchronized (m_semaphore) {
						CRLDownloadThread thread = new CRLDownloadThread(this);
						thread.start();
					}
				} else {
					System.out.println("("+m_CaAlias+")"+"已经启动了下载线程，退出……");
				}
			}

		} catch (InterruptedException e) {
			e.printStackTrace();
		} finally {
			m_semaphore.releaseReadSemaphore();
		}
		return m_X509CRL;
	}

	/**
	 * 根据URL获取CRL
	 *
	 * @param uRLString
	 *            URL
	 * @return 获取的CRL,如果找不到返回null
	 * @throws IOException
	 * @throws CRLException
	 */
	public static X509CRL getInstanceFromURL(String uRLString)
			throws IOException, CRLException {
		X509CRL x509CRL = null;
		HttpURLConnection httpURL = null;
		try {
			URL url = new URL(uRLString);
			// The cast needs an http or https URL, otherwise ClassCastException; an HTTP error
			// status makes getInputStream throw IOException.
			httpURL = (HttpURLConnection) url.openConnection();
			// A server that accepts but never answers ends the attempt instead of the thread.
			httpURL.setConnectTimeout(10000);
			httpURL.setReadTimeout(10000);
			httpURL.addRequestProperty("User-agent",
					"Mozilla/4.0+(compatible;+MSIE+6.0;+Windows+NT+5.1;+SV1)");
			x509CRL = getInstance(httpURL.getInputStream());
		} finally {
			if (httpURL != null) {
				// Runs on success and failure alike, after the body has been parsed.
				httpURL.disconnect();
			}
		}
		return x509CRL;
	}

	/**
	 * 从本地文件获取 CRL
	 *
	 * @param cRLFileName
	 *            本地文件名,相对路径或者绝对路径
	 * @return 获取的CRL,如果找不到返回null
	 * @throws FileNotFoundException
	 * @throws CRLException
	 */
	public static X509CRL getInstanceFromFile(String cRLFileName)
			throws FileNotFoundException, CRLException {
		// A missing file throws here, before the try, so there is nothing to close.
		FileInputStream fis = new FileInputStream(cRLFileName);
		try {
			return engineGenerateCRL(fis);
		} finally {
			try {
				fis.close();
			} catch (IOException ignore) {
			}
		}
	}

	/**
	 * 根据输入流获取CRL
	 *
	 * @param in
	 *            输入流
	 * @return 获取的CRL,如果找不到返回null
	 * @throws CRLException
	 */
	public static X509CRL getInstance(InputStream in) throws CRLException {
		return engineGenerateCRL(in);
	}

	/**
	 * X509CRL的工厂方法
	 *
	 * @param inStream
	 *            输入流
	 * @return 获取的CRL,如果找不到返回null
	 * @throws CRLException
	 */
	public static X509CRL engineGenerateCRL(InputStream inStream)
			throws CRLException {
		// Reading the first byte and pushing it back needs mark/reset, which BufferedInputStream
		// supplies.
		if (!inStream.markSupported())
			inStream = new BufferedInputStream(inStream);
		try {
			inStream.mark(10);
			// 读取一个byte，如果得到的不是0x30，就表示这不是DER格式，应该重复mark/reset操作，然后作为PEM读取
			if (inStream.read() != 0x30) {
				inStream.reset();
				return readPEMCRL(inStream);
			} else {
				inStream.reset();
				return readDERCRL(inStream);
			}
		} catch (Exception e) {
			// Any exception from the peek or the readers becomes a CRLException with an empty
			// message and the original as its cause.
			throw new CRLException("", e);
		}
	}

	/**
	 * 读取DER格式的CRL
	 *
	 * @param inStream
	 *            输入流
	 * @return 获取的CRL,如果找不到返回null
	 * @throws IOException
	 */
	private static X509CRL readDERCRL(InputStream inStream) throws IOException {
		// Parse errors are printed and yield null instead of an exception.
		try {
			CertificateFactory certificateFactory = CertificateFactory
					.getInstance("X.509");
			return (X509CRL) certificateFactory.generateCRL(inStream);
		} catch (CertificateException e) {
			e.printStackTrace();
		} catch (CRLException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * 读取PEM格式的CRL，PEM(Privacy-Enhanced Mail)打头的是一段BASE64编码过的数据
	 *
	 * @param in
	 *            输入流
	 * @return PEM格式的X509CRL对象，如果无法解码返回null
	 * @throws IOException
	 */
	private static X509CRL readPEMCRL(InputStream in) throws IOException {
		// Every line other than a BEGIN marker is appended without separators until the first END
		// marker, so three 64-character body lines make one 192-character Base64 string.
		String l;
		StringBuffer pemBuf = new StringBuffer();
		while ((l = readLine(in)) != null) {
			if (l.contains("-----BEGIN CRL-----")
					|| l.contains("-----BEGIN X509 CRL-----")) {
				continue;
			} else if (l.contains("-----END CRL-----")
					|| l.contains("-----END X509 CRL-----")) {
				break;
			}
			pemBuf.append(l);
		}
		// An empty body gives null without calling the DER parser.
		if (pemBuf.length() != 0) {
			ByteArrayInputStream bIn = new ByteArrayInputStream(
					org.apache.commons.codec.binary.Base64
							.decodeBase64(pemBuf.toString()));
			return readDERCRL(bIn);
		} else {
			return null;
		}
	}

	/**
	 * 从输入流中读取一行的字符串
	 *
	 * @param in
	 *            输入流
	 * @return 字符串，参考java.io.BufferedReader.readLine()
	 * @throws IOException
	 */
	private static String readLine(InputStream in) throws IOException {
		// Each byte maps to one char with no charset decoding; "abc\r\n" yields "abc".
		StringBuffer l = new StringBuffer();
		int c;
		while ((c = in.read()) != '\n' && c >= 0) {
			if (c == '\r') {
				continue;
			}
			l.append((char) c);

		}
		// null only at end of input with nothing read; a blank line returns "".
		if (l.length() == 0 && c < 0) {
			return null;
		} else {
			return l.toString();
		}
	}

	/**
	 * 判断CRL文件是否是由特定的证书进行数字签名
	 *
	 * @param x509CRL
	 *            被判断的CRL
	 * @param caCert
	 *            签发者证书
	 * @return 是否被该CA签发:是为true,否则为false
	 */
	public boolean isCRLIssuedByLegalCA(X509CRL x509CRL,X509Certificate caCert) {
		// A bad signature, an unsupported key or a null certificate all end in false.
		try {
			x509CRL.verify(caCert.getPublicKey());
			return true;
		} catch (Exception e) {
			System.out.println(e.getMessage());
			return false;
		}
	}

	public int getStatus(){
		return m_status;
	}

	public String getCaAlias(){
		return m_CaAlias;
	}

	public String getCrlUrl() {
		return m_CrlUrl;
	}

	public String getUserCrlUrl() {
		return m_UserCrlUrl;
	}

	public String getCrlFilePath() {
		return m_CrlFilePath;
	}

	public void setCrlUrl(String crlUrl){
		this.m_CrlUrl = crlUrl;
	}

	public void setCrlFilePath(String crlFilePath){
		this.m_CrlFilePath = crlFilePath;
	}
	/**
	 * 是否按照数字证书中指定的周期下载CRL文件，如果是就按照证书指定的周期进行下载。
	 */
	public boolean isTimingDownload() {
		return m_TimingDownload;
	}

	public boolean isNotCheckCRL() {
		return m_isNotCheckCRL;
	}

	public void setDownloaded(){
		m_status = 0;
	}

	public void setDownloading(){
		m_status = 1;
	}

	public void setX509CRL(X509CRL x509crl) {
		try {
			m_semaphore.lock();
			this.m_X509CRL = x509crl;
			// Storing a CRL also ends the downloading state, so the next stale read may start
			// another thread.
			m_status = 0;
		} catch (InterruptedException e) {
		} finally {
			m_semaphore.unlock();
		}
	}

	public void setRetryPolicy(int[] retryPolicy){
		this.m_RetryPolicy = retryPolicy;
	}

	public int[] getRetryPolicy(){
		return m_RetryPolicy;
	}

	public X509Certificate getCaCert() {
		return m_CaCert;
	}

	public void setCaCert(X509Certificate caCert) {
		this.m_CaCert = caCert;
	}

}
