/*
 * Wraps the DER bytes of a CMS (PKCS#7) structure and offers three operations on it: extracting
 * signed content, verifying signed data and decrypting enveloped data. Construction decodes Base64
 * text or takes raw bytes. It reads the outer content-type OID and keeps the bytes only for
 * signed-data or enveloped-data, in either the standard or gm_ form. Verification and decryption
 * are both gated by a licence issuer pattern, which is read once from TCA when this class loads,
 * so TCA must be configured before Pkcs7 is first touched. Decryption finds the recipient's
 * certificate through CertStore and unwraps the content with the private key from that
 * certificate's KeyStore.
 */
package cn.seltezo.api.cert;

import cn.seltezo.security.KeyStoreUtils;
import cn.seltezo.security.bc.asn1.cms.CMSObjectIdentifiers;
import cn.seltezo.security.bc.cms.CMSEnvelopedData;
import cn.seltezo.security.bc.cms.CMSOperatorUtils;
import cn.seltezo.security.bc.cms.CMSSignedData;
import cn.seltezo.security.bc.cms.RecipientInformation;
import cn.seltezo.security.bc.cms.RecipientInformationStore;
import cn.seltezo.security.bc.cms.SignerInformation;
import cn.seltezo.security.bc.cms.SignerInformationStore;
import cn.seltezo.security.bc.cms.jcajce.JceKeyTransEnvelopedRecipient;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.Key;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.cert.CertException;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.SignerId;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.util.Store;
import org.bouncycastle.util.encoders.Base64;
import org.bouncycastle.util.io.Streams;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Pkcs7 {

    private static final Logger log = LoggerFactory.getLogger(Pkcs7.class);

    /**
     * Set only for signed-data or enveloped-data types. A content-type OID matching none of the
     * branches in init falls through without an exception and leaves this null.
     */
    private byte[] cms;

    /**
     * Evaluated once during class initialisation. TCA.getLicenseConfig throws RuntimeException
     * when TCA is not yet initialised, which makes loading Pkcs7 itself fail. A later
     * TCA.setLicense call is not reflected in this field.
     */
    private static LicenseConfig licenseConfig = TCA.getLicenseConfig();

    public Pkcs7(String cms) throws CertApiException {
        // Only the PEM certificate markers are stripped before Base64 decoding; any other
        // surrounding text goes to the decoder as it is.
        if (cms.contains("-----BEGIN CERTIFICATE-----")) {
            cms = cms.replaceAll("-----BEGIN CERTIFICATE-----", "");
            cms = cms.replaceAll("-----END CERTIFICATE-----", "");
        }
        init(Base64.decode(cms));
    }

    public Pkcs7(byte[] cms) throws CertApiException {
        init(cms);
    }

    /**
     * Parses just the outer SEQUENCE and its first element as the content type; the full structure
     * is parsed later by CMSSignedData or CMSEnvelopedData. Only IOException is wrapped in
     * CertApiException. A ClassCastException on malformed input, and the
     * UnsupportedOperationException thrown below, propagate unwrapped.
     */
    private void init(byte[] cms) throws CertApiException {
        String errorMsg = "";
        Throwable failure = null;

        try {
            ASN1InputStream asn1InputStream = new ASN1InputStream(cms);
            ASN1Sequence sequence = (ASN1Sequence) asn1InputStream.readObject();
            ASN1ObjectIdentifier contentType = (ASN1ObjectIdentifier) sequence.getObjectAt(0);

            if (CMSObjectIdentifiers.signedData.equals(contentType)
                || CMSObjectIdentifiers.gm_signedData.equals(contentType)) {
                this.cms = cms;
            } else if (CMSObjectIdentifiers.envelopedData.equals(contentType)
                       || CMSObjectIdentifiers.gm_envelopedData.equals(contentType)) {
                this.cms = cms;
            } else if (CMSObjectIdentifiers.signedAndEnvelopedData.equals(contentType)
                       || CMSObjectIdentifiers.gm_signedAndEnvelopedData.equals(contentType)) {
                // Recognised but unsupported content types throw here, before cms is assigned.
                throw new UnsupportedOperationException();
            } else if (CMSObjectIdentifiers.digestedData.equals(contentType)
                       || CMSObjectIdentifiers.gm_digestedData.equals(contentType)) {
                throw new UnsupportedOperationException();
            } else if (CMSObjectIdentifiers.encryptedData.equals(contentType)
                       || CMSObjectIdentifiers.gm_encryptedData.equals(contentType)) {
                throw new UnsupportedOperationException();
            } else if (CMSObjectIdentifiers.authenticatedData.equals(contentType)) {
                throw new UnsupportedOperationException();
            } else if (CMSObjectIdentifiers.compressedData.equals(contentType)) {
                throw new UnsupportedOperationException();
            } else if (CMSObjectIdentifiers.authEnvelopedData.equals(contentType)) {
                throw new UnsupportedOperationException();
            } else if (CMSObjectIdentifiers.timestampedData.equals(contentType)) {
                throw new UnsupportedOperationException();
            }

        } catch (IOException e) {
            errorMsg = "pkcs7 构造方法失败";
            failure = e;
            log.error(errorMsg, failure);
        }

        if (failure != null) {
            throw new CertApiException(errorMsg, failure);
        }
    }

    /**
     * Reparses the stored bytes on each call. A CMSException becomes CertApiException, so the
     * method returns null only if no exception path is taken and the constructor returns null.
     */
    public CMSSignedData getSignedData() throws CertApiException {
        String errorMsg = "";
        Throwable failure = null;
        CMSSignedData cmsSignedData = null;
        try {
            cmsSignedData = new CMSSignedData(cms);
        } catch (CMSException e) {
            errorMsg = "pkcs7 获取签名信息失败";
            failure = e;
            log.error(errorMsg, failure);
        }
        if (failure != null) {
            throw new CertApiException(errorMsg, failure);
        }
        return cmsSignedData;
    }

    /**
     * Returns the encapsulated content, or null for a detached signature where getSignedContent is
     * null.
     */
    public byte[] contentMessage() throws CertApiException {
        String errorMsg = "";
        Throwable failure = null;
        byte[] plaintext = null;

        try {
            CMSSignedData cmsSignedData = new CMSSignedData(cms);
            if (cmsSignedData.getSignedContent() != null) {
                plaintext = (byte[]) cmsSignedData.getSignedContent().getContent();
            }
        } catch (CMSException e) {
            errorMsg = "pkcs7 获取签名原文失败";
            failure = e;
            log.error(errorMsg, failure);
        }

        if (failure != null) {
            throw new CertApiException(errorMsg, failure);
        }
        return plaintext;
    }

    public Certificate verify() throws CertApiException {
        return verify((byte[]) null);
    }

    /**
     * Uses the platform default charset to turn the text into bytes, so the signing side must have
     * used the same encoding. A null argument is passed on and means the encapsulated content is
     * used.
     */
    public Certificate verify(String plaintext) throws CertApiException {
        byte[] _plaintext = null;
        if (plaintext != null) {
            _plaintext = plaintext.getBytes();
        }
        return verify(_plaintext);
    }

    /**
     * Reads the whole stream into memory before verifying. The finally block closes the stream
     * whether or not the read failed, and ignores any error from close.
     */
    public Certificate verifyFile(InputStream is) throws CertApiException {

        byte[] plaintext = new byte[0];

        try {
            plaintext = Streams.readAll(is);
        } catch (IOException e) {
            throw new CertApiException("pkcs7验证异常", e);
        } finally {
            try {
                is.close();
            } catch (IOException ignore) {
            }
        }
        return verify(plaintext);
    }

    /**
     * First builds digests of the supplied plaintext so that CMSSignedData can check a detached
     * signature. It then takes the first signer whose certificate issuer matches the licence
     * pattern and verifies the signed data against that certificate. It returns the certificate of
     * the first successful signer, or null when none verified. A licence mismatch throws
     * CertApiException directly; the listed checked exceptions are logged and wrapped in
     * CertApiException.
     */
    public Certificate verify(byte[] plaintext) throws CertApiException {
        String errorMsg = "";
        Throwable failure = null;
        CMSSignedData cmsSignedData;
        boolean licenseEnabled = false;
        try {
            Map<String, Object> hashes = null;

            // A digest algorithm that no installed provider offers is skipped, so the map holds
            // only the digests that could be computed.
            if (plaintext != null) {
                hashes = new HashMap<String, Object>();
                byte[] sm3Hash;
                try {
                    sm3Hash = MessageDigest.getInstance("SM3").digest(plaintext);
                } catch (NoSuchAlgorithmException e) {
                    sm3Hash = null;
                }
                byte[] sha1Hash;
                try {
                    sha1Hash = MessageDigest.getInstance("SHA1").digest(plaintext);
                } catch (NoSuchAlgorithmException e) {
                    sha1Hash = null;
                }
                byte[] sha256Hash;
                try {
                    sha256Hash = MessageDigest.getInstance("SHA-256").digest(plaintext);
                } catch (NoSuchAlgorithmException e) {
                    sha256Hash = null;
                }
                byte[] md5Hash;
                try {
                    md5Hash = MessageDigest.getInstance("MD5").digest(plaintext);
                } catch (NoSuchAlgorithmException e) {
                    md5Hash = null;
                }
                // Each digest is stored under the OID strings the code pairs it with. SHA-1 and
                // SHA-256 are each stored under two keys, so either identifier in a SignerInfo
                // finds the same digest bytes.
                if (sm3Hash != null) {
                    hashes.put("1.2.156.10197.1.401", sm3Hash);
                }
                if (sha1Hash != null) {
                    hashes.put("1.2.156.10197.1.410", sha1Hash);
                    hashes.put("1.3.14.3.2.26", sha1Hash);
                }
                if (sha256Hash != null) {
                    hashes.put("1.2.156.10197.1.411", sha256Hash);
                    hashes.put("2.16.840.1.101.3.4.2.1", sha256Hash);
                }
                if (md5Hash != null) {
                    hashes.put("1.2.840.113549.2.5", md5Hash);
                }
            }
            // With no plaintext, the signature is parsed on its own and relies on encapsulated
            // content.
            if (hashes != null) {
                cmsSignedData = new CMSSignedData(hashes, cms);
            } else {
                cmsSignedData = new CMSSignedData(cms);
            }
            SignerInformationStore signerInfos = cmsSignedData.getSignerInfos();
            Store certs = cmsSignedData.getCertificates();

            Collection signers = signerInfos.getSigners();
            Iterator it = signers.iterator();
            X509Certificate x509Certificate = null;
            while (it.hasNext()) {
                SignerInformation signer = (SignerInformation) it.next();
                // Takes the first certificate matching the signer identifier. After the loop
                // breaks, x509Certificate holds the matching certificate; if the loop ends without
                // a match, the licence check below throws.
                Collection certCollection = certs.getMatches(signer.getSID());
                Iterator certIt = certCollection.iterator();
                X509CertificateHolder cert = (X509CertificateHolder) certIt.next();
                x509Certificate = CMSOperatorUtils.getX509Cert(cert);
                // String.matches requires the whole issuer DN string to match the pattern. For
                // example, a pattern ending in .* accepts any trailing RDNs.
                if (x509Certificate.getIssuerX500Principal().toString().matches(licenseConfig.getIssuer())) {
                    licenseEnabled = true;
                    break;
                }
            }

            if (!licenseEnabled) {
                log.error("Allow Issuer " + licenseConfig.getIssuer() + ". No certificate found.");
                throw new CertApiException("当前使用的证书在License允许范围外，请使用有效的License！");
            }

            // Falls back to the encapsulated content when no plaintext was supplied, so attached
            // signatures still have data to verify against.
            if (plaintext == null && cmsSignedData.getSignedContent() != null) {
                plaintext = (byte[]) cmsSignedData.getSignedContent().getContent();
            }
            CMSOperatorUtils.SignedDataVerifyResult signedDataVerifyResult = CMSOperatorUtils.verifySignedDatas(
                    cmsSignedData, plaintext, x509Certificate);
            Set<SignerId> successes = signedDataVerifyResult.getSuccess();

            // Only one signer's certificate is returned, the first in the success set's iteration
            // order.
            if (successes.size() > 0) {
                SignerId signerId = successes.iterator().next();
                return new Certificate(signerId.getCertificate());
            }
        } catch (CertificateException e) {
            errorMsg = "pkcs7验证异常";
            failure = e;
            log.error(errorMsg, failure);
        } catch (CertException e) {
            errorMsg = "pkcs7验证异常";
            failure = e;
            log.error(errorMsg, failure);
        } catch (IOException e) {
            errorMsg = "pkcs7验证异常";
            failure = e;
            log.error(errorMsg, failure);
        } catch (OperatorCreationException e) {
            errorMsg = "pkcs7验证异常";
            failure = e;
            log.error(errorMsg, failure);
        } catch (CMSException e) {
            errorMsg = "pkcs7验证异常";
            failure = e;
            log.error(errorMsg, failure);
        }

        if (failure != null) {
            throw new CertApiException(errorMsg, failure);
        }
        // Reached when verification produced no successful signer.
        return null;
    }

    /**
     * Tries each recipient of the enveloped data in turn. It looks for a local certificate by
     * issuer and hex serial number, or else by the subject lookup, and unwraps the content with
     * that certificate's KeyStore private key. Any exception while handling one recipient is
     * logged and the next recipient is tried. Null is returned when no recipient yields content.
     * Only the null-cms check or a CMSException from parsing the envelope becomes
     * CertApiException.
     */
    public byte[] decryptMessage() throws CertApiException {
        String errorMsg = "";
        Throwable failure = null;

        try {
            if (cms == null) {
                throw new CMSException("This is not a enveloped-data.");
            }
            RecipientInformationStore recipients = (new CMSEnvelopedData(cms)).getRecipientInfos();
            Collection recipientList = recipients.getRecipients();
            Iterator it = recipientList.iterator();
            CertSet certSet = CertStore.listAllCerts();
            JceKeyTransEnvelopedRecipient keyTransEnvelopedRecipient = null;
            while (it.hasNext()) {
                try {
                    RecipientInformation recipient = (RecipientInformation) it.next();
                    byte[] subjectKeyIdentifier = recipient.getRID().getSubjectKeyIdentifier();
                    X500Principal issuer = recipient.getRID().getIssuer();
                    BigInteger serialNumber = recipient.getRID().getSerialNumber();

                    // Serial numbers are matched as lowercase hex without leading zeros, as
                    // BigInteger.toString(16) renders them; for example, serial 255 is looked up
                    // as "ff".
                    if (certSet.byIssuer(issuer.toString()).bySerialnumber(serialNumber.toString(16)).size() > 0) {
                        CertSet certSet1 = certSet.byIssuer(issuer.toString()).bySerialnumber(
                                serialNumber.toString(16));
                        for (int i = 0; i < certSet1.size(); i++) {
                            CertStore certStore = null;
                            Certificate certificate = certSet1.get(i);
                            // A certificate whose issuer fails the licence pattern throws
                            // CertApiException. The per-recipient catch below logs it and moves on
                            // to the next recipient, without checking this recipient's remaining
                            // certificates.
                            if (certificate.issuer().matches(licenseConfig.getIssuer())) {
                                certStore = CertStore.byCert(certificate);
                                KeyStore keyStore = certStore.getKeyStore();
                                List<KeyStoreBean> list = TCA.getKeyStoreConfig().getKeyStoreList();
                                String password = "";
                                // The last configured keystore entry whose type equals this
                                // KeyStore's type supplies the password. With no matching entry,
                                // the empty password is used.
                                for (int j = 0; j < list.size(); j++) {
                                    if (keyStore.getType().equals(list.get(j).getType())) {
                                        password = list.get(j).getPassword();
                                    }
                                }
                                String alias = certStore.getKeyStore().getCertificateAlias(
                                        certSet1.get(i).getCert());
                                Key privateKey = keyStore.getKey(alias, password.toCharArray());
                                Provider provider = certStore.getKeyStore().getProvider();
                                // For a software KeyStore the provider is dropped, so the
                                // recipient uses the default JCE provider lookup.
                                if (KeyStoreUtils.isSoftKeyStore(keyStore)) {
                                    // 软KeyStore
                                    provider = null;
                                }
                                keyTransEnvelopedRecipient = new JceKeyTransEnvelopedRecipient((PrivateKey) privateKey);
                                if (provider != null) {
                                    keyTransEnvelopedRecipient.setProvider(provider);
                                }
                                byte[] bytes = recipient.getContent(keyTransEnvelopedRecipient);
                                return bytes;
                            } else {
                                throw new CertApiException("您的License不是有效的，请购买有效License！");
                            }
                        }
                    } else if (certSet.bySubjcet(subjectKeyIdentifier.toString()).size() > 0) {
                        CertSet certSet1 = certSet.bySubjcet(subjectKeyIdentifier.toString());
                        for (int i = 0; i < certSet1.size(); i++) {
                            CertStore certStore = null;
                            Certificate certificate = certSet1.get(i);
                            if (certificate.issuer().matches(licenseConfig.getIssuer())) {
                                certStore = CertStore.byCert(certificate);
                                KeyStore keyStore = certStore.getKeyStore();
                                List<KeyStoreBean> list = TCA.getKeyStoreConfig().getKeyStoreList();
                                String password = "";
                                for (int j = 0; j < list.size(); j++) {
                                    if (keyStore.getType().equals(list.get(j).getType())) {
                                        password = list.get(j).getPassword();
                                    }
                                }

                                String alias = certStore.getKeyStore().getCertificateAlias(
                                        certSet1.get(i).getCert());
                                Key privateKey = keyStore.getKey(alias, password.toCharArray());
                                Provider provider = certStore.getKeyStore().getProvider();
                                certStore.getKeyStore().getKey(alias, null);
                                keyTransEnvelopedRecipient = new JceKeyTransEnvelopedRecipient((PrivateKey) privateKey);

                                if (provider != null) {
                                    keyTransEnvelopedRecipient.setProvider(provider);
                                }
                                byte[] bytes = recipient.getContent(keyTransEnvelopedRecipient);

                                return bytes;
                            }
                        }
                    }
                } catch (Exception e) {
                    log.warn("遍历PKCS7Recipients，忽略当前Recipient", e);
                }
            }
        } catch (CMSException e) {
            errorMsg = "pkcs7解密异常";
            failure = e;
            log.error(errorMsg, failure);
        }
        if (failure != null) {
            throw new CertApiException(errorMsg, failure);
        }

        // No recipient could be decrypted with a locally held key.
        return null;
    }

}
