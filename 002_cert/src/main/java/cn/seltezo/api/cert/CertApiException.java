package cn.seltezo.api.cert;

import java.math.BigInteger;

/**
 * 证书操作API异常.
 * 
 */
public class CertApiException extends Exception {

    /**
     * 错误代码.
     */
    protected int _errCode = -16777216;

    /**
     * 构造函数.
     * 
     * @param errCode 错误代码
     */
    public CertApiException(int errCode) {
        // The message is the code in upper-case hex with its sign. For example, -16777216 gives
        // "-1000000".
        super(errCode2Str(errCode, 16));
        this._errCode = errCode;
    }

    /**
     * 构造函数.
     * 
     * @param errCode 错误代码
     * @param t 异常基类对象
     */
    public CertApiException(int errCode, Throwable t) {
        super(errCode2Str(errCode, 16), t);
        this._errCode = errCode;
    }

    /**
     * 构造函数, 错误代码取默认值.
     * 
     * @param errorMsg 错误信息
     * @param cause 异常基类对象
     */
    public CertApiException(String errorMsg, Throwable cause) {
        // This constructor keeps the default code -16777216.
        super(errorMsg, cause);
    }

    /**
     * 获取错误代码.
     * 
     * @return 错误代码
     */
    public int getErrCode() {
        return _errCode;
    }

    /**
     * 通过进制转换的异常代码.
     * 
     * @param errCode 错误代码
     * @param radix 基数
     * @return 错误信息
     */
    private static String errCode2Str(int errCode, int radix) {
        // BigInteger keeps the minus sign, whereas Integer.toHexString would print the two's
        // complement form "ff000000" for -16777216.
        return BigInteger.valueOf(errCode).toString(radix).toUpperCase();
    }
}
