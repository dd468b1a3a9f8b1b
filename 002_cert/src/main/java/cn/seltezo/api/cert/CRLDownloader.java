/*
 * Keeps one CRL up to date on a daemon thread. Each round downloads the CRL from a URL, checks its
 * time window and its signature against the CA certificate, writes its encoding to a file, and
 * publishes it through getCRL(). A failed attempt is retried after each interval of the retry
 * policy in turn, and after a success the thread sleeps until the CRL's nextUpdate. The volatile
 * state reports what the thread is doing. The volatile crl field is replaced only by a CRL that
 * was checked and saved, so readers keep the last good one while later rounds fail.
 */
package cn.seltezo.api.cert;

import cn.seltezo.security.x509.AlgorithmId;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Security;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.CRLException;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Date;

/**
 * CRL下载线程.
 * 每隔CRL的nextupdate时间自动更新CRL
 * 
 */
class CRLDownloader extends Thread {
    private String savePath;
    private String crlUrl;
    /**
     * Null until the first successful round; only the download thread writes it.
     */
    private volatile X509CRL crl;
    private X509Certificate caCert;
    private int[] retryPolicyTime;
    /**
     * Reads as STOP until the running thread first enters runTask.
     */
    private volatile DownloaderState downloaderState = DownloaderState.DOWNLOADER_STATE_STOP; // 运行状态,默认为停止状态

    /**
     * 获取CRL下载器的状态.
     * 
     * @return CRL下载器的状态
     */
    public DownloaderState getDownloaderState() {
        return downloaderState;
    }

    /**
     * 获取CRL.
     * 
     * @return CRL
     */
    public X509CRL getCRL() {
        return crl;
    }

    private void setStateRunning() {
        TCADebugUtil.debugLog("setStateRuning");
        this.downloaderState = DownloaderState.DOWNLOADER_STATE_RUNNING;
    }

    private void setStateStop() {
        TCADebugUtil.debugLog("setStateStop");
        this.downloaderState = DownloaderState.DOWNLOADER_STATE_STOP;
    }

    private void setStateWaiting() {
        TCADebugUtil.debugLog("setStateWaiting");
        this.downloaderState = DownloaderState.DOWNLOADER_STATE_WAITING;
    }

    private void setStateError() {
        TCADebugUtil.debugLog("setStateError");
        this.downloaderState = DownloaderState.DOWNLOADER_STATE_ERROR;
    }

    /**
     * 构造函数.
     * 
     * @param caCert 颁发者证书
     * @param filePath CRL存储路径
     * @param crlUrl CRL下载URL
     * @param retryPolicyTime 重试策略,数字表示下载失败后重新下载的间隔时间
     */
    public CRLDownloader(X509Certificate caCert, String filePath, String crlUrl,
        int[] retryPolicyTime) {
        this.caCert = caCert;
        this.savePath = filePath;
        this.crlUrl = crlUrl;
        this.retryPolicyTime = retryPolicyTime;
        // The download loop never ends, so it must not keep the JVM from exiting.
        setDaemon(true);
    }

    /**
     * 线程体.
     */
    @Override
    public void run() {
        try {
            while (true) {
                long nextTime;
                X509CRL crl = runTask(this.crlUrl, this.savePath, this.retryPolicyTime);
                if (crl == null) { // 运行结束，没有得到CRL
                    // All attempts failed, so the thread waits the last retry interval once more,
                    // in milliseconds; e.g. policy {5, 30, 300} gives 300000 ms. The policy must
                    // therefore hold at least one entry.
                    nextTime = retryPolicyTime[retryPolicyTime.length - 1] * 1000;
                    TCADebugUtil.debugLog("runTask ERROR waiting " + nextTime);
                } else { // 运行结束，得到CRL
                    this.crl = crl;
                    // Milliseconds left until the CRL's nextUpdate.
                    nextTime = this.crl.getNextUpdate().getTime() - (new Date()).getTime();
                    TCADebugUtil.debugLog("runTask SUCCESS waiting " + nextTime);
                }
                setStateWaiting();
                // waiting
                sleep(nextTime); // 等待CRL的NextUpdate时间
            }
        } catch (InterruptedException e) {
            // Interruption is the only way out of the loop; the state passes through ERROR and
            // ends as STOP in finally.
            setStateError();
            e.printStackTrace();
        } finally {
            setStateStop();
        }
    }

