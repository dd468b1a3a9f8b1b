/*
 * Holds one extra CRL along with the URLs to fetch it from, the CA certificate that must have
 * signed it and a retry policy, and parses CRLs from URLs, files or streams in DER or PEM form.
 * Callers read the CRL through getX509AddCRL, which starts an AddCrlDownloadThread when a fetch is
 * due. That thread calls back into this object for URLs, retry policy, CA certificate and file
 * path, and hands each CRL it accepts to setX509CRL. Reads and writes of the CRL go through
 * m_semaphore calls, and m_status records whether a download thread is running.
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

/**
 * 附加CRL的Context信息
 */
public class AddCrlContext {

    // 记录日志
    private static Logger log = LoggerFactory.getLogger(AddCrlContext.class);

    /**
     * getX509AddCRL brackets its read with waitReadSemaphore/releaseReadSemaphore and setX509CRL
     * brackets its write with lock/unlock; the object's monitor also serializes starting the
     * download thread.
     */
    private Semaphore m_semaphore = new Semaphore();
    /**
     * Only setX509CRL assigns it, so it stays null until the first call there.
     */
    private X509CRL   m_X509AddCRL = null;
    private String    m_AddCrlUrl = null;           // CRL下载地址(配置于配置文件)
    private String    m_AddUserCrlUrl = null;				// CRL下载的地址(配置于用户证书)
    private String    m_AddCrlFilePath = null;			// CRL文件路径
    /**
     * Its public key must verify each downloaded CRL unless m_isNotCheckCRL is true.
     */
    private X509Certificate m_CaCert = null;
    /**
     * Starts true and has no setter here, so the last clause in getX509AddCRL always holds and
     * every call reaches the download check; the download thread also loops for as long as it is
     * true.
     */
    private boolean   m_TimingDownload = true;		  // 是否定时下载CRL
    private boolean   m_isNotCheckCRL = false;			// 是否倾向于CRL有效性检测，如果为true表示不检测，默认为false
    /**
     * The getter sets this to 1 when it starts the download thread, and the thread sets it back to
     * 0 when it ends. The getter checks and sets it under a lock, so only one thread runs.
     */
    private volatile int m_status = 0;                // 状态。可取值0和1，0表示停止下载，1表示正在下载
    /**
     * Seconds to pause after each failed attempt, in order; a round makes length+1 attempts, so
     * {5, 30} gives three tries with 5 s and then 30 s pauses. The thread reads its length, so it
     * must be set (an empty array is allowed) before a download starts.
     */
    private int[]     m_RetryPolicy = null;           // 重试策略

    /**
     * 是否按照数字证书中指定的周期下载CRL文件，如果是就按照证书指定的周期进行下载。
     */
    public boolean isTimingDownload() {
        return m_TimingDownload;
    }

    public X509Certificate getCaCert() {
        return m_CaCert;
    }

    public void setCaCert(X509Certificate caCert) {
        this.m_CaCert = caCert;
    }

    public String getAddCrlUrl() {
        return m_AddCrlUrl;
    }

    public String getAddCrlFilePath() {
        return m_AddCrlFilePath;
    }

    public void setAddCrlUrl(String addCrlUrl){
        this.m_AddCrlUrl = addCrlUrl;
    }

    public void setAddCrlFilePath(String addCrlFilePath){
        this.m_AddCrlFilePath = addCrlFilePath;
    }

    public int getStatus(){
        return m_status;
    }

    /**
     * Called from the download thread's finally block when its loop ends, so the next
     * getX509AddCRL can start a new thread.
     */
    public void setDownloaded(){
        m_status = 0;
    }

    public boolean isNotCheckCRL() {
        return m_isNotCheckCRL;
    }

    public String getUserAddCrlUrl(){
        return m_AddUserCrlUrl;
    }

    /**
     * Called under the monitor in getX509AddCRL before the thread starts, and again by the thread
     * at the start of each round.
     */
    public void setDownloading(){
        m_status = 1;
    }

    public void setRetryPolicy(int[] retryPolicy){
        this.m_RetryPolicy = retryPolicy;
    }

    public int[] getRetryPolicy(){
        return m_RetryPolicy;
    }

