/*
 * Tests the database layer against the built-in H2 database or the one a properties file names:
 * the connection fallback, CertBean and KeyBean import and lookup, PBEUtil round trips, and
 * FileUtil.readFile. Certificate serials come from RUN, the current time cut to its low 40 bits,
 * so that rows left by earlier runs don't collide with this run's rows.
 */
package cn.seltezo.api.manager;

import static org.junit.Assert.*;

import java.io.File;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;
import org.junit.Test;

import cn.seltezo.api.cert.TestPki;
import cn.seltezo.api.util.FileUtil;

/** The certificate and key database (H2 "topks" in the working folder, or as a properties file says). */
public class DatabaseTest {
    /** Serial numbers of this run, since the database outlives it. */
    private static final long RUN = System.currentTimeMillis() & 0xFFFFFFFFFFL;

    @Test
    public void connectsWhereTheConfigurationSaysElseToTheBuiltInDatabase() throws Exception {
        File props = File.createTempFile("database", ".properties");
        // An in-memory H2 URL with user sa and an empty password, so nothing of this connection is
        // written to disk.
        Files.write(props.toPath(), ("driverClass=org.h2.Driver\nurl=jdbc:h2:mem:configured\nuserName=sa\npassWord=\n")
                .getBytes(StandardCharsets.US_ASCII));
        try (Connection configured = ConnectionDataBase.getConnection(props.getPath())) {
            assertEquals("jdbc:h2:mem:configured", configured.getMetaData().getURL());
        }
        // An empty path falls back to the built-in jdbc:h2:topks database.
        try (Connection fallback = ConnectionDataBase.getConnection("")) {
            assertEquals("jdbc:h2:topks", fallback.getMetaData().getURL());
        }
    }

    /**
     * Issues a certificate with the given serial for a fresh key pair of alg, under the matching
     * test CA; any alg other than "RSA" uses the SM2 CA.
     */
    private static X509Certificate cert(long serial, String alg) {
        KeyPair keys = TestPki.keys(alg);
        boolean rsa = alg.equals("RSA");
        return TestPki.issue("CN=db " + serial, keys.getPublic(), rsa ? TestPki.RSA_CA : TestPki.SM2_CA,
                (rsa ? TestPki.RSA_CA_KEY : TestPki.SM2_CA_KEY).getPrivate(), serial, -TestPki.DAY, TestPki.DAY,
                TestPki.SIGN, null);
    }

    @Test
    public void importedCertificatesAreFoundBySerialIssuerKeyAndAlgorithm() throws Exception {
        // RUN * 4 leaves room for three serials per run, RUN * 4 to RUN * 4 + 2, all below the
        // next run's RUN * 4. With RUN = 5 they are 20, 21 and 22.
        X509Certificate pemCert = cert(RUN * 4, "RSA");
        X509Certificate derCert = cert(RUN * 4 + 1, "SM2");
        CertBean beans = new CertBean();
        // PEM import: Base64 wrapped at 64 characters between the armor lines. The next call
        // imports the raw DER.
        assertTrue(beans.importCert("-----BEGIN CERTIFICATE-----\n"
                + Base64.encodeBase64String(pemCert.getEncoded()).replaceAll("(.{64})", "$1\n") + "\n-----END CERTIFICATE-----\n"));
        assertTrue(beans.importCert(derCert.getEncoded()));

        CertBean found = beans.bySerialNumber(pemCert.getSerialNumber().toString(16));
        assertArrayEquals(pemCert.getEncoded(), found.getCert().getEncoded());
        assertEquals(pemCert.getNotAfter().getTime() / 1000, found.getNotAfter().getTime() / 1000);
        assertEquals("RSA", found.getPubKeyAlg());
        CertBean byKey = beans.byPubKeySHA1(MessageDigest.getInstance("SHA1").digest(derCert.getPublicKey().getEncoded()));
        assertArrayEquals(derCert.getEncoded(), byKey.getCert().getEncoded());
        assertTrue(serials(beans.byIssuer(derCert.getIssuerDN().toString())).contains(derCert.getSerialNumber()));
        // "rsa" finds the entry stored as "RSA", so algorithm lookup ignores case.
        assertTrue(serials(beans.byPubKeyAlg("rsa")).contains(pemCert.getSerialNumber()));
        // "F" followed by RUN's hex digits is larger than RUN * 4 + 2, so it names none of this
        // run's certificates and the lookup must give null.
        assertNull(beans.bySerialNumber("F" + Long.toHexString(RUN)));
        // The session count before and after repeated lookups must match, which holds only if each
        // lookup closes its connection. sessions() opens one connection of its own both times.
        int open = sessions();
        for (int i = 0; i < 3; i++) {
            beans.bySerialNumber(pemCert.getSerialNumber().toString(16));
            new KeyBean().byPubKeySHA1(new byte[20]);
        }
        assertEquals(open, sessions());

        // Re-importing the found bean under a new serial stores the same certificate bytes under
        // that serial.
        found.setSerialNumber(Long.toHexString(RUN * 4 + 2));
        assertTrue(beans.importCert(found));
        assertArrayEquals(pemCert.getEncoded(), beans.bySerialNumber(Long.toHexString(RUN * 4 + 2)).getCert().getEncoded());
    }