    /**
     * 执行任务.
     * 在规定值内尝试下载CRL和保存CRL数据，直到下载最新的CRL并保存成功
     *
     * @param url CRL下载URL
     * @param savePath 保存路径
     * @param retryPolicyTime 重试策略,数字表示下载失败后重新下载的间隔时间，单位是秒
     * @return 成功时返回CRL,全部尝试失败返回null
     * @throws InterruptedException
     */
    private X509CRL runTask(String url, String savePath, int[] retryPolicyTime)
        throws InterruptedException {
        TCADebugUtil.debugLog("runTask");
        // One attempt per policy entry; each value is the wait in seconds after that attempt
        // fails, the last included, so with {5, 30} a fully failing run makes two downloads and
        // sleeps 35 seconds.
        for (int itRetryPolicyTime : retryPolicyTime) {
            setStateRunning();
            try {
                X509CRL crl = downloadCRL(url);
                if (verifyCRL(crl, this.caCert, new Date())) { // 验证CRL
                    // Only a CRL that passed verification and was written to savePath is returned;
                    // a false from the write falls through to the wait and the next attempt.
                    if (TCAUtil.writeByte2File(crl.getEncoded(), savePath)) { // 保存CRL
                        TCADebugUtil.debugLog("runTask SUCCESS Exit");
                        return crl;
                    }
                }
            } catch (CertApiException e) {
                // Download, parse, verification and encoding failures are only printed, so the
                // loop moves on to the next attempt.
                e.printStackTrace();
            } catch (CRLException e) {
                e.printStackTrace();
            }
            setStateWaiting();
            sleep(itRetryPolicyTime * 1000); // waiting
        }
        TCADebugUtil.debugLog("runTask ERROR Exit");
        return null;
    }

    /**
     * 下载CRL.
     * 
     * @param url CRL下载URL
     * @return CRL
     * @throws CertApiException API异常
     */
    private X509CRL downloadCRL(String url) throws CertApiException {
        byte[] data = TCAUtil.readURL2Byte(url);
        // The first byte picks the format: any value other than these two is parsed as binary, and
        // either of them as Base64 text.
        if (data[0] != (byte) 0x4D && data[0] != (byte) 0x2D) { // BIN resp
            return TCAUtil.convBin2CRL(data);
        } else { // Base64 resp
            return TCAUtil.convB642CRL(new String(data));
        }
    }

    /**
     * CRL验签.
     * SM3withSM2签名的CRL使用TopSM提供者单独验证,其它算法调用CRL的verify()
     * 
     * @param crl
     *            CRL
     * @param caCert
     *            CA证书
     * @param date
     *            检验CRL时间
     * @return true,verify成功
     * @throws CertApiException
     *             证书操作API异常
     */
    private boolean verifyCRL(X509CRL crl, X509Certificate caCert, Date date)
        throws CertApiException {
        // Rejects a CRL whose window does not contain date; a date equal to thisUpdate or
        // nextUpdate passes.
        if (date.before(crl.getThisUpdate()) || date.after(crl.getNextUpdate())) {
            throw new CertApiException(TCAErrCode.ERR_CRL_OUTDATE);
        }
        try {
            // CRLs signed with SM3withSM2 are checked by hand with a Signature from the TopSM
            // provider over the to-be-signed bytes. A false result becomes a SignatureException,
            // so it maps to the same error code as other bad signatures.
            if (crl.getSigAlgOID().equals(AlgorithmId.SM3withSM2_oid.toString())) {
                Signature signature =
                        Signature.getInstance("SM3withSM2", Security.getProvider("TopSM"));
                signature.initVerify(caCert.getPublicKey());
                signature.update(crl.getTBSCertList());
                if (!signature.verify(crl.getSignature())) {
                    throw new SignatureException("bad SM2 signature on CRL");
                }
            } else {
                crl.verify(caCert.getPublicKey());
            }
            TCADebugUtil.debugLog("verify CRL SUCCESS");
            return true;

        } catch (NoSuchProviderException e) {
            // Each checked exception becomes a CertApiException with its own code, so the method
            // either returns true or throws, never returning false.
            throw new CertApiException(TCAErrCode.ERR_BAD_PROVIDER, e);
        } catch (InvalidKeyException e) {
            throw new CertApiException(TCAErrCode.ERR_INVALID_KEY, e);
        } catch (NoSuchAlgorithmException e) {
            throw new CertApiException(TCAErrCode.ERR_UNKNOWN_ALG, e);
        } catch (CRLException e) {
            throw new CertApiException(TCAErrCode.ERR_CRL, e);
        } catch (SignatureException e) {
            throw new CertApiException(TCAErrCode.ERR_CERT_SIGNATRUE, e);
        } finally {
            TCADebugUtil.debugLog("verify CRL ERROR");
        }
    }
}
