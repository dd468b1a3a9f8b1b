/*
 * Tests certificate stores built from a JSON configuration: lookup by name and by certificate, SM2
 * and RSA CSR generation, installing issued certificates and sealed encryption keys, license
 * filtering, and the CertSet filters. setUp builds the standard configuration and applies it with
 * configure before each test; tests that change config call configure again themselves. aliases
 * opens a store file directly to count its entries, which shows what the code under test wrote
 * beyond what listCerts reports.
 */
package cn.seltezo.api.cert;

import static cn.seltezo.api.cert.TestPki.*;
import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAKey;
import java.util.Arrays;
import java.util.Date;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

import cn.seltezo.security.sm.TopSMProvider;

/** Certificate stores, CSRs, installing certificates, certificate sets. */
public class CertStoreTest {
    private JSONObject config;

    @Before
    public void setUp() throws Exception {
        config = standardConfig();
        configure(config);
    }

    /**
     * Looks up a store's file by its configured name; an unknown name throws
     * IllegalArgumentException.
     */
    private File storeFile(String name) {
        JSONArray stores = config.getJSONArray("keyStore");
        for (int i = 0; i < stores.length(); i++) {
            if (stores.getJSONObject(i).getString("name").equals(name)) {
                return new File(stores.getJSONObject(i).getString("keyStorePath"));
            }
        }
        throw new IllegalArgumentException(name);
    }

    private static int aliases(File store) throws Exception {
        // Opens the file as JKS through the TopSM provider with password 123456; size counts key
        // and certificate entries alike.
        KeyStore ks = KeyStore.getInstance("JKS", TopSMProvider.INSTANCE);
        try (InputStream is = new FileInputStream(store)) {
            ks.load(is, "123456".toCharArray());
        }
        return ks.size();
    }

    private static PKCS10CertificationRequest verifiedRequest(Csr csr) throws Exception {
        // Also checks the CSR's signature with the public key it carries, so a request signed with
        // any other key fails here.
        PKCS10CertificationRequest req = new PKCS10CertificationRequest(TCAUtil.decode(csr.toBase64()));
        assertTrue(req.isSignatureValid(new JcaContentVerifierProviderBuilder().build(req.getSubjectPublicKeyInfo())));
        return req;
    }

    @Test
    public void storesAreFoundByName() throws Exception {
        // The names are sorted first because listStore's order isn't what is checked. "RSA" finds
        // the "rsa" store, so lookup ignores case.
        assertEquals(Arrays.asList("rsa", "sm2"), Arrays.asList(sorted(CertStore.listStore())));
        assertEquals("1001", CertStore.byName("RSA").listCerts().get(0).serialNumber());
        assertEquals(TCAErrCode.ERR_NOTFIND_CERTSTORE, errCode(() -> CertStore.byName("other")));
        // Pointing the first store at a path that doesn't exist makes configure fail.
        config.getJSONArray("keyStore").getJSONObject(0).put("keyStorePath", "/nonexistent/store.jks");
        assertEquals(TCAErrCode.ERR_NOFOUND_KEYSTORE, errCode(() -> configure(config)));
    }

