/*
 * Keeps certificates and private keys in a Java KeyStore that is loaded from the file at the
 * configured path and rewritten in full after each change. New keys are generated and first stored
 * together with a self-signed placeholder ("stub") certificate, so the key can live in a key entry
 * until a real certificate arrives. Those stubs carry a marker extension under stubOID, which
 * hides them from listCerts but not from the lookups used to match public keys. Certificate
 * requests are built from a stored or new key pair with PKCS10OperatorUtils. importCert later
 * swaps the stub chain for the issued certificate under the same alias. Every checked exception is
 * wrapped in a CertApiException with a TCAErrCode value.
 */
package cn.seltezo.api.cert;

import cn.tca.TopBasicCrypto.asn1.ASN1ObjectIdentifier;
import cn.tca.TopBasicCrypto.asn1.DERInteger;
import cn.tca.TopBasicCrypto.asn1.x500.X500Name;
import cn.tca.TopBasicCrypto.asn1.x509.SubjectPublicKeyInfo;
import cn.tca.TopBasicCrypto.cert.X509CertificateHolder;
import cn.tca.TopBasicCrypto.cert.X509v3CertificateBuilder;
import cn.tca.TopBasicCrypto.operator.ContentSigner;
import cn.tca.TopBasicCrypto.operator.OperatorCreationException;
import cn.seltezo.core.ext.bc.pkcs.PKCS10OperatorUtils;
import cn.seltezo.core.ext.bc.util.KeyStoreUtils;
import cn.seltezo.security.bc.operator.JcaContentSignerBuilder;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.DSAKey;
import java.security.interfaces.ECKey;
import java.security.interfaces.RSAKey;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;

import javax.crypto.interfaces.DHKey;

import org.apache.commons.codec.binary.Hex;

import static cn.seltezo.api.cert.TCAErrCode.*;

class KeyStoreProvider implements IKeyStoreProvider {
    /**
     * In-memory copy of the store; every change goes through saveStore so the file on disk matches
     * it.
     */
    private KeyStore keyStore;
    private KeyStoreConfig config;
    // 用于标记stub证书的扩展OID
    private static String stubOID = "1.2.3.4.5.6";

    /**
     * The store is loaded here, so a provider cannot be built for a missing or unreadable store
     * file.
     */
    public KeyStoreProvider(KeyStoreConfig config) throws CertApiException {
        this.config = config;
        config(config);
    }

    @Override
    public String getName() {
        return this.config.getName();
    }

    @Override
    public Certificate[] listCerts() throws CertApiException {
        return doListCerts(false);
    }

    @Override
    public String genCSR(String subject, String alg, int size, String hashAlg) throws CertApiException {
        KeyPair key = genKey(alg, size);
        Certificate stubCert = genStubCert(key);
        importCertAndKey(stubCert, key);
        String ret = genCSR(subject, key, hashAlg);
        // importCertAndKey has already written the file once; this second write stores the same
        // in-memory state.
        saveStore();
        return ret;
    }

