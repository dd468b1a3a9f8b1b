/*
 * Exposes named certificate stores held by a keystore manager: it lists certificates that pass a
 * license check, installs certificates and builds certificate requests. Static lookups resolve a
 * store name, either by a case-insensitive name match or by finding a certificate's serial number,
 * and return an instance bound to that name, which the instance methods pass to keyMgr. Installing
 * a signing and encryption pair first finds the store holding the signing certificate. Its signing
 * private key unwraps a symmetric key, that key decrypts the encryption private key, and the
 * encryption certificate and key are imported into the same store.
 */
package cn.seltezo.api.cert;

import java.io.ByteArrayInputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * 证书管理类，负责证书的本地存储、证书集的获取、证书请求构造等
 *
 */
public class CertStore {
    /**
     * Shared singletons used by every static and instance method, so all CertStore instances read
     * and write the same underlying stores.
     */
    private static LicenseMgr licMgr = LicenseMgr.getInstance();
    private static KeyStoreMgr keyMgr = KeyStoreMgr.getInstance();

    /**
     * Holds the name as returned by listStore, in its stored casing, and it is handed to keyMgr
     * unchanged.
     */
    private String certStoreName = null;

    /**
     * Private, so instances come only from byName or byCert, whose names each matched an existing
     * store when the lookup ran.
     */
    private CertStore(String certStoreName) {
        this.certStoreName = certStoreName;
    }

    /**
     * 获取所有存储中的证书
     */
    public static CertSet listAllCerts() throws CertApiException {
        // Results are concatenated in the order listStore returns store names, and an encoding
        // failure in any one store aborts the whole listing.
        List<Certificate> retList = new ArrayList<Certificate>();
        String[] names = listStore();
        for (String name : names) {
            List<Certificate> tmpList = doListCerts(name);
            retList.addAll(tmpList);
        }
        return new CertSet(retList.toArray(new Certificate[retList.size()]));
    }

    /**
     * 获取所有有证书的名字
     */
    public static String[] listStore() {
        return keyMgr.listStoreNames();
    }

    /**
     * 通过名字获取存储对象
     */
    public static CertStore byName(String certStoreName) throws CertApiException {
        String[] names = listStore();
        for (String name : names) {
            // The match ignores case, so "mystore" resolves to a stored "MyStore"; if two names
            // differ only in case, the first in listing order wins.
            if (name.equalsIgnoreCase(certStoreName)) {
                return new CertStore(name);
            }
        }
        throw new CertApiException(TCAErrCode.ERR_NOTFIND_CERTSTORE);
    }

    /**
     * 通过证书获取存储对象
     */
    public static CertStore byCert(Certificate cert) throws CertApiException {
        String certSN = cert.serialNumber();
        String[] names = listStore();
        for (String name : names) {
            // This scan skips the license filter used by doListCerts, so a store can be found
            // through a certificate that listCerts would not return.
            java.security.cert.Certificate[] certs = keyMgr.listCert(name);
            for (java.security.cert.Certificate c : certs) {
                Certificate tmp;
                try {
                    tmp = new Certificate(c.getEncoded());
                } catch (CertificateEncodingException e) {
                    throw new CertApiException(TCAErrCode.ERR_ENCODECERT, e);
                }
                // Serial numbers are compared ignoring case, and the first store holding a match
                // is returned.
                if (tmp.serialNumber().equalsIgnoreCase(certSN)) {
                    return new CertStore(name);
                }
            }
        }
        throw new CertApiException(TCAErrCode.ERR_NOTFIND_CERTSTORE);
    }

    /**
     * 安装证书
     */
    public static Certificate installCert(String b64Cert) throws CertApiException {
        // The input is parsed as X.509 before import, so malformed data raises ERR_CONV_CERT
        // before keyMgr sees it.
        byte[] certData = TCAUtil.decode(b64Cert);
        try {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            ByteArrayInputStream bis = new ByteArrayInputStream(certData);
            java.security.cert.Certificate c = cf.generateCertificate(bis);
            // On success the result is built from the caller's Base64 string rather than
            // re-encoded; a false import returns null instead of throwing.
            if (keyMgr.importCert(c, true)) {
                return new Certificate(b64Cert);
            } else {
                return null;
            }
        } catch (CertificateException e) {
            throw new CertApiException(TCAErrCode.ERR_CONV_CERT, e);
        }
    }