    /**
     * Does not wait for the thread it starts, so the value returned may still be the old CRL or
     * null.
     */
    public X509CRL getX509AddCRL() {
        try {
            m_semaphore.waitReadSemaphore();
            Date now = new Date();
            // Given thisUpdate T and nextUpdate T+7 days, a call at exactly T+7 days fails
            // before() and counts as expired, but with m_TimingDownload true the branch is entered
            // on every call anyway.
            if ((null == m_X509AddCRL) /*首次获取*/
                    || (!now.after(m_X509AddCRL.getThisUpdate())) /*当前CRL文件尚未生效*/
                    || (!now.before(m_X509AddCRL.getNextUpdate())) /*当前CRL文件已过期*/
                    || (m_TimingDownload)/*是否需要定时下载CRL*/ ){
                    // With neither URL the call only logs and returns whatever CRL is held.
                    if ((null == m_AddCrlUrl) && (null == m_AddUserCrlUrl)) {
                        log.info("无法从配置文件或用户证书中取得CRL下载地址。");
                    } else if (m_status == 0) {
                        // m_status is checked again and set under the lock, so two callers cannot
                        // both start a thread.
                        synchronized (m_semaphore) {
                            if (m_status == 0) {
                                setDownloading();
                                // The thread keeps this context and reads the URLs, policy and CA
                                // certificate from it while it runs.
                                AddCrlDownloadThread thread = new AddCrlDownloadThread(this);
                                thread.start();
                            }
                        }
                    } else {
                        log.info("已经启动了下载线程，退出……");
                    }
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        } finally {
            m_semaphore.releaseReadSemaphore();
        }
        return m_X509AddCRL;
    }

    /**
     * Leaves the status alone: the download thread that stores the CRL keeps running while timing
     * download is on.
     */
    public void setX509CRL(X509CRL x509crl) {
        // If lock is interrupted the assignment is skipped and the old CRL stays.
        try {
            m_semaphore.lock();
            this.m_X509AddCRL = x509crl;
        } catch (InterruptedException e) {
        } finally {
            m_semaphore.unlock();
        }
    }

    /**
     * 根据URL获取CRL
     * @param uRLString URL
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
            // A non-HTTP URL such as a file URL makes this cast throw ClassCastException; an HTTP
            // error status makes getInputStream throw IOException to the caller.
            httpURL = (HttpURLConnection) url.openConnection();
            // A server that accepts but never answers ends the attempt instead of the thread.
            httpURL.setConnectTimeout(10000);
            httpURL.setReadTimeout(10000);
            httpURL.addRequestProperty("User-agent",
                    "Mozilla/4.0+(compatible;+MSIE+6.0;+Windows+NT+5.1;+SV1)");
            x509CRL = getInstance(httpURL.getInputStream());
        } finally {
            if (httpURL != null) {
                // Runs on success and failure alike, after the body has already been parsed.
                httpURL.disconnect();
            }
        }
        return x509CRL;
    }

    /**
     * 从本地文件获取 CRL
     * @param cRLFileName 本地文件名,相对路径或者绝对路径
     * @return 获取的CRL,如果找不到返回null
     * @throws FileNotFoundException
     * @throws CRLException
     */
    public static X509CRL getInstanceFromFile(String cRLFileName)
            throws FileNotFoundException, CRLException {
        // A missing file throws here, before the try, so there is no stream to close.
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
     * @param in 输入流
     * @return 获取的CRL,如果找不到返回null
     * @throws CRLException
     */
    public static X509CRL getInstance(InputStream in) throws CRLException {
        return engineGenerateCRL(in);
    }

    /**
     * X509CRL的工厂方法
     * @param inStream 输入流
     * @return 获取的CRL,如果找不到返回null
     * @throws CRLException
     */
    public static X509CRL engineGenerateCRL(InputStream inStream)
            throws CRLException {
        // The first byte is read and then pushed back, which needs mark/reset; BufferedInputStream
        // supplies it for streams that lack it.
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
            // Any exception, including an IOException from the peek, is wrapped with an empty
            // message and the original as its cause.
            throw new CRLException("", e);
        }
    }

    /**
     * 读取DER格式的CRL
     * @param inStream 输入流
     * @return 获取的CRL,如果找不到返回null
     * @throws IOException
     */
    private static X509CRL readDERCRL(InputStream inStream) throws IOException {
        // Parse errors are printed and turned into null, so callers see null rather than an
        // exception.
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
     * @param in 输入流
     * @return PEM格式的X509CRL对象，如果无法解码返回null
     * @throws IOException
     */
    private static X509CRL readPEMCRL(InputStream in) throws IOException {
        // Every line that is not a BEGIN marker is appended without separators until the first END
        // marker; a body split over three 64-character lines becomes one 192-character Base64
        // string.
        String l;
        StringBuffer pemBuf = new StringBuffer();
        while ((l = readLine(in)) != null) {
            if (l.contains("-----BEGIN CRL-----") || l.contains("-----BEGIN X509 CRL-----")) {
                continue;
            } else if (l.contains("-----END CRL-----") || l.contains("-----END X509 CRL-----")) {
                break;
            }
            pemBuf.append(l);
        }
        // No body lines, as with empty input, gives null without calling the DER parser.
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
     * @param in 输入流
     * @return 字符串，参考java.io.BufferedReader.readLine()
     * @throws IOException
     */
    private static String readLine(InputStream in) throws IOException {
        // Each byte becomes one char with no charset decoding, which is enough for PEM's ASCII;
        // "abc\r\n" yields "abc" because '\r' is dropped and '\n' ends the line.
        StringBuffer l = new StringBuffer();
        int c;
        while ((c = in.read()) != '\n' && c >= 0) {
            if (c == '\r') {
                continue;
            }
            l.append((char) c);

        }
        // null only at end of input with nothing read; a blank line returns "" so the caller keeps
        // reading.
        if (l.length() == 0 && c < 0) {
            return null;
        } else {
            return l.toString();
        }
    }

    /**
     * 判断CRL文件是否是由特定的证书进行数字签名
     * @param x509CRL 被判断的CRL
     * @param caCert 签发者证书
     * @return 是否被该CA签发:是为true,否则为false
     */
    public boolean isCRLIssuedByLegalCA(X509CRL x509CRL, X509Certificate caCert) {
        // Any failure, whether a bad signature, an unsupported key or a null certificate, is
        // caught and reported as false.
        try {
            x509CRL.verify(caCert.getPublicKey());
            return true;
        } catch (Exception e) {
            System.out.println(e.getMessage());
            return false;
        }
    }

}