    @Override
    public String genCSR(Certificate cbin) throws CertApiException {
        try {
            String alias = keyStore.getCertificateAlias(cbin);
            PrivateKey priKey = (PrivateKey) keyStore.getKey(alias, config.getPwd());
            PublicKey pubKey = cbin.getPublicKey();
            KeyPair keyPair = new KeyPair(pubKey, priKey);
            X509Certificate x509cert = TCAUtil.convBin2Cert(cbin.getEncoded());
            String subject = x509cert.getSubjectDN().toString();
            // Stays 256 for any key type not matched below, such as a non-SM2 EC key.
            int size = 256;
            if (pubKey instanceof RSAKey) {
                size = ((RSAKey) pubKey).getModulus().bitLength();
            } else if (pubKey instanceof DSAKey) {
                size = ((DSAKey) pubKey).getParams().getP().bitLength();
            } else if (pubKey instanceof DHKey) {
                size = ((DHKey) pubKey).getParams().getP().bitLength();
            } else if ("SM2".equals(pubKey.getAlgorithm())) {
                size = 256;
            }
            // Any key whose size works out to 256 bits gets SM3, so an SM2 key gives "SM3" and a
            // 2048-bit RSA key gives "SHA1".
            String hashAlg = (size == 256) ? "SM3" : "SHA1";
            return genCSR(subject, keyPair, hashAlg);
        } catch (KeyStoreException e) {
            throw new CertApiException(ERR_CERT_BYKEYSTORE, e);
        } catch (UnrecoverableKeyException e) {
            throw new CertApiException(ERR_BAD_RECOVERABLEKEY, e);
        } catch (NoSuchAlgorithmException e) {
            throw new CertApiException(ERR_UNKNOWN_ALG, e);
        } catch (CertificateEncodingException e) {
            throw new CertApiException(ERR_ENCODECERT, e);
        }
    }

    @Override
    public boolean importCert(Certificate cbin, boolean alwaysImport) throws CertApiException {
        // Stubs are included because the key waiting for this certificate is normally stored under
        // a stub.
        Certificate[] certs = doListCerts(true);
        for (Certificate cert : certs) {
            if (!cbin.getPublicKey().equals(cert.getPublicKey())) {
                continue;
            }
            try {
                String alias = keyStore.getCertificateAlias(cert);
                PrivateKey priKey = (PrivateKey) keyStore.getKey(alias, config.getPwd());
                // A certificate-only entry holds no key to keep; it is not a stored key.
                if (priKey == null) {
                    continue;
                }
                // The entry is rebuilt under the same alias with the existing private key and a
                // one-element chain holding only the new certificate, which replaces the stub.
                keyStore.deleteEntry(alias);
                Certificate[] chains = new Certificate[1];
                chains[0] = cbin;
                keyStore.setKeyEntry(alias, priKey, config.getPwd(), chains);
                saveStore();
                return true;
            } catch (KeyStoreException e) {
                throw new CertApiException(ERR_CERT_BYKEYSTORE, e);
            } catch (UnrecoverableKeyException e) {
                throw new CertApiException(ERR_BAD_RECOVERABLEKEY, e);
            } catch (NoSuchAlgorithmException e) {
                throw new CertApiException(ERR_UNKNOWN_ALG, e);
            }
        }
        // No stored key matched the certificate's public key.
        if (!alwaysImport) {
            return false;
        }
        try {
            // The alias is derived from the public key, so importing again for the same key
            // overwrites this entry.
            String alias = TCAUtil.genPubKeyHash(cbin.getPublicKey());
            keyStore.setCertificateEntry(alias, cbin);
            saveStore();
            return true;
        } catch (KeyStoreException e) {
            throw new CertApiException(ERR_CERT_BYKEYSTORE, e);
        }
    }

    @Override
    public boolean importCertAndKey(Certificate cbin, KeyPair key) throws CertApiException {
        // The alias depends only on the public key, so a second import for the same key pair
        // replaces the earlier entry and its chain.
        String alias = TCAUtil.genPubKeyHash(key.getPublic());
        Certificate[] chains = {cbin};
        try {
            keyStore.setKeyEntry(alias, key.getPrivate(), config.getPwd(), chains);
        } catch (KeyStoreException e) {
            throw new CertApiException(ERR_CERT_BYKEYSTORE, e);
        }
        saveStore();
        return true;
    }

    @Override
    public PrivateKey getPriKeyByCert(Certificate cbin) throws CertApiException {
        try {
            String alias = keyStore.getCertificateAlias(cbin);
            // A store that does not hold the certificate has no key for it.
            if (alias == null) {
                return null;
            }
            return (PrivateKey) keyStore.getKey(alias, config.getPwd());
        } catch (NoSuchAlgorithmException e) {
            throw new CertApiException(ERR_UNKNOWN_ALG, e);
        } catch (KeyStoreException e) {
            throw new CertApiException(ERR_CERT_BYKEYSTORE, e);
        } catch (UnrecoverableKeyException e) {
            throw new CertApiException(ERR_BAD_RECOVERABLEKEY, e);
        }
    }