    @Test
    public void storeInJksFormSignsAndIsSavedInJksForm() throws Exception {
        // A plain JKS made with the SUN provider, holding one RSA key entry under password 123456.
        KeyStore ks = KeyStore.getInstance("JKS", "SUN");
        ks.load(null, null);
        ks.setKeyEntry("hank", RSA_USER_KEY.getPrivate(), "123456".toCharArray(),
                new java.security.cert.Certificate[] {RSA_USER});
        File file = new File(Files.createTempDirectory("jks").toFile(), "hank.jks");
        try (OutputStream os = new FileOutputStream(file)) {
            ks.store(os, "123456".toCharArray());
        }
        config.put("keyStore", new JSONArray().put(keyStoreEntry("jks", file)));
        configure(config);
        // Signing with the store's first signing certificate and verifying must give back serial
        // 1001.
        Certificate signer = CertStore.byName("jks").listCerts().forSign().get(0);
        assertEquals("1001", new Pkcs7(signer.signP7("x".getBytes())).verify().serialNumber());
        // Generating a CSR adds a key entry, so the store is written back. The file must still
        // start with the JKS header and now hold two entries.
        CertStore.byName("jks").genCsr("RSA1024");
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            assertEquals(0xFEEDFEED, in.readInt());
        }
        assertEquals(2, aliases(file));
    }

    private static String[] sorted(String[] names) {
        Arrays.sort(names);
        return names;
    }

    @Test
    public void defaultCsrIsSm2AndItsKeyIsKeptUnderAHiddenStub() throws Exception {
        CertStore store = CertStore.byName("sm2");
        // With no arguments, genCsr gives an SM2 request for CN=seltezo.
        Csr csr = store.genCsr();
        assertEquals("CN=seltezo", csr.subject());
        PKCS10CertificationRequest req = verifiedRequest(csr);
        assertEquals("1.2.156.10197.1.501", req.getSignatureAlgorithm().getAlgorithm().getId());
        // toPem uses CERTIFICATE armor and 64-character lines whose joined body equals toBase64.
        // The Csr constructor also accepts CERTIFICATE REQUEST armor.
        String pem = csr.toPem();
        String[] lines = pem.split("\n");
        assertEquals("-----BEGIN CERTIFICATE-----", lines[0]);
        assertEquals("-----END CERTIFICATE-----", lines[lines.length - 1]);
        assertEquals(64, lines[1].length());
        assertEquals(csr.toBase64(), String.join("", Arrays.copyOfRange(lines, 1, lines.length - 1)));
        assertEquals("CN=seltezo", new Csr(pem.replace("CERTIFICATE-----", "CERTIFICATE REQUEST-----")).subject());
        // The new key is a second entry in the file, while listCerts still shows one certificate,
        // so the pending key is not listed.
        assertEquals(1, store.listCerts().size());
        assertEquals(2, aliases(storeFile("sm2")));
    }

    @Test
    public void rsaCsrsOfEachSizeAndForACertificate() throws Exception {
        CertStore store = CertStore.byName("rsa");
        // The size string sets the modulus length: RSA1024 gives 1024 bits and RSA2048 gives 2048.
        assertEquals(1024, keySize(verifiedRequest(store.genCsr("RSA1024"))));
        PKCS10CertificationRequest req = verifiedRequest(store.genCsr("RSA2048", "CN=alice,O=Seltezo"));
        assertEquals(2048, keySize(req));
        assertEquals("CN=alice,O=Seltezo", req.getSubject().toString());
        // A CSR for an existing certificate reuses its key: the request carries the same public
        // key and adds no entry.
        Csr again = store.genCsr(new Certificate(RSA_USER.getEncoded()));
        assertArrayEquals(RSA_USER.getPublicKey().getEncoded(), verifiedRequest(again).getSubjectPublicKeyInfo().getEncoded());
        assertEquals(1, store.listCerts().size());
        // One original entry plus the two new RSA keys makes 3.
        assertEquals(3, aliases(storeFile("rsa")));
        assertEquals(TCAErrCode.ERR_NOTFIND_PROVIDER,
                errCode(() -> KeyStoreMgr.getInstance().genCSR("missing", RSA_USER)));
    }

    @Test
    public void certificateWithoutKeyIsSavedAndCanBeImportedAgain() throws Exception {
        X509Certificate keyless = issue("CN=keyless", keys("RSA").getPublic(), RSA_CA, RSA_CA_KEY.getPrivate(), 9,
                -DAY, DAY, SIGN, null);
        // The test takes configuration entry 0 as the rsa store, whose file it then counts.
        KeyStoreConfig rsa = ConfigMgr.getInstance().getKeyStoreConfigList().get(0);
        // A certificate with no matching key still adds one entry, taking the count from 1 to 2.
        // Importing it again leaves the count at 2.
        assertTrue(new KeyStoreProvider(rsa).importCert(keyless, true));
        assertEquals(2, aliases(storeFile("rsa")));
        assertTrue(new KeyStoreProvider(rsa).importCert(keyless, true));
        assertEquals(2, aliases(storeFile("rsa")));
    }

    private static int keySize(PKCS10CertificationRequest req) throws Exception {
        return ((RSAKey) publicKey(req)).getModulus().bitLength();
    }

    private static PublicKey publicKey(PKCS10CertificationRequest req) throws Exception {
        return new org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequest(req).getPublicKey();
    }

    @Test
    public void installedCertificateReplacesTheStubAndSigns() throws Exception {
        CertStore store = CertStore.byName("sm2");
        // The CA then issues serial 0x3001 over the key the CSR holds, so installCert can match it
        // to the sm2 store's pending key.
        PKCS10CertificationRequest req = verifiedRequest(store.genCsr("SM2", "CN=issued"));
        X509Certificate issued = issue("O=Seltezo,CN=issued", publicKey(req), SM2_CA, SM2_CA_KEY.getPrivate(), 0x3001,
                -DAY, DAY, SIGN, null);
        Certificate installed = CertStore.installCert(TCAUtil.encode(issued.getEncoded()));
        assertEquals("3001", installed.serialNumber());
        // listCerts grows from 1 to 2 while the entry count stays at 2, so the certificate takes
        // the place of the pending key entry instead of adding one.
        assertEquals(2, store.listCerts().size());
        assertEquals(2, aliases(storeFile("sm2")));
        assertEquals("3001", store.listCerts().bySerialnumber("3001").get(0).serialNumber());
        assertEquals("3001", new Pkcs7(installed.signP7("x".getBytes())).verify().serialNumber());

        X509Certificate keyless = issue("CN=keyless", keys("SM2").getPublic(), SM2_CA, SM2_CA_KEY.getPrivate(), 8,
                -DAY, DAY, SIGN, null);
        // A certificate whose key no store holds can't be installed.
        assertEquals(TCAErrCode.ERR_NOTFIND_PROVIDER,
                errCode(() -> CertStore.installCert(TCAUtil.encode(keyless.getEncoded()))));
        // An empty string fails to parse and gives ERR_CONV_CERT.
        assertEquals(TCAErrCode.ERR_CONV_CERT, errCode(() -> CertStore.installCert("")));
    }

    /** The encryption key sealed for the signing certificate as the CA hands it over. */
    private static String sealed(PrivateKey encKey, X509Certificate signCert, String cipher, int keyLen)
            throws Exception {
        // A fresh random key of keyLen bytes, for example 16 for AES or 24 for DESede, encrypts
        // the encryption key's encoded form.
        SecureRandom random = new SecureRandom();
        byte[] symm = new byte[keyLen];
        random.nextBytes(symm);
        // DESede runs in ECB mode with no IV. The other ciphers use CBC with a random IV of 16
        // bytes for AES and 8 bytes otherwise, and the IV is sent even for ECB.
        boolean ecb = cipher.equals("DESede");
        byte[] iv = new byte[cipher.equals("AES") ? 16 : 8];
        random.nextBytes(iv);
        Cipher c = Cipher.getInstance(cipher + (ecb ? "/ECB/PKCS5Padding" : "/CBC/PKCS5Padding"));
        if (ecb) {
            c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(symm, cipher));
        } else {
            c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(symm, cipher), new IvParameterSpec(iv));
        }
        byte[] encPriKey = c.doFinal(encKey.getEncoded());
        // The symmetric key is sealed with the signing certificate's public key, using RSA PKCS#1
        // for RSA keys and TopSM SM2 otherwise.
        Cipher seal = signCert.getPublicKey() instanceof RSAKey ? Cipher.getInstance("RSA/ECB/PKCS1Padding")
                : Cipher.getInstance("SM2", TopSMProvider.INSTANCE);
        seal.init(Cipher.ENCRYPT_MODE, signCert.getPublicKey());
        return "encPrivateKeyUser=" + TCAUtil.encode(encPriKey) + "&userSeal=" + TCAUtil.encode(seal.doFinal(symm))
                + "&userCipher=" + cipher + "&userIV=" + TCAUtil.encode(iv);
    }

    @Test
    public void encryptionKeySealedForTheSigningKeyIsInstalledBesideIt() throws Exception {
        // Each row holds the signing cert, CA, CA key pair, key algorithm, cipher, symmetric key
        // length in bytes and store name.
        Object[][] cases = {{RSA_USER, RSA_CA, RSA_CA_KEY, "RSA", "AES", 16, "rsa"},
            {SM2_USER, SM2_CA, SM2_CA_KEY, "SM2", "DESede", 24, "sm2"}};
        for (Object[] c : cases) {
            KeyPair encKeys = keys((String) c[3]);
            X509Certificate encCert = issue("CN=enc " + c[3], encKeys.getPublic(), (X509Certificate) c[1],
                    ((KeyPair) c[2]).getPrivate(), 0x4001, -DAY, DAY, ENC, null);
            // installCert, given the signing cert, the encryption cert and the sealed key, returns
            // the encryption certificate, serial 4001.
            Certificate installed = CertStore.installCert(TCAUtil.encode(((X509Certificate) c[0]).getEncoded()),
                    TCAUtil.encode(encCert.getEncoded()), sealed(encKeys.getPrivate(), (X509Certificate) c[0],
                            (String) c[4], (Integer) c[5]));
            assertEquals("4001", installed.serialNumber());
            // The raw round trip works only if the encryption private key was unsealed and stored
            // with its certificate.
            assertArrayEquals("x".getBytes(), installed.decryptRaw(installed.encryptRaw("x".getBytes())));
            assertEquals(2, CertStore.byName((String) c[6]).listCerts().size());
        }
    }

    @Test
    public void storesShowOnlyLicensedCertificates() throws Exception {
        assertEquals(2, CertStore.listAllCerts().size());
        CertStore sm2Store = CertStore.byCert(new Certificate(SM2_USER.getEncoded()));
        assertEquals("2001", sm2Store.listCerts().get(0).serialNumber());
        // A rule pattern that matches only the RSA CA's name hides the SM2 certificate, both from
        // listAllCerts and from its own store's list.
        setLicRule("CN=RSA Test CA.*");
        assertEquals(1, CertStore.listAllCerts().size());
        assertEquals("1001", CertStore.listAllCerts().get(0).serialNumber());
        assertEquals(0, sm2Store.listCerts().size());
    }

    @Test
    public void certSetFilters() throws Exception {
        X509Certificate signOnly = issue("O=Seltezo,CN=signer", keys("SM2").getPublic(), SM2_CA,
                SM2_CA_KEY.getPrivate(), 0x5001, -DAY, DAY, SIGN, null);
        X509Certificate encOnly = issue("O=Other,CN=encrypter", keys("SM2").getPublic(), SM2_CA,
                SM2_CA_KEY.getPrivate(), 0x5002, 10 * DAY, 20 * DAY, ENC, null);
        CertSet set = new CertSet(new String[] {TCAUtil.encode(RSA_USER.getEncoded()),
            TCAUtil.encode(signOnly.getEncoded()), TCAUtil.encode(encOnly.getEncoded())});
        assertEquals(2, set.forSign().size());
        assertEquals(2, set.forEncrypt().size());
        assertEquals(1, set.byKeyUsage(TCA.digitalSignature | TCA.keyEncipherment).size());
        // Each filter returns a new CertSet, so filters chain.
        assertEquals("5002", set.byKeyUsage(new String[] {"dataEncipherment"}).bySubject(".*Other.*").get(0)
                .serialNumber());
        // An unknown usage name throws instead of matching nothing.
        assertEquals(TCAErrCode.ERR_NOTFIND_KEYUSAGE, errCode(() -> set.byKeyUsage(new String[] {"signing"})));
        assertEquals(1, set.byValidity(new Date()).bySerialnumber("5001").size());
        // Fifteen days ahead, 5001 has expired, leaving two certificates, 5002 among them.
        CertSet later = set.byValidity(new Date(System.currentTimeMillis() + 15 * DAY));
        assertEquals(2, later.size());
        assertEquals(0, later.bySerialnumber("5001").size());
        // The issuer filter takes a regular expression, so "CN=SM2 Test CA.*" picks the two
        // certificates that the SM2 CA issued.
        assertEquals(2, set.byIssuer("CN=SM2 Test CA.*").size());
        assertEquals(1, set.bySubject("CN=signer.*").size());
        assertEquals("1001", set.bySerialnumber("1001").get(0).serialNumber());
        assertEquals(0, set.bySerialnumber("9999").size());
    }
}
