package cn.seltezo.api.cert;

import cn.seltezo.crypto.Cipher;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * 基础算法工具,支持对称加解密，生成随机数
 */
public class TCACryptoUtil {
	private TCACryptoUtil() {
	}

	/**
	 * Every public operation calls this first; it throws when LicenseMgr has not been initialised.
	 */
	private static void chkLic() throws CertApiException {
		// 授权检查
		if (!LicenseMgr.getInstance().isInited()) {
			throw new CertApiException(TCAErrCode.ERR_LICENSE_NOFOUND);
		}
	}

	/**
	 * 使用对称密钥加密：对称算法+密钥+IV+内容 <br/>
	 * 1. symmAlg为对称算法 <br/>
	 * 2. symmKey为对称密钥 <br/>
	 * 3. symmIv为IV <br/>
	 * 4. plainData为需加密的原始内容 <br/>
	 * 5. 输出数据编码方式：无 <br/>
	 * 
	 * @param symmAlg
	 *            对称算法
	 * @param symmKey
	 *            密钥
	 * @param symmIv
	 *            向量IV
	 * @param plainData
	 *            明文数据
	 * @return 密文数据
	 * @throws CertApiException
	 *             未授权或加密失败
	 */
	public static byte[] symmEnc(String symmAlg, byte[] symmKey, byte[] symmIv, byte[] plainData)
			throws CertApiException {
		return doSymm(symmAlg, symmKey, symmIv, plainData, true);
	}

	/**
	 * 使用对称密钥解密：对称算法+密钥+IV+内容 <br/>
	 * 1. symmAlg为对称算法 <br/>
	 * 2. symmKey为对称密钥 <br/>
	 * 3. symmIv为IV <br/>
	 * 4. encData为需解密的密文内容 <br/>
	 * 5. 输入数据编码方式：无 <br/>
	 * 
	 * @param symmAlg
	 *            对称算法
	 * @param symmKey
	 *            密钥
	 * @param symmIv
	 *            向量iv
	 * @param encData
	 *            密文数据
	 * @return 明文数据
	 * @throws CertApiException
	 *             未授权或解密失败
	 */
	public static byte[] symmDec(String symmAlg, byte[] symmKey, byte[] symmIv, byte[] encData)
			throws CertApiException {
		return doSymm(symmAlg, symmKey, symmIv, encData, false);
	}

	private static byte[] doSymm(String symmAlg, byte[] symmKey, byte[] symmIv, byte[] inData, boolean isEnc)
			throws CertApiException {
		// The license check runs before any key or IV object is built, so an unlicensed caller
		// gets ERR_LICENSE_NOFOUND even when its arguments are invalid.
		chkLic();
		SecretKeySpec k = new SecretKeySpec(symmKey, symmAlg);
		// The IV is always required, so symmAlg must name a mode that accepts an IvParameterSpec,
		// or init fails with ERR_INVALID_ALGPARAMET.
		IvParameterSpec iv = new IvParameterSpec(symmIv);

		try {
			// convAlg maps the name to its CBC transformation (other names: ERR_INVALID_ALGPARAMET),
			// resolved through the provider returned by TCAUtil.getSm2Provider().
			Cipher c = Cipher.getInstance(convAlg(symmAlg), TCAUtil.getSm2Provider());

			// 1: 加密模式, 2: 解密模式
			if (isEnc) {
				c.init(javax.crypto.Cipher.ENCRYPT_MODE, k, iv);
			} else {
				c.init(javax.crypto.Cipher.DECRYPT_MODE, k, iv);
			}
			// Each checked cipher exception is mapped to its own error code, with the cause kept.
			return c.doFinal(inData);
		} catch (NoSuchAlgorithmException e) {
			throw new CertApiException(TCAErrCode.ERR_UNKNOWN_ALG, e);
		} catch (InvalidKeyException e) {
			throw new CertApiException(TCAErrCode.ERR_INVALID_KEY, e);
		} catch (InvalidAlgorithmParameterException e) {
			throw new CertApiException(TCAErrCode.ERR_INVALID_ALGPARAMET, e);
		} catch (NoSuchPaddingException e) {
			throw new CertApiException(TCAErrCode.ERR_UNKNOWN_PADDING, e);
		} catch (BadPaddingException e) {
			throw new CertApiException(TCAErrCode.ERR_BAD_PADDING, e);
		} catch (IllegalBlockSizeException e) {
			throw new CertApiException(TCAErrCode.ERR_ILLEGAL_BLOCK, e);
		}
	}

	private static String convAlg(String symmAlg) throws CertApiException {
		if ("DES".equalsIgnoreCase(symmAlg)) {
			symmAlg = "DES/CBC/PKCS5Padding";
		} else if ("3DES".equalsIgnoreCase(symmAlg)) {
			symmAlg = "DESede/CBC/PKCS5Padding";
		} else if ("AES".equalsIgnoreCase(symmAlg)) {
			symmAlg = "AES/CBC/PKCS5Padding";
		} else {
			throw new CertApiException(TCAErrCode.ERR_INVALID_ALGPARAMET);
		}
		return symmAlg;
	}

	/**
	 * 产生指定字节数量的随机数
	 * 
	 * @param blen
	 *            字节个数
	 * @return 随机数
	 * @throws CertApiException
	 *             未授权
	 */
	public static byte[] GenrandomBytes(int blen) throws CertApiException {
		chkLic();
		SecureRandom random = new SecureRandom();
		// generateSeed draws blen bytes from the seed source, which can block; a zero length
		// yields an empty seed and an empty result, and a negative length throws.
		byte[] seed = random.generateSeed(blen);
		// On SecureRandom, setSeed adds to the existing seed rather than replacing it, so the
		// output does not become predictable from this seed alone.
		random.setSeed(seed);
		byte[] bytes = new byte[blen];
		random.nextBytes(bytes);
		return bytes;
	}
}
