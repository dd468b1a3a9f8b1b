/*
 * Builds the keys and certificates the tests share when the class loads: a self-signed RSA CA and
 * SM2 CA, each with one user certificate. It also has helpers for more certificates, CRLs, key
 * store files and configuration JSON. configure loads a configuration into ConfigMgr, KeyStoreMgr
 * and VerifierMgr, then opens the licence gate through setLicRule, which writes LicenseMgr's
 * private static rule by reflection. Static parts run in textual order, so the providers exist
 * before the SM2 keys are made and each CA exists before its user.
 */
package cn.seltezo.api.cert;

import cn.seltezo.security.sm.TopSMProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAKey;
import java.util.Date;
import java.util.function.Function;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509v2CRLBuilder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.json.JSONArray;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpServer;

/**
 * Test PKI made at run time (RSA and SM2 CAs and users, CRLs, key stores), and the program set up
 * as TCA.config sets it up, with LicenseMgr left as a verified licence leaves it.
 */
public final class TestPki {
    static {
        // The providers that TCA's class initialiser installs: TopSM first, then Bouncy Castle.
        TCAUtil.getBcProvider();
    }

    /**
     * Milliseconds in a day: 24 × 60 × 60 × 1000 = 86,400,000. The offsets given to issue and crl
     * are in these units.
     */
    public static final long DAY = 86400000L;
    public static final int SIGN = KeyUsage.digitalSignature | KeyUsage.nonRepudiation;
    public static final int ENC = KeyUsage.keyEncipherment | KeyUsage.dataEncipherment;

    public static final KeyPair RSA_CA_KEY = keys("RSA");
    public static final KeyPair SM2_CA_KEY = keys("SM2");
    /**
     * Each CA is self-signed (issuer null) and valid from a day ago until 3650 days ahead; the CAs
     * have serials 1 and 2.
     */
    public static final X509Certificate RSA_CA = issue("C=CN,O=Seltezo,CN=RSA Test CA", RSA_CA_KEY.getPublic(),
            null, RSA_CA_KEY.getPrivate(), 1, -DAY, 3650 * DAY, KeyUsage.keyCertSign | KeyUsage.cRLSign, null);
    public static final X509Certificate SM2_CA = issue("C=CN,O=Seltezo,CN=SM2 Test CA", SM2_CA_KEY.getPublic(),
            null, SM2_CA_KEY.getPrivate(), 2, -DAY, 3650 * DAY, KeyUsage.keyCertSign | KeyUsage.cRLSign, null);
    public static final KeyPair RSA_USER_KEY = keys("RSA");
    public static final KeyPair SM2_USER_KEY = keys("SM2");
    /**
     * The users have serials 0x1001 and 0x2001 and a year's validity, and only the RSA user has a
     * CRL URL.
     */
    public static final X509Certificate RSA_USER = issue("O=Seltezo,CN=rsa user", RSA_USER_KEY.getPublic(), RSA_CA,
            RSA_CA_KEY.getPrivate(), 0x1001, -DAY, 365 * DAY, SIGN | ENC, "http://crl.test/rsa.crl");
    public static final X509Certificate SM2_USER = issue("O=Seltezo,CN=sm2 user", SM2_USER_KEY.getPublic(), SM2_CA,
            SM2_CA_KEY.getPrivate(), 0x2001, -DAY, 365 * DAY, SIGN | ENC, null);

    private TestPki() {
    }

    public static KeyPair keys(String alg) {
        try {
            // SM2 keys come from the SM provider at 256 bits. Any other name goes to the default
            // provider at 2048 bits.
            KeyPairGenerator gen = alg.equals("SM2") ? KeyPairGenerator.getInstance("SM2", TopSMProvider.INSTANCE)
                    : KeyPairGenerator.getInstance(alg);
            gen.initialize(alg.equals("SM2") ? 256 : 2048);
            return gen.generateKeyPair();
        } catch (Exception e) {
            // Wrapping checked exceptions lets keys and issue run in static field initialisers.
            throw new IllegalStateException(e);
        }
    }

    private static String sigAlg(PrivateKey key) {
        // Any key that is not RSA gets the SM2 algorithm.
        return key instanceof RSAKey ? "SHA256withRSA" : "SM3withSM2";
    }

