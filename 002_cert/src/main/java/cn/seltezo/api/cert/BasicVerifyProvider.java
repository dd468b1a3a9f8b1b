package cn.seltezo.api.cert;

import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Map;

/**
 * 基本证书校验器，在一些特定情况下需要用到.
 * 
 */
class BasicVerifyProvider extends BaseVerifier implements IVerifierProvider {
    /**
     * Stays null until config(VerifierConfig) runs, so that call must come before verify.
     */
    X509Certificate caCert = null;

    /**
     * 将传入的Map按照设定的属性生成VerifierConfig对象.
     * 未实现, return false
     * 
     * @param config
     *            设定信息
     * @return false
     */
    @Override
    public boolean config(Map<String, String> config) {
        return false;
    }

    /**
     * 接受VerifierConfig配置生成校验器.
     * 仅保存CA证书, return false
     * @param config
     *            证书校验器配置类
     * @return false
     */
    @Override
    public boolean config(VerifierConfig config) {
        caCert = config.getCaCert();
        // Returns false even though the CA certificate has been stored.
        return false;
    }

    /**
     * 校验证书.
     * 
     * @param cert
     *            被校验的证书
     * @param date
     *            校验证书有效时使用的时间
     * @return true,校验成功;false,校验失败
     * @throws CertApiException
     *             校验过程中可能会抛异常
     */
    @Override
    public boolean verify(X509Certificate cert, Date date) throws CertApiException {
        // verifyCert either returns its argument or throws, so this yields true or an exception,
        // never false.
        return super.verifyCert(cert, caCert, date) != null;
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

}
