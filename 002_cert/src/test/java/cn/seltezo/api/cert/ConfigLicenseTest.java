/*
 * Tests the configuration and licence path: ConfigMgr's parsing rules, the state TCA.config leaves
 * when the licence fails, LicenseMgr's checks of a licence's type, dates, version and issuer rule,
 * and the licence gate on TCACryptoUtil. Licence state is driven through TestPki.setLicRule and
 * through the private isValidLicense, reached by reflection, so a licence's rules can be checked
 * without a signature the checker accepts. Debug mode widens the issuer check, and tearDown
 * switches it off after each test.
 */
package cn.seltezo.api.cert;

import static cn.seltezo.api.cert.TestPki.*;
import static org.junit.Assert.*;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;

/** TCA.config and its configuration rules, the licence check, TCACryptoUtil. */
public class ConfigLicenseTest {
    /**
     * ConfigMgr is a singleton, so each init here replaces the configuration shared with the other
     * test classes.
     */
    private static final ConfigMgr CONFIG = ConfigMgr.getInstance();

    @After
    public void tearDown() {
        TCADebugUtil.setDebug(false);
    }

    @Test
    public void configSetsUpStoresAndVerifiersThenRefusesALicenceItCannotVerify() throws Exception {
        configure(standardConfig());
        byte[] licence = new JSONObject().put("notbefore", "2000-01-01").put("notafter", "2999-01-01")
                .put("softVersion", "3.1.0.0").put("Issuer", ".*").toString().getBytes(StandardCharsets.UTF_8);
        // The licence is signed by the SM2 user, and TCA.config fails on it with ERR_JSON_PARSING.
        String forged = TCAUtil.encode(new Certificate(SM2_USER.getEncoded()).signP7(licence));

        JSONObject config = standardConfig().put("license", forged);
        // Removing entry 1 of each list leaves only the RSA store and RSA anchor, so the asserts
        // below show which configuration was applied.
        config.getJSONArray("keyStore").remove(1);
        config.getJSONArray("trustCA").remove(1);
        setLicRule(null);
        assertEquals(TCAErrCode.ERR_JSON_PARSING, errCode(() -> TCA.config(config.toString())));
        assertFalse(LicenseMgr.getInstance().isInited());
        // Though config threw, the licence string, stores and verifiers from this call are in
        // place, so TCA.config had set them up before failing on the licence.
        assertEquals(forged, CONFIG.getLicenseStr());
        assertArrayEquals(new String[] {"rsa"}, KeyStoreMgr.getInstance().listStoreNames());
        assertTrue(VerifierMgr.getInstance().verify(RSA_USER, new Date()));
        assertEquals(TCAErrCode.ERR_NOFOUND_TRUSTCA, errCode(() -> VerifierMgr.getInstance().verify(SM2_USER, new Date())));
    }

    @Test
    public void licenceThatIsNoSignedDataOrHasNoContentIsRefused() throws Exception {
        configure(standardConfig());
        Certificate rsa = new Certificate(RSA_USER.getEncoded());
        setLicRule(null);
        LicenseMgr licence = LicenseMgr.getInstance();
        // An envelope is refused as the wrong content type, and a detached signature because it
        // holds no licence text.
        assertEquals(TCAErrCode.ERR_CONTENTTYPE, errCode(() -> licence.init(TCAUtil.encode(rsa.encryptP7(new byte[1])))));
        assertEquals(TCAErrCode.ERR_PKCS7_VERIFY_NOPLAIN, errCode(() -> licence.init(TCAUtil.encode(
                rsa.signP7(new byte[1], false)))));
        assertFalse(licence.isInited());
    }

    /**
     * Dates are today shifted by the offsets, as yyyy-MM-dd days. For example, -2 * DAY and 2 *
     * DAY give a window from two days ago to two days ahead.
     */
    private static JSONObject licence(long fromNow, long toNow, String version) {
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        return new JSONObject().put("notbefore", day.format(new Date(System.currentTimeMillis() + fromNow)))
                .put("notafter", day.format(new Date(System.currentTimeMillis() + toNow)))
                .put("softVersion", version).put("Issuer", "CN=RSA Test CA.*");
    }

