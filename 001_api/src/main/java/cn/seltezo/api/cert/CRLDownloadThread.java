/*
 * Keeps one CRL context's revocation list current from a background thread. Each round downloads
 * with the context's retry policy, checks the issuer unless checking is turned off, writes the
 * list to the context's file path and stores it in the context. While the context asks for timed
 * downloads, the thread sleeps until the list's nextUpdate time and then starts another round. The
 * context's status is set to downloading at the start of each round, and to downloaded after a
 * success and when run ends.
 */
package cn.seltezo.api.cert;

import java.io.FileOutputStream;
import java.io.IOException;
import java.security.cert.CRLException;
import java.security.cert.X509CRL;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * CRL的下载线程
 */
class CRLDownloadThread extends Thread { 
	/**
	 * 要下载的CRL属于指定的CRL上下文
	 */
	private CRLContext m_CRLContext = null;

	private static Logger log = LoggerFactory.getLogger(CRLDownloadThread.class);
	/**
	 * 构造函数
	 * @param crlContext 支持定时阻塞的CRL上下文
	 */
	public CRLDownloadThread(CRLContext crlContext) { 
		m_CRLContext = crlContext;
	} 

 
	/**
	 * 线程的主函数 
	 */
	public void run() { 
		
		// A status of 1 makes the thread leave at once, before the try block, so no download runs
		// and the status is not changed.
		if (1 == m_CRLContext.getStatus()){
			return;
		}
		
		String alias = m_CRLContext.getCaAlias();
		
		try{
			//如果是需要定期自动更新的CRL，则启动定时器
			while (m_CRLContext.isTimingDownload()){
				X509CRL x509CRL = downloadCRLInPolicy();
				//如果下载成功，则根据nextUpdate 时间设置一个定时器
				if (x509CRL != null){
					Date curDate = new Date();
					//nextUpdate - currentData就是时差，时间长度
					long interval = x509CRL.getNextUpdate().getTime() - curDate.getTime();
					try{ 
						System.out.println("(" + alias + ")将于[" + x509CRL.getNextUpdate().toString() + "]再进行下载。"); 
						sleep(interval);  
					} 
					catch (InterruptedException ie) {
						// An interrupt only cuts the wait short; the loop then checks the timing
						// flag again and starts a new round.
						System.out.println("(" + alias + ")CRL更新线程被中断，间隔时间为" + (interval / 1000) + "秒。异常:" + ie.getMessage());
					} 
				}
				System.out.println("本轮重试下载失败，进入下一轮重试下载。");
			}

			//到达这里说明”暂停一段时间重新下载“功能第一次执行。
			if (downloadCRLInPolicy() == null){
				// This is reached once the timing flag is off. One more full retry round runs, and
				// only a failure of that round is reported.
				System.out.println("(" + alias + ")经过多次尝试，均没能下载到有效的CRL！下载线程终止，等待下次激活。");
			}
			
		}
		finally{
			// Marks the context downloaded even when every attempt failed, so it does not stay in
			// the downloading status after run ends.
			m_CRLContext.setDownloaded();
		}
 
	} 
	
