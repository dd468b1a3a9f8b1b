/*
 * Stand-in for the maker's cn.seltezo.core.ext.bc.util.KeyStoreUtils.
 */
package cn.seltezo.core.ext.bc.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;

public final class KeyStoreUtils {
    private KeyStoreUtils() {
    }

    /** SHA-1 of the encoded public key. */
    public static byte[] sha1PublicKey(PublicKey publicKey) throws NoSuchAlgorithmException {
        return MessageDigest.getInstance("SHA-1").digest(publicKey.getEncoded());
    }
}
