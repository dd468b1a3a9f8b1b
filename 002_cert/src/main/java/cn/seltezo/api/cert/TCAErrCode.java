/*
 * Lists the int error codes carried by CertApiException in seven groups, with the group number in
 * the top byte: general, algorithm and key, certificate, PKCS7, key store, verification and
 * license. The low bytes count up within each group, so 0x0600000A is the tenth verification code.
 * Tests compare getErrCode() with these constants by equality, so each value must stay unique.
 * TCAUtil raises ERR_CONV_CERT for a certificate that fails to parse, and ERR_UNKNOWN_ALG for a
 * digest its provider lacks.
 */
package cn.seltezo.api.cert;

/**
 * 错误代码, CertApiException.getErrCode() 的取值; 异常信息以16进制显示错误代码.
 */
public final class TCAErrCode {
    /**
     * No instances; the class only holds constants.
     */
    private TCAErrCode() {
    }

    // 通用错误
    public static final int ERR_UNKNOWN = 0x01000001;
    /**
     * TCAUtil throws this when reading a file or URL, or writing a file, fails with an
     * IOException.
     */
    public static final int ERR_STREAM = 0x01000002;
    public static final int ERR_ENCODE = 0x01000003;
    public static final int ERR_STR_ENCODING = 0x01000004;
    /**
     * TCAUtil.readURL2Byte throws this for a malformed URL.
     */
    public static final int ERR_BAD_URL = 0x01000005;
    public static final int ERR_JSON_PARSING = 0x01000006;
    public static final int ERR_DATE_FORMAT = 0x01000007;

    // 算法与密钥
    public static final int ERR_UNKNOWN_ALG = 0x02000001;
    public static final int ERR_INVALID_ALGPARAMET = 0x02000002;
    public static final int ERR_INVALID_KEY = 0x02000003;
    public static final int ERR_INVALID_KEYSPEC = 0x02000004;
    public static final int ERR_UNKNOWN_PADDING = 0x02000005;
    public static final int ERR_BAD_PADDING = 0x02000006;
    public static final int ERR_ILLEGAL_BLOCK = 0x02000007;
    public static final int ERR_BAD_PROVIDER = 0x02000008;
    public static final int ERR_OPERATORCREATION = 0x02000009;
    public static final int ERR_PLAIN_RUNAWAY = 0x0200000A;

    // 证书
    public static final int ERR_CONV_CERT = 0x03000001;
    public static final int ERR_ENCODECERT = 0x03000002;
    public static final int ERR_CERT_ENCODING = 0x03000003;
    public static final int ERR_CERT_PARSINGERR = 0x03000004;
    public static final int ERR_CERT_SIGNATRUE = 0x03000005;
    public static final int ERR_CERT_UNLIC = 0x03000006;
    public static final int ERR_CERT_CSRTOPEM = 0x03000007;
    /**
     * CertSet.byKeyUsage gives this for a usage name it doesn't know, such as "signing" in
     * CertStoreTest.
     */
    public static final int ERR_NOTFIND_KEYUSAGE = 0x03000008;

    // PKCS7
    public static final int ERR_CONTENTTYPE = 0x04000001;
    public static final int ERR_BAD_PKCS7TYPE = 0x04000002;
    public static final int ERR_CMS_BADSIGN = 0x04000003;
    public static final int ERR_GENERATE_ENVELOPDATA = 0x04000004;
    public static final int ERR_DEC_PKCS7 = 0x04000005;
    public static final int ERR_PKCS7_NORECIPIENT = 0x04000006;
    public static final int ERR_PKCS7_DECRYPT_NOCERT = 0x04000007;
    public static final int ERR_PKCS7_VERIFY_NOPLAIN = 0x04000008;
    public static final int ERR_PKCS7_VERIFY_NOCERT = 0x04000009;
    public static final int ERR_PKCS7_NOSIGNER = 0x0400000A;
    public static final int ERR_PKCS7_ATTR_ERR = 0x0400000B;
    public static final int ERR_PKCS7_NOFOUND_CT = 0x0400000C;
    public static final int ERR_PKCS7_NOFOUND_ST = 0x0400000D;
    public static final int ERR_PKCS7_NOFOUND_MD = 0x0400000E;
    public static final int ERR_PKCS7_MD_VERIFY = 0x0400000F;
    public static final int ERR_PKCS7_VERIFY_FAILD = 0x04000010;

    // 密钥库与证书库
    public static final int ERR_CERT_BYKEYSTORE = 0x05000001;
    public static final int ERR_BAD_RECOVERABLEKEY = 0x05000002;
    public static final int ERR_LOAD_KEYSTORE = 0x05000003;
    /**
     * CertStoreTest expects this from configure when a store's keyStorePath doesn't exist.
     */
    public static final int ERR_NOFOUND_KEYSTORE = 0x05000004;
    public static final int ERR_NOFOUND_PRIKEY = 0x05000005;
    /**
     * CertStoreTest expects this both for a CSR on an unknown store name and for installing a
     * certificate whose key no store holds.
     */
    public static final int ERR_NOTFIND_PROVIDER = 0x05000006;
    /**
     * CertStore.byName gives this for an unknown store name.
     */
    public static final int ERR_NOTFIND_CERTSTORE = 0x05000007;
    public static final int ERR_DUPLICATE_KSNAME = 0x05000008;
    public static final int ERR_UNSUP_KSTYPE = 0x05000009;

    // 证书验证: 有效期、信任CA、CRL、OCSP
    public static final int ERR_CERT_UNKNOWNCA = 0x06000001;
    public static final int ERR_CERT_NOTYETVALID = 0x06000002;
    public static final int ERR_CERT_EXCEPTION = 0x06000003;
    public static final int ERR_CERT_BADSIGN = 0x06000004;
    public static final int ERR_CERT_UNKNOWSTATU = 0x06000005;
    public static final int ERR_NOFOUND_TRUSTCA = 0x06000006;
    public static final int ERR_NOFOUND_CACERT = 0x06000007;
    public static final int ERR_UNKNOWN_VERIFYTYPE = 0x06000008;
    /**
     * TCAUtil.convBin2CRL throws this when CRL bytes don't parse or give null.
     */
    public static final int ERR_CRL = 0x06000009;
    public static final int ERR_CRL_OUTDATE = 0x0600000A;
    public static final int ERR_CRL_THREADRUNNING = 0x0600000B;
    public static final int ERR_CRL_THREADWAITING = 0x0600000C;
    public static final int ERR_CRL_THREADERROR = 0x0600000D;
    public static final int ERR_CRL_THREADSTOP = 0x0600000E;
    public static final int ERR_OCSP_GENREQUEST = 0x0600000F;
    public static final int ERR_OCSP_BAD_GEN = 0x06000010;
    public static final int ERR_OCSP_UNKNOWSTATU = 0x06000011;
    public static final int ERR_NOFOUND_NONCE = 0x06000012;
    public static final int ERR_BAD_NONCE = 0x06000013;

    // 许可证
    public static final int ERR_LICENSE_NOFOUND = 0x07000001;
    public static final int ERR_LICENSE_EXPIRE = 0x07000002;
    public static final int ERR_LICENSE_BADVER = 0x07000003;
}
