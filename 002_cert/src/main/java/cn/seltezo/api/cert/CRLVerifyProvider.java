/*
 * Verifies certificates issued by one CA. When revocation checking is on, it also looks them up in
 * a base CRL and, optionally, a delta CRL, each kept fresh by a background CRLDownloader thread.
 * config(VerifierConfig) must run before verify: it stores the CA certificate and starts the
 * downloaders. verify reads whatever CRL each downloader has published at that moment.
 */
package cn.seltezo.api.cert;

import java.io.File;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Map;

/**
 * CRL 证书校验器.
 * 证书校验过程：判断有效期->验签->判断CRL有效性
 * 
 */
class CRLVerifyProvider extends BaseVerifier implements IVerifierProvider {

    private String baseCrlUrl;
    private String deltaCrlUrl;
    private String baseFilePath;
    private String deltaFilePath;
    /**
     * When false, no downloader is created and verify stops after the basic certificate checks.
     */
    private boolean checkRevoke = false;
    private boolean hasDelta = false;

    private X509Certificate caCert;
    private CRLDownloader baseDownloader;
    private CRLDownloader deltaDownloader;

    /**
     * 构造函数.
     */
    public CRLVerifyProvider() {

    }

    /**
     * 将传入的Map按照设定的属性生成VerifierConfig对象.
     * 未实现, return false
     * 
     * @param config
     *            配置Map
     * @return false
     */
    @Override
    public boolean config(Map<String, String> config) {
        return false;
    }

    /**
     * 接受VerifierConfig配置生成校验器.
     * 
     * @param config
     *            证书校验器配置类
     * @return true,成功
     */
    @Override
    public boolean config(VerifierConfig config) {
        // caCert
        this.caCert = config.getCaCert();
        this.baseCrlUrl = config.getBaseCrlUrl();
        this.checkRevoke = config.isCheckRevoke();
        // Returns before any downloader or file path is set, so verify has to test checkRevoke
        // before touching them.
        if (!this.checkRevoke) {
            return true;
        }
        final String savePath = config.getSavePath();
        // Files are named after the CA serial in upper-case hex, so each CA gets its own files;
        // e.g. serial 255 under savePath /crl gives /crl/FF_BASE.crl.
        this.baseFilePath = savePath + File.separator
                + caCert.getSerialNumber().toString(16).toUpperCase() + "_BASE.crl";
        this.baseDownloader = new CRLDownloader(caCert, baseFilePath, baseCrlUrl, config
                .getRetryPolicy());
        // The thread starts at once, so the first verify calls may find no CRL yet.
        baseDownloader.start();
        // Only TYPE_CRL_EX adds a delta downloader; both downloaders share the same retry policy.
        if (config.getType() == VerifierConfig.TYPE_CRL_EX) {
            this.hasDelta = true;
            this.deltaCrlUrl = config.getDeltaCrlUrl();
            this.deltaFilePath = savePath + File.separator
                    + caCert.getSerialNumber().toString(16).toUpperCase() + "_DELTA.crl";
            this.deltaDownloader = new CRLDownloader(caCert, deltaFilePath, deltaCrlUrl, config
                    .getRetryPolicy());
            deltaDownloader.start();
        }
        return true;
    }

    /**
     * 辅助函数,检查downloader状态.
     * 
     * @param downloader 被检查的CRL下载器
     * @throws CertApiException API异常
     */
    private void checkDownloaderState(CRLDownloader downloader) throws CertApiException {
        // CRL还没下载完成，异常状态
        if (downloader.getDownloaderState() == DownloaderState.DOWNLOADER_STATE_RUNNING) {
            // Called only when no CRL has been published yet. Each state it checks maps to its own
            // error code, so callers can tell a download in progress from a waiting, failed or
            // stopped thread.
            throw new CertApiException(TCAErrCode.ERR_CRL_THREADRUNNING);
        }
        if (downloader.getDownloaderState() == DownloaderState.DOWNLOADER_STATE_WAITING) {
            throw new CertApiException(TCAErrCode.ERR_CRL_THREADWAITING);
        }
        if (downloader.getDownloaderState() == DownloaderState.DOWNLOADER_STATE_ERROR) {
            throw new CertApiException(TCAErrCode.ERR_CRL_THREADERROR);
        }
        if (downloader.getDownloaderState() == DownloaderState.DOWNLOADER_STATE_STOP) {
            throw new CertApiException(TCAErrCode.ERR_CRL_THREADSTOP);
        }
    }

    /**
     * CRL证书校验器校验方法.
     * 1.调用父类的校验证书
     * 2.检查CRL下载线程状态，如果准备就绪，检查CRL状态
     * 
     * @param cert 被校验的证书
     * @param date 校验时使用的时间
     * @return true,校验成功
     * @throws CertApiException 校验异常
     */
    @Override
    public boolean verify(X509Certificate cert, Date date) throws CertApiException {
        // Throws on an issuer, validity or signature failure; the returned certificate is not
        // needed.
        super.verifyCert(cert, caCert, date); // 被super.verify()先校验了
        if (!this.checkRevoke) { // 如果不检查证书是否被撤销，返回true
            return true;
        }
        boolean certIsValid = false;
        // 检查BaseCRL
        X509CRL crl = baseDownloader.getCRL();
        if (crl == null) {
            // With no base CRL yet, the downloader state decides the exception; if none of the
            // checked states matches, certIsValid stays false.
            checkDownloaderState(baseDownloader);
        } else {
            certIsValid = !crl.isRevoked(cert);
        }
        // 检查DeltaCRL
        if (certIsValid && this.hasDelta) {
            crl = deltaDownloader.getCRL();
            if (crl == null) {
                checkDownloaderState(deltaDownloader);
            } else {
                certIsValid = !crl.isRevoked(cert);
            }
        }
        return certIsValid;
    }

    /**
     * 管验.
     * 
     * @return false
     */
    @Override
    public boolean test() {
        return false;
    }

    /**
     * 获取BaseCrlUrl.
     * 
     * @return BaseCrlUrl
     */
    public String getBaseCrlUrl() {
        return baseCrlUrl;
    }

    /**
     * 获取DeltaCrlUrl.
     * 
     * @return DeltaCrlUrl
     */
    public String getDeltaCrlUrl() {
        return deltaCrlUrl;
    }

    /**
     * 获取BaseFilePath.
     * 
     * @return 获取BaseFilePath
     */
    public String getBaseFilePath() {
        return baseFilePath;
    }

    /**
     * 获取DeltaFilePath.
     * 
     * @return 获取DeltaFilePath
     */
    public String getDeltaFilePath() {
        return deltaFilePath;
    }

    /**
     * 是否CheckRevoke.
     * 
     * @return true,是CheckRevoke
     */
    public boolean isCheckRevoke() {
        return checkRevoke;
    }

    /**
     * 是否存在HasDelta标志.
     * 
     * @return true,存在HasDelta标志
     */
    public boolean isHasDelta() {
        return hasDelta;
    }

}