    /** Open sessions of the built-in database. */
    private static int sessions() throws Exception {
        // Counts through a fresh connection to the built-in database, and that connection is
        // itself one of the sessions counted.
        try (Connection conn = ConnectionDataBase.getConnection("");
                ResultSet rs = conn.createStatement().executeQuery("SELECT COUNT(*) FROM INFORMATION_SCHEMA.SESSIONS")) {
            rs.next();
            return rs.getInt(1);
        }
    }

    private static List<BigInteger> serials(List<CertBean> beans) {
        BigInteger[] ret = new BigInteger[beans.size()];
        for (int i = 0; i < ret.length; i++) {
            ret[i] = beans.get(i).getCert().getSerialNumber();
        }
        return Arrays.asList(ret);
    }

    @Test
    public void privateKeyIsStoredUnderAnAesKeyThatThePasswordProtects() throws Exception {
        KeyPair keys = TestPki.keys("SM2");
        KeyBean beans = new KeyBean();
        // The KeyBean row is read back and unwrapped by hand. PBE with the password gives the AES
        // key, which decrypts the stored private key to its encoded form.
        assertTrue(beans.importKeyPair(keys.getPublic(), keys.getPrivate(), "secret"));
        KeyBean found = beans.byPubKeySHA1(MessageDigest.getInstance("SHA1").digest(keys.getPublic().getEncoded()));
        assertEquals(Base64.encodeBase64String(keys.getPublic().getEncoded()), found.getPubKey());
        byte[] aesKey = PBEUtil.PBEDecrypt("secret".toCharArray(), Base64.decodeBase64(found.getEncSecKey()));
        Cipher aes = Cipher.getInstance("AES");
        aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(aesKey, "AES"));
        assertArrayEquals(keys.getPrivate().getEncoded(), aes.doFinal(Base64.decodeBase64(found.getPriKey())));
    }

    @Test
    public void pbeRoundTripsOnlyWithItsPassword() throws Exception {
        byte[] plain = "pbe plain text".getBytes(StandardCharsets.UTF_8);
        byte[] enc = PBEUtil.PBEEncrypt("right".toCharArray(), plain);
        assertArrayEquals(plain, PBEUtil.PBEDecrypt("right".toCharArray(), enc));
        byte[] wrong;
        // A wrong password may fail on padding or may give other bytes; either way the result must
        // differ from the plain text.
        try {
            wrong = PBEUtil.PBEDecrypt("wrong".toCharArray(), enc);
        } catch (javax.crypto.BadPaddingException e) {
            wrong = null;
        }
        assertFalse(Arrays.equals(plain, wrong));
    }

    @Test
    public void readFileGivesAStreamOrNull() throws Exception {
        File file = File.createTempFile("util", ".txt");
        Files.write(file.toPath(), "content".getBytes(StandardCharsets.US_ASCII));
        try (InputStream is = FileUtil.readFile(file.getPath())) {
            byte[] buf = new byte[16];
            assertEquals("content", new String(buf, 0, is.read(buf), StandardCharsets.US_ASCII));
        }
        // A missing file gives null rather than an exception.
        assertNull(FileUtil.readFile(new File(file.getParentFile(), "missing-" + RUN).getPath()));
    }
}