    @Override
    public PrivateKey getPriKeyByPubKey(PublicKey pubKey) throws CertApiException {
        Certificate[] certs = doListCerts(true);
        for (Certificate cert : certs) {
            // Returns the key behind the first certificate, in alias order, whose public key is
            // equal; stubs are searched too.
            if (cert.getPublicKey().equals(pubKey)) {
                return getPriKeyByCert(cert);
            }
        }
        return null;
    }

    private void config(KeyStoreConfig config) throws CertApiException {
        try {
            this.keyStore = KeyStore.getInstance(config.getType(), TCAUtil.getSm2Provider());
            File file = new File(config.getUri());
            // A new store file is never created; the file must already exist.
            if (!file.exists()) {
                throw new CertApiException(ERR_NOFOUND_KEYSTORE);
            }
            try (InputStream is = new FileInputStream(file)) {
                this.keyStore.load(is, config.getPwd());
            }
        } catch (KeyStoreException e) {
            throw new CertApiException(ERR_CERT_BYKEYSTORE, e);
        } catch (NoSuchAlgorithmException e) {
            throw new CertApiException(ERR_UNKNOWN_ALG, e);
        } catch (IOException e) {
            throw new CertApiException(ERR_STREAM, e);
        } catch (CertificateException e) {
            throw new CertApiException(ERR_LOAD_KEYSTORE, e);
        }
    }

    private KeyPair genKey(String alg, int size) throws CertApiException {
        try {
            KeyPairGenerator keyPairGen = KeyPairGenerator.getInstance(alg);
            // Only the key size is set; other parameters come from the default provider that
            // supplies this algorithm.
            keyPairGen.initialize(size);
            return keyPairGen.generateKeyPair();
        } catch (NoSuchAlgorithmException e) {
            throw new CertApiException(ERR_UNKNOWN_ALG, e);
        }
    }

    private Certificate genStubCert(KeyPair key) throws CertApiException {
        Date notBefore = new Date();
        // 有效期365天
        Date notAfter = new Date(notBefore.getTime() + 86400000L * 365 + 10);
        byte[] pubKeyHash = null;
        try {
            pubKeyHash = KeyStoreUtils.sha1PublicKey(key.getPublic());
        } catch (NoSuchAlgorithmException e) {
            throw new CertApiException(ERR_UNKNOWN_ALG, e);
        }
        // Subject and issuer are the same name, the 40 hex characters of the 20-byte SHA-1 hash of
        // the public key, which makes the certificate self-signed.
        X500Name dn = new X500Name("CN=" + Hex.encodeHexString(pubKeyHash));
        X509v3CertificateBuilder builder = new X509v3CertificateBuilder(
                dn,
                new BigInteger(1, pubKeyHash),
                notBefore,
                notAfter,
                dn,
                SubjectPublicKeyInfo.getInstance(key.getPublic().getEncoded()));
        // Non-critical marker extension that doListCerts checks; its value holds the public key
        // hash again.
        builder.addExtension(new ASN1ObjectIdentifier(stubOID), false, new DERInteger(pubKeyHash));
        String signAlg;
        if (key.getPrivate().getAlgorithm().equals("SM2")) {
            signAlg = "SM3withSM2";
        } else {
            // The name is built from the key algorithm, for example "SHA1withRSA" for an RSA key and
            // "SHA1withECDSA" for an EC key.
            String keyAlg = key.getPrivate().getAlgorithm();
            signAlg = "SHA1with" + ("EC".equals(keyAlg) ? "ECDSA" : keyAlg);
        }
        JcaContentSignerBuilder signerBuilder = new JcaContentSignerBuilder(signAlg);
        ContentSigner signer;
        try {
            signer = signerBuilder.build(key.getPrivate());
            X509CertificateHolder holder = builder.build(signer);
            // Re-parsing the encoded bytes turns the builder's holder into a standard
            // java.security.cert.Certificate for the KeyStore.
            CertificateFactory factory = CertificateFactory.getInstance("X.509");
            return factory.generateCertificate(new ByteArrayInputStream(holder.getEncoded()));
        } catch (OperatorCreationException e) {
            throw new CertApiException(ERR_OPERATORCREATION, e);
        } catch (CertificateException e) {
            throw new CertApiException(ERR_CONV_CERT, e);
        } catch (IOException e) {
            throw new CertApiException(ERR_STREAM, e);
        }
    }