    /** LicenseMgr's rules for a licence whose signature has verified. */
    private static void validate(JSONObject licence) throws Exception {
        // The reflective call wraps what isValidLicense throws, so the cause is rethrown for
        // errCode to read its code.
        Method m = LicenseMgr.class.getDeclaredMethod("isValidLicense", JSONObject.class);
        m.setAccessible(true);
        try {
            m.invoke(LicenseMgr.getInstance(), licence);
        } catch (InvocationTargetException e) {
            throw (Exception) e.getCause();
        }
    }

    @Test
    public void verifiedLicenceRules() throws Exception {
        setLicRule(null);
        // A window wholly past and one wholly in the future both give ERR_LICENSE_EXPIRE.
        assertEquals(TCAErrCode.ERR_LICENSE_EXPIRE, errCode(() -> validate(licence(-9 * DAY, -2 * DAY, "3.1.0.0"))));
        assertEquals(TCAErrCode.ERR_LICENSE_EXPIRE, errCode(() -> validate(licence(2 * DAY, 9 * DAY, "3.1.0.0"))));
        assertEquals(TCAErrCode.ERR_LICENSE_BADVER, errCode(() -> validate(licence(-DAY, 9 * DAY, "3.2.0.0"))));
        assertEquals(TCAErrCode.ERR_DATE_FORMAT, errCode(() -> validate(licence(-DAY, DAY, "3.1").put("notafter", "soon"))));
        assertEquals(TCAErrCode.ERR_JSON_PARSING, errCode(() -> validate(new JSONObject().put("softVersion", "3.1"))));
        assertFalse(LicenseMgr.getInstance().isInited());

        // A valid licence inits LicenseMgr and sets the issuer rule for certWithLicense:
        // RSA_USER's issuer matches "CN=RSA Test CA.*" and SM2_USER's does not.
        validate(licence(-2 * DAY, 2 * DAY, "3.1.9"));
        assertTrue(LicenseMgr.getInstance().isInited());
        assertTrue(LicenseMgr.getInstance().certWithLicense(RSA_USER));
        assertFalse(LicenseMgr.getInstance().certWithLicense(SM2_USER));

        // Once debug is on, the same licence also accepts SM2_USER.
        TCADebugUtil.setDebug(true);
        validate(licence(-2 * DAY, 2 * DAY, "3.1.9"));
        assertTrue(LicenseMgr.getInstance().certWithLicense(SM2_USER));
    }