    /**
     * 安装证书
     */
    public static Certificate installCert(String b64SignCert, String b64EncCert,
            String encPrivateKey) throws CertApiException {
        try {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            ByteArrayInputStream bis = new ByteArrayInputStream(
                    TCAUtil.decode(b64SignCert));
            java.security.cert.Certificate signCert = cf.generateCertificate(bis);
            // The signing certificate must already be installed: its store name decides where the
            // encryption pair goes, and that store's signing private key is needed to unwrap the
            // encryption key.
            String name = keyMgr.findNameByCert(signCert);
            PrivateKey signPriKey = keyMgr.getPriKeyByCert(name, signCert);
            PrivateKey encPriKey = decryptEncKey(encPrivateKey, signPriKey);

            bis = new ByteArrayInputStream(TCAUtil.decode(b64EncCert));
            java.security.cert.Certificate encCert = cf.generateCertificate(bis);
            PublicKey encPubKey = encCert.getPublicKey();
            // Pairs the encryption certificate's public key with the decrypted private key; the
            // pair is imported as given.
            KeyPair keyPair = new KeyPair(encPubKey, encPriKey);

            if (keyMgr.importCertAndKey(name, encCert, keyPair)) {
                return new Certificate(encCert.getEncoded());
            } else {
                return null;
            }
        } catch (CertificateException e) {
            throw new CertApiException(TCAErrCode.ERR_CONV_CERT, e);
        }
    }

    /**
     * 获取此存储中的证书集合
     */
    public CertSet listCerts() throws CertApiException {
        // Applies the same license filter as listAllCerts, limited to this one store.
        List<Certificate> retList = doListCerts(certStoreName);
        return new CertSet(retList.toArray(new Certificate[retList.size()]));
    }

    /**
     * 生成默认CSR
     */
    public Csr genCsr() throws CertApiException {
        return genCsr("SM2", "CN=seltezo");
    }

    /**
     * 根据密钥算法生成CSR
     */
    public Csr genCsr(String keyAlg) throws CertApiException {
        return genCsr(keyAlg, "CN=seltezo");
    }

    /**
     * 根据密钥算法、DN生成CSR
     */
    public Csr genCsr(String keyAlg, String subject) throws CertApiException {
        // These defaults mean any keyAlg other than the three recognised values produces an SM2
        // request with SM3 and 256 bits; "RSA4096", for example, yields SM2 rather than an error.
        String Alg = "SM2";
        String hashAlg = "SM3";
        int size = 256;
        if (keyAlg.equalsIgnoreCase("SM2")) {
            Alg = "SM2";
            hashAlg = "SM3";
            size = 256;
        } else if (keyAlg.equalsIgnoreCase("RSA1024")) {
            // Both RSA sizes are paired with SHA1 as the hash algorithm.
            Alg = "RSA";
            hashAlg = "SHA1";
            size = 1024;
        } else if (keyAlg.equalsIgnoreCase("RSA2048")) {
            Alg = "RSA";
            hashAlg = "SHA1";
            size = 2048;
        }
        return new Csr(keyMgr.genCSR(certStoreName, subject, Alg, size, hashAlg));
    }

    /**
     * 根据证书生成CSR
     */
    public Csr genCsr(Certificate cert) throws CertApiException {
        try {
            // The wrapper is round-tripped through Base64 to obtain a JCA certificate, which
            // keyMgr uses to build the request for this store.
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            ByteArrayInputStream bis = new ByteArrayInputStream(
                    TCAUtil.decode(cert.toBase64()));
            java.security.cert.Certificate c = cf.generateCertificate(bis);
            return new Csr(keyMgr.genCSR(certStoreName, c));
        } catch (CertificateException e) {
            throw new CertApiException(TCAErrCode.ERR_CONV_CERT, e);
        }
    }

