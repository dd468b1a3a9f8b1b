package cn.seltezo.api.cert;

import java.io.FileOutputStream;
import java.io.IOException;
import java.security.cert.CRLException;
import java.security.cert.X509CRL;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Downloads CRLs for an AddCrlContext, once or again at every nextUpdate while timing download
 * stays on.
 */
class AddCrlDownloadThread extends Thread {

	private AddCrlContext m_AddCrlContext = null;
	private static Logger log = LoggerFactory.getLogger(AddCrlDownloadThread.class);

	public AddCrlDownloadThread(AddCrlContext addCrlContext) {
		this.m_AddCrlContext = addCrlContext;
	}

	public void run() {
		// The flag is read again on each pass. If every retry fails, the loop starts a new round
		// at once without sleeping. The status goes back to 0 only when the thread ends.
		try {
			while (m_AddCrlContext.isTimingDownload()) {
				/**
				 * 如果定时下载，按照证书中指定的周期下载CRL文件 如果下载失败，按照配置文件中指定的策略再次进行下载
				 */
				X509CRL crl = downloadCRLInPolicy();

				/**
				 * 根据NextUpdate时间确定下次进行下载的时间
				 */
				if (crl != null) {
					Date now = new Date();
					long waitMillis = crl.getNextUpdate().getTime() - now.getTime();
					// A CRL already past nextUpdate is fetched again after the last retry interval.
					if (waitMillis < 0) {
						int[] retryPolicy = m_AddCrlContext.getRetryPolicy();
						waitMillis = retryPolicy.length == 0 ? 0 : retryPolicy[retryPolicy.length - 1] * 1000L;
					}
					try {
						Thread.sleep(waitMillis);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		} finally {
			m_AddCrlContext.setDownloaded();
		}
	}

	/**
	 * 在重试策略的指导下下载CRL文件
	 *
	 * @return 如果成功下载到CRL文件，就返回CRL文件对象，否则就返回null
	 */
	private X509CRL downloadCRLInPolicy() {
		/**
		 * 取得重试策略中指定的时长间隔(秒)
		 */
		m_AddCrlContext.setDownloading();
		int[] retryPolicy = m_AddCrlContext.getRetryPolicy();
		// There must be a retry policy. With an empty array there is exactly one attempt.
		int retryPolicyLength = retryPolicy.length;

		// The bound uses <=, which gives length+1 attempts. The check on i==length below stops
		// retryPolicy[i] from being read past the end.
		for (int i = 0; i <= retryPolicyLength; i++) {
			log.info("一共尝试" + (retryPolicyLength + 1) + "次，这是第" + (i + 1)
					+ "次下载。");
			X509CRL crl = downloadCRL();
			if (crl != null) {
				log.info("下载CRL成功。");
				m_AddCrlContext.setX509CRL(crl);
				return crl;
			} else {
				if (i == retryPolicyLength) { // 最后一次下载失败 直接返回null
					break;
				}
				try {
					log.info(retryPolicy[i] + "秒后会重新尝试下载。");
					// Seconds turned into milliseconds, for example 30 becomes 30000. An int
					// overflows for values above about 2147483.
					int sleepMillis = retryPolicy[i] * 1000;
					Thread.sleep(sleepMillis);
				} catch (InterruptedException e) {
					log.info("CRL重试更新线程被中断，间隔时间为"
							+ retryPolicy[i] + "秒。异常:" + e.getMessage());
				}
			}
		}
		return null;
	}

	/**
	 * 下载CRL文件
	 * 
	 * @return 下载到的CRL文件。如果未能下载到，则返回null
	 */
	private X509CRL downloadCRL() {
		X509CRL x509CRL = null;

		// The configured URL wins. The URL from the user certificate is used only when the
		// configured one is null.
		String strCrlUrl = m_AddCrlContext.getAddCrlUrl();
		if (strCrlUrl != null) {
			log.info("从指定的URL下载CRL。");
		} else {
			strCrlUrl = m_AddCrlContext.getUserAddCrlUrl();
			log.info("从用户证书的URL地址。");
		}
		try {
			x509CRL = AddCrlContext.getInstanceFromURL(strCrlUrl);
		} catch (Exception e) {
			log.info("从[" + strCrlUrl + "]下载CRL时发生异常：" + e.getMessage());
		}

		if (null == x509CRL) {
			return null;
		}
		// 如果不检测CRL文件的有效性，不论下载的CRL文件是否由指定的CA颁发，都会被接受。
		if ((m_AddCrlContext.isNotCheckCRL() == false)
				&& !m_AddCrlContext.isCRLIssuedByLegalCA(x509CRL,
						m_AddCrlContext.getCaCert())) {
			log.info("从" + strCrlUrl + "下载到的CRL不是由指定的CA所颁发！");
			return null;
		}
		log.info("从" + strCrlUrl + "下载到了有效的CRL文件！");

		/**
		 * 将CRL写入本地文件，写入失败不影响返回结果
		 */
		try {
			saveCRLToFile(x509CRL, m_AddCrlContext.getAddCrlFilePath());
			log.info("CRL文件写入成功！" + m_AddCrlContext.getAddCrlFilePath());
		} catch (Exception e) {
			log.info("写入文件失败");
		}
		return x509CRL;
	}

	/**
	 * 保存二进制CRL数据文件
	 *
	 * @param x509CRL
	 *            要被保存到文件的CRL内容
	 * @param crlFilePath
	 *            CRL文件的路径
	 * @throws IOException
	 * @throws CRLException
	 * @throws InterruptedException
	 */
	private void saveCRLToFile(X509CRL x509CRL, String crlFilePath)
			throws IOException, CRLException, InterruptedException {
		byte[] bytesCRL = x509CRL.getEncoded();
		// When writing fails the caller logs the failure and still returns the CRL.
		try (FileOutputStream fileOutputStream = new FileOutputStream(crlFilePath)) {
			fileOutputStream.write(bytesCRL);
		}
	}
}