    @Test
    public void configurationRules() throws Exception {
        assertEquals(TCAErrCode.ERR_JSON_PARSING, errCode(() -> CONFIG.init(new JSONObject().put("x", "y").toString())));
        JSONObject twoOfOneName = standardConfig();
        twoOfOneName.getJSONArray("keyStore").getJSONObject(1).put("name", "rsa");
        assertEquals(TCAErrCode.ERR_DUPLICATE_KSNAME, errCode(() -> CONFIG.init(twoOfOneName.toString())));
        JSONObject pkcs12 = standardConfig();
        pkcs12.getJSONArray("keyStore").getJSONObject(0).put("type", "PKCS12");
        assertEquals(TCAErrCode.ERR_UNSUP_KSTYPE, errCode(() -> CONFIG.init(pkcs12.toString())));
        // A trust entry with neither caCert nor caCertPath has no CA to load.
        JSONObject noCa = standardConfig().put("trustCA", new JSONArray().put(new JSONObject().put("checkRevoke", false)));
        assertEquals(TCAErrCode.ERR_NOFOUND_CACERT, errCode(() -> CONFIG.init(noCa.toString())));
        JSONObject badMode = standardConfig();
        badMode.getJSONArray("trustCA").getJSONObject(0).put("checkRevoke", true).put("checkMode", "scvp");
        assertEquals(TCAErrCode.ERR_UNKNOWN_VERIFYTYPE, errCode(() -> CONFIG.init(badMode.toString())));

        File sm2CaFile = new File(Files.createTempDirectory("ca").toFile(), "sm2ca.cer");
        Files.write(sm2CaFile.toPath(), SM2_CA.getEncoded());
        JSONObject config = standardConfig().put("signQ7", "TRUE").put("mode", "yes");
        // An empty store type falls back to "JKS", as asserted below.
        config.getJSONArray("keyStore").getJSONObject(1).put("type", "");
        // Entry 0 now has both an inline RSA CA and a path to the SM2 CA file, and the assert
        // below shows the inline caCert wins. Entry 1 keeps only the path, so its CA is read from
        // the DER file.
        config.getJSONArray("trustCA").getJSONObject(0).put("caCertPath", sm2CaFile.getPath());
        config.getJSONArray("trustCA").getJSONObject(1).remove("caCert");
        config.getJSONArray("trustCA").getJSONObject(1).put("caCertPath", sm2CaFile.getPath());
        CONFIG.init(config.toString());
        assertEquals("JKS", CONFIG.getKeyStoreConfigList().get(1).getType());
        assertEquals(RSA_CA, CONFIG.getVerifierConfigList().get(0).getCaCert());
        assertEquals(SM2_CA, CONFIG.getVerifierConfigList().get(1).getCaCert());
        assertEquals("TRUE", CONFIG.getStrConfig("signQ7"));
        // getBoolConfig gives true for "TRUE", but false for "yes" and for a missing key.
        assertTrue(CONFIG.getBoolConfig("signQ7"));
        assertFalse(CONFIG.getBoolConfig("mode"));
        assertFalse(CONFIG.getBoolConfig("absent"));
    }

    @Test
    public void symmetricCipherAndRandomBytesNeedAVerifiedLicence() throws Exception {
        setLicRule(null);
        byte[] key = new byte[24];
        byte[] iv = new byte[8];
        // The gate fails first even with a 24-byte key that does not suit AES, so the licence is
        // checked before the parameters.
        assertEquals(TCAErrCode.ERR_LICENSE_NOFOUND, errCode(() -> TCACryptoUtil.symmEnc("AES", key, iv, key)));
        assertEquals(TCAErrCode.ERR_LICENSE_NOFOUND, errCode(() -> TCACryptoUtil.symmDec("AES", key, iv, key)));
        assertEquals(TCAErrCode.ERR_LICENSE_NOFOUND, errCode(() -> TCACryptoUtil.GenrandomBytes(8)));

        setLicRule(".*");
        byte[] plain = "symmetric plain text".getBytes(StandardCharsets.UTF_8);
        // Each row gives algorithm, key length and IV length in bytes.
        for (Object[] c : new Object[][] {{"DES", 8, 8}, {"3DES", 24, 8}, {"AES", 16, 16}}) {
            byte[] k = TCACryptoUtil.GenrandomBytes((Integer) c[1]);
            byte[] v = TCACryptoUtil.GenrandomBytes((Integer) c[2]);
            assertEquals(c[1], k.length);
            byte[] enc = TCACryptoUtil.symmEnc((String) c[0], k, v, plain);
            assertArrayEquals((String) c[0], plain, TCACryptoUtil.symmDec((String) c[0], k, v, enc));
            if (c[0].equals("AES")) {
                // AES output equals the JCE's AES/CBC/PKCS5Padding output for the same key and IV.
                Cipher reference = Cipher.getInstance("AES/CBC/PKCS5Padding");
                reference.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(k, "AES"), new IvParameterSpec(v));
                assertArrayEquals(reference.doFinal(plain), enc);
            }
        }
        // SM4 is refused here, though envelopes accept it.
        assertEquals(TCAErrCode.ERR_INVALID_ALGPARAMET, errCode(() -> TCACryptoUtil.symmEnc("SM4", key, iv, key)));
    }
}
