/*
 * Checks that TrustCAConfig reads a JSON array of CA entries, finds each entry by its subject DN
 * string and keeps the entries in array order.
 */
package cn.seltezo.api.cert;

import static cn.seltezo.api.cert.TestPki.*;
import static org.junit.Assert.*;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;

/** The trusted CA list read from a JSON array. */
public class TrustCAConfigTest {
    @Test
    public void trustedCasAreFoundBySubjectAndListedInOrder() throws Exception {
        // An entry that has only a cert must be refused with a JSONException.
        try {
            TrustCAConfig.getInstance(new JSONArray().put(new JSONObject().put("cert", TCAUtil.encode(RSA_CA.getEncoded()))));
            fail("an entry without checkStatus is refused");
        } catch (JSONException expected) {
        }
        // The cert is accepted both as bare Base64 and as PEM. checkStatus "true" reads as true,
        // while "TRUE" reads as false, as the asserts below show.
        JSONArray json = new JSONArray()
                .put(new JSONObject().put("cert", TCAUtil.encode(SM2_CA.getEncoded())).put("checkStatus", "true")
                        .put("checkMode", "crl").put("checkUrl", "http://127.0.0.1/sm2.crl"))
                .put(new JSONObject().put("cert", "-----BEGIN CERTIFICATE-----\n" + TCAUtil.encode(RSA_CA.getEncoded())
                        + "\n-----END CERTIFICATE-----").put("checkStatus", "TRUE").put("checkMode", "ocsp"));
        TrustCAConfig config = TrustCAConfig.getInstance(json);

        TrustCABean sm2 = config.getTrustCA("CN=SM2 Test CA,O=Seltezo,C=CN");
        assertTrue(sm2.getCheckStatus());
        assertEquals("crl", sm2.getCheckMode());
        assertEquals("http://127.0.0.1/sm2.crl", sm2.getCheckUrl().toString());
        assertArrayEquals(SM2_CA.getEncoded(), sm2.getCaCert().getEncoded());

        TrustCABean rsa = config.getTrustCA("CN=RSA Test CA,O=Seltezo,C=CN");
        assertFalse(rsa.getCheckStatus());
        // Two entries, held in the order of the JSON array.
        assertEquals(2, config.getTrustCALists().size());
        assertSame(sm2, config.getTrustCALists().get(0));
        assertSame(rsa, config.getTrustCALists().get(1));
        // An unknown subject gives null, not an exception.
        assertNull(config.getTrustCA("CN=Unknown"));
    }
}
