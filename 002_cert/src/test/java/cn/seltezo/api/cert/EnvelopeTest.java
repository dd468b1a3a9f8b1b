/*
 * Tests that envelopes made by Certificate.encryptP7 and CertSet open through Pkcs7.decryptMessage
 * with a private key from the configured stores, and that raw encryption round-trips. setUp
 * configures the standard "rsa" and "sm2" stores before each test, and tests that need other
 * stores reconfigure.
 */
package cn.seltezo.api.cert;

import static cn.seltezo.api.cert.TestPki.*;
import static org.junit.Assert.*;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;

/** Digital envelopes and raw encryption, RSA and SM2. */
public class EnvelopeTest {
    private static final byte[] PLAIN = "secret message".getBytes(StandardCharsets.UTF_8);

    private Certificate rsa;
    private Certificate sm2;

    @Before
    public void setUp() throws Exception {
        configure(standardConfig());
        rsa = new Certificate(RSA_USER.getEncoded());
        sm2 = new Certificate(SM2_USER.getEncoded());
    }

    @Test
    public void envelopeOfEachKindOpensWithTheStoredKey() throws Exception {
        assertArrayEquals(PLAIN, new Pkcs7(rsa.encryptP7(PLAIN)).decryptMessage());
        assertArrayEquals(PLAIN, new Pkcs7(sm2.encryptP7(PLAIN)).decryptMessage());
        // The default algorithm and each named one must round-trip through the RSA user's stored
        // key.
        for (String alg : new String[] {"AES", "3DES", "DES", "SM4"}) {
            assertArrayEquals(alg, PLAIN, new Pkcs7(rsa.encryptP7(PLAIN, alg)).decryptMessage());
        }
    }

    @Test
    public void unsupportedSymmetricAlgorithmsAreRefused() {
        assertEquals(TCAErrCode.ERR_INVALID_ALGPARAMET, errCode(() -> sm2.encryptP7(PLAIN, "SM1")));
        assertEquals(TCAErrCode.ERR_INVALID_ALGPARAMET, errCode(() -> rsa.encryptP7(PLAIN, "RC2")));
    }

    @Test
    public void envelopeForNoStoredCertificate() throws Exception {
        Certificate stranger = new Certificate(issue("CN=stranger", keys("SM2").getPublic(), SM2_CA,
                SM2_CA_KEY.getPrivate(), 7, -DAY, DAY, ENC, null).getEncoded());
        // The recipient's key is in no store. With the standard stores decryptMessage returns
        // null, but once only an empty store is configured it throws ERR_PKCS7_DECRYPT_NOCERT.
        Pkcs7 envelope = new Pkcs7(stranger.encryptP7(PLAIN));
        assertNull(envelope.decryptMessage());
        // An envelope has no signed content to read.
        assertEquals(TCAErrCode.ERR_BAD_PKCS7TYPE, errCode(envelope::contentMessage));

        configure(standardConfig().put("keyStore", new JSONArray().put(
                keyStoreEntry("empty", keyStore(Files.createTempDirectory("tca").toFile(), "empty")))));
        assertEquals(TCAErrCode.ERR_PKCS7_DECRYPT_NOCERT, errCode(envelope::decryptMessage));
    }

    @Test
    public void certSetEnvelopeOpensForEachRecipient() throws Exception {
        // One envelope carries both recipients. Each pass configures only the matching store, so
        // each recipient opens it alone.
        byte[] envelope = new CertSet(new String[] {rsa.toBase64(), sm2.toBase64()}).encryptMessage(PLAIN);
        for (String store : new String[] {"rsa", "sm2"}) {
            org.json.JSONObject config = standardConfig();
            JSONArray stores = config.getJSONArray("keyStore");
            config.put("keyStore", new JSONArray().put(stores.getJSONObject(store.equals("rsa") ? 0 : 1)));
            configure(config);
            assertArrayEquals(store, PLAIN, new Pkcs7(envelope).decryptMessage());
        }
    }

    @Test
    public void rawEncryptionRoundTripsAndRefusesTooLongRsaData() throws Exception {
        for (Certificate cert : new Certificate[] {rsa, sm2}) {
            assertArrayEquals(PLAIN, cert.decryptRaw(cert.encryptRaw(PLAIN)));
        }
        // 2048 / 8 - 10 = 246 bytes is refused for the 2048-bit RSA key.
        assertEquals(TCAErrCode.ERR_PLAIN_RUNAWAY, errCode(() -> rsa.encryptRaw(new byte[2048 / 8 - 10])));
    }
}
