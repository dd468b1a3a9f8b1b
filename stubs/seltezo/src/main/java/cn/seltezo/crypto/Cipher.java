/*
 * Stand-in for the maker's cn.seltezo.crypto.Cipher: a cipher of the given provider, over
 * javax.crypto.Cipher.
 */
package cn.seltezo.crypto;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class Cipher {
    private final javax.crypto.Cipher cipher;

    private Cipher(javax.crypto.Cipher cipher) {
        this.cipher = cipher;
    }

    public static Cipher getInstance(String transformation, Provider provider)
            throws NoSuchAlgorithmException, NoSuchPaddingException {
        return new Cipher(javax.crypto.Cipher.getInstance(transformation, provider));
    }

    /** mode: 1 encrypt, 2 decrypt, as javax.crypto.Cipher. */
    public void init(int mode, Key key) throws InvalidKeyException {
        cipher.init(mode, key);
    }

    public void init(int mode, Key key, AlgorithmParameterSpec params)
            throws InvalidKeyException, InvalidAlgorithmParameterException {
        cipher.init(mode, key, params);
    }

    public byte[] doFinal(byte[] data) throws IllegalBlockSizeException, BadPaddingException {
        return cipher.doFinal(data);
    }
}