    private String genCSR(String subject, KeyPair keyPair, String hashAlg) throws CertApiException {
        String providerName;
        try {
            providerName = this.config.getProvider();
            // An empty provider name in the configuration selects a default by key type: "TopSM"
            // for EC keys, "BC" for all others.
            if (providerName.isEmpty()) {
                if (keyPair.getPublic() instanceof ECKey) {
                    providerName = "TopSM";
                } else {
                    providerName = "BC";
                }
            }
            return PKCS10OperatorUtils.genCSR(subject, hashAlg, keyPair, providerName);
        } catch (InvalidKeyException e) {
            throw new CertApiException(ERR_INVALID_KEY, e);
        } catch (NoSuchAlgorithmException e) {
            throw new CertApiException(ERR_UNKNOWN_ALG, e);
        } catch (NoSuchProviderException e) {
            throw new CertApiException(ERR_BAD_PROVIDER, e);
        } catch (SignatureException e) {
            throw new CertApiException(ERR_CERT_SIGNATRUE, e);
        } catch (OperatorCreationException e) {
            throw new CertApiException(ERR_OPERATORCREATION, e);
        } catch (IOException e) {
            throw new CertApiException(ERR_STREAM, e);
        }
    }

    private void saveStore() throws CertApiException {
        // Opening the stream empties the file, and store then writes the whole store back with the
        // configured password.
        try (FileOutputStream fos = new FileOutputStream(config.getUri())) {
            keyStore.store(fos, config.getPwd());
        } catch (KeyStoreException e) {
            throw new CertApiException(ERR_CERT_BYKEYSTORE, e);
        } catch (IOException e) {
            throw new CertApiException(ERR_STREAM, e);
        } catch (NoSuchAlgorithmException e) {
            throw new CertApiException(ERR_UNKNOWN_ALG, e);
        } catch (CertificateException e) {
            throw new CertApiException(ERR_CONV_CERT, e);
        }
    }

    // needStubCert = true，则所有的证书都提取    needStubCert = false，则提取非stub证书
    private Certificate[] doListCerts(boolean needStubCert) throws CertApiException {
        try {
            Enumeration<String> aliases = keyStore.aliases();
            List<Certificate> certs = new ArrayList<>();
            while (aliases.hasMoreElements()) {
                String alias = aliases.nextElement();
                // For a key entry this returns the first certificate of its chain, which is the
                // stub or the imported certificate.
                Certificate cert = keyStore.getCertificate(alias);
                X509Certificate x509cert = TCAUtil.convBin2Cert(cert.getEncoded());
                // A certificate is treated as a stub only by the presence of the marker extension.
                if (x509cert.getExtensionValue(stubOID) != null && !needStubCert) {
                    continue;
                }
                certs.add(cert);
            }
            return certs.toArray(new Certificate[certs.size()]);
        } catch (KeyStoreException e) {
            throw new CertApiException(ERR_CERT_BYKEYSTORE, e);
        } catch (CertificateEncodingException e) {
            throw new CertApiException(ERR_ENCODECERT, e);
        }
    }
}
