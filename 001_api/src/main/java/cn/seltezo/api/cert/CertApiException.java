package cn.seltezo.api.cert;

/**
 * Cert API异常
 */
public class CertApiException extends Exception {
	
	/**
	 * 构造函数
	 * @param errorMsg
	 * @param cause
	 */
	public CertApiException(String errorMsg, Throwable cause) {
		// Keeps the underlying exception as the cause.
		super(errorMsg, cause);
	}
	
	/**
	 * 构造函数
	 * @param errorMsg
	 */
	public CertApiException(String errorMsg) {
		super(errorMsg);
	}

}
