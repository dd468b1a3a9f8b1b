/*
 * Stand-in for the maker's cn.seltezo.core.ext.bc.pkcs.PKCS10OperatorUtils: PKCS#10 requests made by
 * Bouncy Castle.
 */
package cn.seltezo.core.ext.bc.pkcs;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SignatureException;
import java.security.interfaces.RSAKey;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;
import org.bouncycastle.util.encoders.Base64;

import cn.tca.TopBasicCrypto.operator.OperatorCreationException;

public final class PKCS10OperatorUtils {
    private PKCS10OperatorUtils() {
    }

    /**
     * A request for subject and keyPair's public key, signed with hashAlg + "with" + "RSA" or "SM2" by
     * the named provider; Base64 DER.
     */
    public static String genCSR(String subject, String hashAlg, KeyPair keyPair, String providerName)
            throws InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException, SignatureException,
            OperatorCreationException, IOException {
        String keyAlg = keyPair.getPublic() instanceof RSAKey ? "RSA" : "SM2";
        try {
            org.bouncycastle.operator.ContentSigner signer =
                    new org.bouncycastle.operator.jcajce.JcaContentSignerBuilder(hashAlg + "with" + keyAlg)
                            .setProvider(providerName).build(keyPair.getPrivate());
            return Base64.toBase64String(new JcaPKCS10CertificationRequestBuilder(new X500Name(subject),
                    keyPair.getPublic()).build(signer).getEncoded());
        } catch (org.bouncycastle.operator.OperatorCreationException e) {
            throw new OperatorCreationException(e.getMessage(), e);
        }
    }
}