    /**
     * 用签名私钥解密加密私钥
     */
    private static PrivateKey decryptEncKey(String EncPriKeyParams,
            PrivateKey signCertKey) throws CertApiException {
        // The parameter is an ampersand-separated key=value list, for example
        // "encPrivateKeyUser=AAA&userSeal=BBB&userCipher=AES&userIV=CCC"; any field not present
        // stays an empty string.
        String[] EncPriKeyArr = EncPriKeyParams.split("&");
        String encPriKey = "", userSeal = "", userCipher = "", userIV = "";
        for (String it : EncPriKeyArr) {
            // The value is everything after the first "=", so Base64 padding inside the value
            // survives. A piece with no "=" yields the whole piece, because indexOf returns -1 and
            // adding 1 gives 0.
            String tmp = it.substring(it.indexOf("=") + 1, it.length());
            if (it.indexOf("encPrivateKeyUser=") == 0) {
                encPriKey = tmp;
            } else if (it.indexOf("userSeal=") == 0) {
                userSeal = tmp;
            } else if (it.indexOf("userCipher") == 0) {
                userCipher = tmp;
            } else if (it.indexOf("userIV") == 0) {
                userIV = tmp;
            }
        }

        String signCertAlg;
        Cipher cipher;
        SecretKey symmKey;
        try {
            // Step one decrypts the seal with the signing private key, using RSA PKCS#1 padding
            // for RSA keys and otherwise an "SM2" cipher from the installed providers. This yields
            // raw symmetric key bytes, labelled with userCipher as their algorithm.
            if (signCertKey.getAlgorithm().equalsIgnoreCase("RSA")) {
                signCertAlg = "RSA/ECB/PKCS1Padding";
            } else {
                signCertAlg = "SM2";
            }

            cipher = Cipher.getInstance(signCertAlg);
            cipher.init(Cipher.DECRYPT_MODE, signCertKey);

            byte[] symmetricKeyBuffer = cipher.doFinal(TCAUtil.decode(userSeal));
            symmKey = new SecretKeySpec(symmetricKeyBuffer, userCipher);

        } catch (NoSuchAlgorithmException e) {
            throw new CertApiException(TCAErrCode.ERR_UNKNOWN_ALG, e);
        } catch (NoSuchPaddingException e) {
            throw new CertApiException(TCAErrCode.ERR_UNKNOWN_PADDING, e);
        } catch (InvalidKeyException e) {
            throw new CertApiException(TCAErrCode.ERR_INVALID_KEY, e);
        } catch (BadPaddingException e) {
            throw new CertApiException(TCAErrCode.ERR_BAD_PADDING, e);
        } catch (IllegalBlockSizeException e) {
            throw new CertApiException(TCAErrCode.ERR_ILLEGAL_BLOCK, e);
        }

        try {
            String alg;
            // Step two chooses a transformation: AES and DES use CBC, DESede uses ECB, and any
            // other value is used verbatim as a full transformation string. The caller's casing of
            // userCipher is kept.
            if (userCipher.toUpperCase().equals("AES")) {
                alg = userCipher + "/CBC/PKCS5Padding";
            } else if (userCipher.toUpperCase().equals("DES")) {
                alg = userCipher + "/CBC/PKCS5Padding";
            } else if (userCipher.toUpperCase().equals("DESEDE")) {
                alg = userCipher + "/ECB/PKCS5Padding";
            } else {
                alg = userCipher;
            }

            cipher = Cipher.getInstance(alg);
            // ECB takes no IV, so userIV is decoded only for other modes. For example, "AES"
            // becomes "AES/CBC/PKCS5Padding" and requires userIV.
            if (alg.toUpperCase().contains("ECB")) {
                cipher.init(Cipher.DECRYPT_MODE, symmKey);
            } else {
                cipher.init(Cipher.DECRYPT_MODE, symmKey, new IvParameterSpec(
                        TCAUtil.decode(userIV)));
            }
            // The decrypted bytes are parsed as a PKCS#8 private key of the signing key's
            // algorithm family, so an RSA signing key means the encryption key is read as RSA.
            byte[] enckeyData = cipher.doFinal(TCAUtil.decode(encPriKey));
            // KeyFactory takes the bare key algorithm, not a cipher transformation
            KeyFactory keyFactory = KeyFactory.getInstance(
                    signCertAlg.startsWith("RSA") ? "RSA" : signCertAlg);
            return keyFactory.generatePrivate(new PKCS8EncodedKeySpec(enckeyData));

        } catch (NoSuchAlgorithmException e) {
            throw new CertApiException(TCAErrCode.ERR_UNKNOWN_ALG, e);
        } catch (NoSuchPaddingException e) {
            throw new CertApiException(TCAErrCode.ERR_UNKNOWN_PADDING, e);
        } catch (InvalidKeyException e) {
            throw new CertApiException(TCAErrCode.ERR_INVALID_KEY, e);
        } catch (BadPaddingException e) {
            throw new CertApiException(TCAErrCode.ERR_BAD_PADDING, e);
        } catch (IllegalBlockSizeException e) {
            throw new CertApiException(TCAErrCode.ERR_ILLEGAL_BLOCK, e);
        } catch (InvalidAlgorithmParameterException e) {
            throw new CertApiException(TCAErrCode.ERR_INVALID_ALGPARAMET, e);
        } catch (InvalidKeySpecException e) {
            throw new CertApiException(TCAErrCode.ERR_INVALID_KEYSPEC, e);
        }
    }

    /**
     * 证书集合列举
     */
    private static List<Certificate> doListCerts(String certStoreName)
            throws CertApiException {
        // Shared by listAllCerts and listCerts, so both apply the same license filtering.
        List<Certificate> retList = new LinkedList<Certificate>();
        java.security.cert.Certificate[] certs = keyMgr.listCert(certStoreName);
        for (java.security.cert.Certificate cert : certs) {
            try {
                // Only certificates that licMgr accepts are converted and returned; the rest are
                // skipped without error.
                if (licMgr.certWithLicense(cert)) {
                    Certificate tmp = new Certificate(cert.getEncoded());
                    retList.add(tmp);
                }
            } catch (CertificateEncodingException e) {
                throw new CertApiException(TCAErrCode.ERR_ENCODECERT, e);
            }
        }
        return retList;
    }
}