	/**
	 * 从指定的URL地址按照重试次数和时间间隔
	 * 下载 X509CRL 
	 * @return X509CRL
	 */
	private X509CRL downloadCRLInPolicy(){
		String alias = m_CRLContext.getCaAlias();
		
		// Marks the round as in progress. A success flips the status back before returning; on
		// failure the status stays until run's finally block.
		m_CRLContext.setDownloading();
		int[] retryPolicy = m_CRLContext.getRetryPolicy();
		int times = retryPolicy.length;
		// A policy of n delays gives n+1 attempts. With {5, 30} the thread tries, waits 5 s,
		// tries, waits 30 s, tries once more and then returns null. An empty policy means a single
		// attempt with no wait.
		for (int i = 0; i <= times; i++){
			System.out.println("(" + alias + ")一共尝试" + (times + 1) + "次，这是第" + (i + 1) + "次下载。");
			X509CRL x509CRL = downloadCRL();
			if (x509CRL != null){
				System.out.println("(" + alias + ")下载CRL成功。");
				m_CRLContext.setX509CRL(x509CRL);
				//x509CRL 已经存储在m_CRLContext中
				m_CRLContext.setDownloaded();
				return x509CRL;
			}

			//下载失败则进行重新下载。
			//如果不是最后一次，则要暂停一段时间。
			if (i < times){
				int sleepMillis = 0;
				try{ 
					System.out.println("(" + alias + ")" + retryPolicy[i] + "秒后会重新尝试下载。");
					sleepMillis = retryPolicy[i] * 1000;
					sleep(sleepMillis);   
				} 
				catch (InterruptedException ie) {
					// An interrupted wait is logged and the next attempt starts at once.
					System.out.println("(" + alias + ")CRL重试更新线程被中断，间隔时间为" + retryPolicy[i] + "秒。异常:" + ie.getMessage());
				} 
			}

		}
		
		return null;
	}
	
	/**
	 * 从URL下载CRL
	 * @return X509CRL
	 */
	private X509CRL downloadCRL(){
		X509CRL x509CRL = null;
		
		String strCrlUrl = null;
		String alias = this.m_CRLContext.getCaAlias();
		
		// The configured URL wins; the user certificate's URL is used only when no URL is
		// configured.
		strCrlUrl = this.m_CRLContext.getCrlUrl();
		
		if (strCrlUrl != null) {
			System.out.println("(" + alias + ")从指定的URL下载CRL。");
		} else {
			strCrlUrl = this.m_CRLContext.getUserCrlUrl();
			System.out.println("(" + alias + ")从用户证书的URL地址。");
		}
		
		// Any download or parse exception is logged and handled like a null result.
		try {
			x509CRL = CRLContext.getInstanceFromURL(strCrlUrl);
		} catch (Exception e) {
			System.out.println("(" + alias + ")从[" + strCrlUrl + "]下载CRL时发生异常：" + e.getMessage());
		}

		//获取失败则退出
		if (null == x509CRL) {
			return null;
		}
		
		// The issuer check against the context's CA certificate is skipped when isNotCheckCRL is
		// true; a list that fails the check is dropped.
		if (!this.m_CRLContext.isNotCheckCRL() && !this.m_CRLContext.isCRLIssuedByLegalCA(x509CRL, this.m_CRLContext.getCaCert())) {
			System.out.println("(" + alias + ")从" + strCrlUrl + "下载到的CRL不是由指定的CA所颁发！");
			return null;
		} else { 
			System.out.println("(" + alias + ")从" + strCrlUrl + "下载到了有效的CRL文件！");

			// A failed write is only logged; the list is still returned, and downloadCRLInPolicy
			// stores it in the context.
			try {
				this.saveCRLToFile(x509CRL, this.m_CRLContext.getCrlFilePath());
				System.out.println("(" + alias + ")CRL文件写入成功！" + this.m_CRLContext.getCrlFilePath());
			} catch (Exception e) {
				System.out.println("写入文件失败");
			}
		}

		return x509CRL;
	}
	
	/**
	 * 保存CRL证书到文件
	 * @param x509CRL
	 * @param crlFilePath
	 * @throws IOException
	 * @throws CRLException
	 * @throws InterruptedException
	 */
	private void saveCRLToFile(X509CRL x509CRL, String crlFilePath)
			throws IOException, CRLException, InterruptedException { 
		
		// The file receives the encoded form of the list, and any existing file at that path is
		// replaced.
		byte[] bytesCRL = x509CRL.getEncoded();
		

		try (FileOutputStream fileOutputStream = new FileOutputStream(crlFilePath)) {
			fileOutputStream.write(bytesCRL);
		}
 
		

	}
	
}
