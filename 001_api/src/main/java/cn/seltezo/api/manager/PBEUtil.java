/*
 * Encrypts and decrypts data under a password with PBEWithMD5AndDES. password2Key turns the
 * password into a secret key through SecretKeyFactory, and the Cipher then runs with a salt held
 * in a static field. Both directions build the key and parameters the same way, so PBEEncrypt
 * output comes back only with the same password and the same salt bytes. The class has only static
 * methods and cannot be instantiated.
 */
package cn.seltezo.api.manager;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

/**
 * 本类为PBE加解密的实现
 */

public class PBEUtil {
    /**
     * Throwing here means even a reflective call gets an exception instead of an instance.
     */
    private PBEUtil() throws Exception {
        throw new Exception("You shall not pass !!!");
    }

    /**
     * 盐
     */
    private static byte[] slat = "changeme".getBytes();

    /**
     * 加密函数
     *
     * @param password 用户定义的密码
     * @param plain 待加密的数据
     * @return 加密的密文
     */
    public static byte[] PBEEncrypt(char[] password, byte[] plain) throws InvalidKeySpecException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidAlgorithmParameterException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException {
        Key key = password2Key(password);
        // The iteration count is set to the salt length, so the 8-byte salt this cipher needs also
        // gives 8 iterations.
        PBEParameterSpec paramSpec = new PBEParameterSpec(slat, slat.length);
        Cipher cipher = Cipher.getInstance("PBEWITHMD5andDES");
        cipher.init(Cipher.ENCRYPT_MODE, key, paramSpec);
        return cipher.doFinal(plain);
    }


    /**
     * 解密函数
     *
     * @param password 产生密文时的密码
     * @param encdata 待解码的密文
     * @return 明文
     */
    public static byte[] PBEDecrypt(char[] password, byte[] encdata) throws InvalidKeySpecException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidAlgorithmParameterException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException {
        Key key = password2Key(password);
        PBEParameterSpec paramSpec = new PBEParameterSpec(slat, slat.length);

        // A wrong password usually shows up as a BadPaddingException from doFinal rather than as
        // wrong plaintext.
        Cipher cipher = Cipher.getInstance("PBEWITHMD5andDES");
        cipher.init(Cipher.DECRYPT_MODE, key, paramSpec);
        return cipher.doFinal(encdata);
    }

    /**
     * 此函数对password进行转化,产生密钥
     */
    private static Key password2Key(char[] password) throws NoSuchAlgorithmException, InvalidKeySpecException {
        // The key spec carries only the password; the salt and iteration count are supplied at
        // cipher init through the parameter spec.
        PBEKeySpec keySpec = new PBEKeySpec(password);
        SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("PBEWITHMD5andDES");
        return keyFactory.generateSecret(keySpec);
    }
}
