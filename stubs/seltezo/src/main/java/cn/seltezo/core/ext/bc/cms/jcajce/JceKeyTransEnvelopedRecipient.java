/*
 * Stand-in for the maker's cn.seltezo.core.ext.bc.cms.jcajce.JceKeyTransEnvelopedRecipient: the
 * private key that opens an envelope's content key.
 */
package cn.seltezo.core.ext.bc.cms.jcajce;

import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.interfaces.RSAKey;

import javax.crypto.Cipher;

import cn.seltezo.security.sm.TopSMProvider;
import cn.tca.TopBasicCrypto.cms.CMSException;

public class JceKeyTransEnvelopedRecipient {
    private final PrivateKey privateKey;

    public JceKeyTransEnvelopedRecipient(PrivateKey privateKey) {
        this.privateKey = privateKey;
    }

    /** The content key, decrypted with RSA (PKCS#1 v1.5) or SM2, as the private key is. */
    public byte[] decryptKey(byte[] encryptedKey) throws CMSException {
        try {
            Cipher cipher = privateKey instanceof RSAKey ? Cipher.getInstance("RSA/ECB/PKCS1Padding")
                    : Cipher.getInstance("SM2", TopSMProvider.INSTANCE);
            cipher.init(Cipher.DECRYPT_MODE, privateKey);
            return cipher.doFinal(encryptedKey);
        } catch (GeneralSecurityException e) {
            throw new CMSException("cannot decrypt the content key: " + e.getMessage(), e);
        }
    }
}