    /** A certificate read by TopSM; self-signed when issuer is null; serverAuth and clientAuth. */
    public static X509Certificate issue(String subject, PublicKey key, X509Certificate issuer, PrivateKey issuerKey,
            long serial, long fromNow, long toNow, int keyUsage, String crlUrl) {
        try {
            long now = System.currentTimeMillis();
            // The issuer name is rebuilt from the issuer's encoded subject, so it matches that
            // subject byte for byte.
            X500Name issuerName = issuer == null ? new X500Name(subject)
                    : X500Name.getInstance(issuer.getSubjectX500Principal().getEncoded());
            JcaX509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(issuerName, BigInteger.valueOf(serial),
                    new Date(now + fromNow), new Date(now + toNow), new X500Name(subject), key);
            // Only a self-signed certificate is marked as a CA. Key usage is critical and extended
            // key usage is not.
            b.addExtension(Extension.basicConstraints, true, new BasicConstraints(issuer == null));
            b.addExtension(Extension.keyUsage, true, new KeyUsage(keyUsage));
            b.addExtension(Extension.extendedKeyUsage, false,
                    new ExtendedKeyUsage(new KeyPurposeId[] {KeyPurposeId.id_kp_serverAuth, KeyPurposeId.id_kp_clientAuth}));
            if (crlUrl != null) {
                GeneralNames names = new GeneralNames(new GeneralName(GeneralName.uniformResourceIdentifier, crlUrl));
                b.addExtension(Extension.cRLDistributionPoints, false, new CRLDistPoint(new DistributionPoint[] {
                    new DistributionPoint(new DistributionPointName(names), null, null)}));
            }
            byte[] der = b.build(new JcaContentSignerBuilder(sigAlg(issuerKey)).build(issuerKey)).getEncoded();
            return TCAUtil.convBin2Cert(der);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** A CRL of the CA valid from a day ago for nextUpdateFromNow, revoking the serials given. */
    public static X509CRL crl(X509Certificate ca, PrivateKey caKey, long nextUpdateFromNow, long... revoked) {
        try {
            long now = System.currentTimeMillis();
            // thisUpdate is a day ago, so a CRL with a positive nextUpdateFromNow is current at
            // once.
            X509v2CRLBuilder b = new X509v2CRLBuilder(X500Name.getInstance(ca.getSubjectX500Principal().getEncoded()),
                    new Date(now - DAY));
            b.setNextUpdate(new Date(now + nextUpdateFromNow));
            for (long serial : revoked) {
                b.addCRLEntry(BigInteger.valueOf(serial), new Date(now - DAY), CRLReason.keyCompromise);
            }
            return TCAUtil.convBin2CRL(b.build(new JcaContentSignerBuilder(sigAlg(caKey)).build(caKey)).getEncoded());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** A TopSM "JKS" key store file holding each key under its certificate; none makes an empty store. */
    public static File keyStore(File dir, String name, Object... keysAndCerts) throws Exception {
        KeyStore ks = KeyStore.getInstance("JKS", TopSMProvider.INSTANCE);
        ks.load(null, "123456".toCharArray());
        // keysAndCerts alternates KeyPair then X509Certificate, and each pair becomes one entry.
        for (int i = 0; i < keysAndCerts.length; i += 2) {
            X509Certificate cert = (X509Certificate) keysAndCerts[i + 1];
            // The alias is the program's hash of the public key. The entry and the store share the
            // password that keyStoreEntry writes into the configuration.
            ks.setKeyEntry(TCAUtil.genPubKeyHash(cert.getPublicKey()), ((KeyPair) keysAndCerts[i]).getPrivate(),
                    "123456".toCharArray(), new java.security.cert.Certificate[] {cert});
        }
        File file = new File(dir, name + ".jks");
        try (OutputStream os = new FileOutputStream(file)) {
            ks.store(os, "123456".toCharArray());
        }
        return file;
    }

    public static JSONObject keyStoreEntry(String name, File file) {
        return new JSONObject().put("name", name).put("type", "JKS").put("provider", "")
                .put("keyStorePath", file.getPath()).put("password", "123456");
    }

    public static JSONObject trustEntry(X509Certificate ca) throws Exception {
        return new JSONObject().put("caCert", TCAUtil.encode(ca.getEncoded())).put("checkRevoke", false);
    }

    /** The configuration of two stores: "rsa" with the RSA user's key, "sm2" with the SM2 user's. */
    public static JSONObject standardConfig() throws Exception {
        // Each call makes fresh store files in a new temp directory, so tests that edit a
        // configuration do not share stores.
        File dir = Files.createTempDirectory("tca").toFile();
        // configure never passes this licence string to LicenseMgr; ConfigMgr only keeps it.
        return new JSONObject().put("license", "unused")
                .put("keyStore", new JSONArray()
                        .put(keyStoreEntry("rsa", keyStore(dir, "rsa", RSA_USER_KEY, RSA_USER)))
                        .put(keyStoreEntry("sm2", keyStore(dir, "sm2", SM2_USER_KEY, SM2_USER))))
                .put("trustCA", new JSONArray().put(trustEntry(RSA_CA)).put(trustEntry(SM2_CA)));
    }

    /** ConfigMgr, KeyStoreMgr and VerifierMgr set up as TCA.config does; the licence as a verified one leaves it. */
    public static void configure(JSONObject config) throws Exception {
        ConfigMgr.getInstance().init(config.toString());
        KeyStoreMgr.getInstance().init(ConfigMgr.getInstance().getKeyStoreConfigList());
        VerifierMgr.getInstance().init(ConfigMgr.getInstance().getVerifierConfigList());
        // ".*" matches every issuer, so both users' certificates are licensed.
        setLicRule(".*");
    }

    /**
     * The licence tests show that null leaves LicenseMgr uninited and that a pattern limits which
     * issuers' certificates are accepted.
     */
    public static void setLicRule(String rule) throws Exception {
        Field f = LicenseMgr.class.getDeclaredField("licRule");
        f.setAccessible(true);
        f.set(null, rule);
    }

    /** An HTTP server on loopback, at a port picked at run time, that answers a path with its body or 404. */
    public static HttpServer serve(Function<String, byte[]> bodies) throws Exception {
        // Port 0 lets the system pick a free port, which callers read from server.getAddress().
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = bodies.apply(exchange.getRequestURI().getPath());
            // A length of -1 sends no body, used for the 404. The exchange is closed after each
            // request.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) {
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
        return server;
    }

    /** The error code that the call throws, or fails. */
    public static int errCode(ThrowingCall call) {
        try {
            // Any exception other than CertApiException, or none at all, fails the test with an
            // AssertionError.
            call.run();
        } catch (CertApiException e) {
            return e.getErrCode();
        } catch (Exception e) {
            throw new AssertionError("expected CertApiException, got " + e, e);
        }
        throw new AssertionError("expected CertApiException");
    }

    /**
     * Lets lambdas and method references that throw checked exceptions, such as p7::verify, be
     * passed to errCode.
     */
    public interface ThrowingCall {
        void run() throws Exception;
    }
}
