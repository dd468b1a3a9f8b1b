/*
 * Stand-in for the maker's TopSM security provider (cn.seltezo.security.sm.TopSMProvider), which is
 * installed in the JRE ahead of the other providers. Its algorithms are Bouncy Castle's.
 */
package cn.seltezo.security.sm;

import java.io.InputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.CertificateException;
import java.security.spec.ECGenParameterSpec;
import java.util.ArrayList;
import java.util.Collection;

import org.bouncycastle.jcajce.provider.asymmetric.ec.KeyPairGeneratorSpi;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * Provider "TopSM": X.509 certificates and CRLs (an SM2 key reports "SM2"), SM2 keys, SM3withSM2,
 * the SM2, SM4, AES, DESede and DES ciphers, SM3, and a "JKS" key store that keeps a file in JKS form
 * as it is and any other in PKCS#12 form, which holds RSA and SM2 keys alike. Loading the class
 * installs it as provider 1.
 */
public final class TopSMProvider extends Provider {
    private static final String BC = "org.bouncycastle.jcajce.provider.";

    public static final TopSMProvider INSTANCE = new TopSMProvider();

    static {
        Security.insertProviderAt(INSTANCE, 1);
    }

    private TopSMProvider() {
        super("TopSM", 1.0, "TopSM provider (stand-in over Bouncy Castle)");
        put("CertificateFactory.X.509", X509Factory.class.getName());
        put("KeyPairGenerator.SM2", SM2KeyPairGenerator.class.getName());
        put("KeyFactory.SM2", BC + "asymmetric.ec.KeyFactorySpi$EC");
        put("Signature.SM3withSM2", BC + "asymmetric.ec.GMSignatureSpi$sm3WithSM2");
        put("Alg.Alias.Signature.1.2.156.10197.1.501", "SM3withSM2");
        put("Cipher.SM2", BC + "asymmetric.ec.GMCipherSpi$SM2");
        put("Cipher.SM4", BC + "symmetric.SM4$ECB");
        put("Cipher.AES", BC + "symmetric.AES$ECB");
        put("Cipher.DESede", BC + "symmetric.DESede$ECB");
        put("Cipher.DES", BC + "symmetric.DES$ECB");
        put("MessageDigest.SM3", BC + "digest.SM3$Digest");
        put("KeyStore.JKS", JksKeyStore.class.getName());
    }

    /** Bouncy Castle's X.509 factory, with certificates of SM2 keys seen as SM2Certificate. */
    public static final class X509Factory extends org.bouncycastle.jcajce.provider.asymmetric.x509.CertificateFactory {
        @Override
        public java.security.cert.Certificate engineGenerateCertificate(InputStream in) throws CertificateException {
            java.security.cert.Certificate cert = super.engineGenerateCertificate(in);
            if (cert == null) {
                throw new CertificateException("no certificate in the input");
            }
            return SM2Certificate.wrap(cert);
        }

        @Override
        public Collection engineGenerateCertificates(InputStream in) throws CertificateException {
            Collection<java.security.cert.Certificate> ret = new ArrayList<>();
            for (Object cert : super.engineGenerateCertificates(in)) {
                ret.add(SM2Certificate.wrap((java.security.cert.Certificate) cert));
            }
            return ret;
        }
    }

    /** EC key pairs on sm2p256v1 whose keys are named "SM2"; 256 is the only size. */
    public static final class SM2KeyPairGenerator extends KeyPairGeneratorSpi.EC {
        public SM2KeyPairGenerator() {
            super("SM2", BouncyCastleProvider.CONFIGURATION);
        }

        @Override
        public void initialize(int strength, SecureRandom random) {
            if (strength != 256) {
                throw new InvalidParameterException("SM2 keys are 256 bits");
            }
            try {
                initialize(new ECGenParameterSpec("sm2p256v1"), random);
            } catch (InvalidAlgorithmParameterException e) {
                throw new InvalidParameterException(e.getMessage());
            }
        }
    }
}
