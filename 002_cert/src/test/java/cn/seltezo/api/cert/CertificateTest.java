/*
 * Tests that Certificate reads RSA and SM2 certificates from DER bytes, Base64 and PEM, and that
 * its signing methods make PKCS#7 and raw signatures that Pkcs7 and verifyRaw accept only for the
 * signed data. Before each test, setUp runs TestPki.configure on a fresh standard configuration. A
 * test that reconfigures, such as the signQ7 one, therefore does not carry that setting into the
 * next. The fixtures wrap the user certificates whose private keys sit in the "rsa" and "sm2"
 * stores, which is what lets them sign.
 */
package cn.seltezo.api.cert;

import static cn.seltezo.api.cert.TestPki.*;
import static org.junit.Assert.*;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import org.bouncycastle.asn1.x509.KeyUsage;
import org.junit.Before;
import org.junit.Test;

/** Reading certificates, signing and verifying: raw and PKCS#7, RSA and SM2. */
public class CertificateTest {
    private static final byte[] PLAIN = "plain text".getBytes(StandardCharsets.UTF_8);

    private Certificate rsa;
    private Certificate sm2;

    @Before
    public void setUp() throws Exception {
        configure(standardConfig());
        // rsa is built from DER bytes and sm2 from a Base64 string, so both constructor inputs are
        // used on every run.
        rsa = new Certificate(RSA_USER.getEncoded());
        sm2 = new Certificate(TCAUtil.encode(SM2_USER.getEncoded()));
    }

    @Test
    public void readsRsaAndSm2Certificates() throws Exception {
        String pem = "-----BEGIN CERTIFICATE-----\n" + rsa.toBase64() + "\n-----END CERTIFICATE-----\n";
        Certificate fromPem = new Certificate(pem);
        // The serial 0x1001 given in TestPki comes back as the hexadecimal string "1001". The
        // names come back in the reverse of the order written there, joined by ", ".
        assertEquals("1001", fromPem.serialNumber());
        assertEquals("CN=rsa user, O=Seltezo", fromPem.subject());
        assertEquals("CN=RSA Test CA, O=Seltezo, C=CN", fromPem.issuer());
        assertEquals(RSA_USER.getNotBefore(), fromPem.notBefore());
        assertEquals(RSA_USER.getNotAfter(), fromPem.notAfter());
        assertEquals(Arrays.asList("digitalSignature", "nonRepudiation", "keyEncipherment", "dataEncipherment",
                "contentCommitment"), Arrays.asList(fromPem.keyUsage()));
        assertArrayEquals(new String[] {"serverAuth", "clientAuth"}, fromPem.extededKeyUsage());
        assertEquals("http://crl.test/rsa.crl", fromPem.crlUrl());
        assertEquals("SHA256WITHRSA", fromPem.signAlg());
        assertEquals("RSA", fromPem.publicKeyAlg());
        assertEquals(2048, fromPem.publicKeySize());
        assertEquals(TCAUtil.encode(RSA_USER.getEncoded()), fromPem.toBase64());

        assertEquals("2001", sm2.serialNumber());
        assertEquals("SM2", sm2.publicKeyAlg());
        assertEquals(256, sm2.publicKeySize());
        assertEquals("SM3WITHSM2", sm2.signAlg());
        // Of the two users, only the RSA one was issued with a CRL distribution point.
        assertNull(sm2.crlUrl());
    }

    @Test
    public void keyUsageNamesEveryBitDecipherOnlyIncluded() throws Exception {
        KeyPair keys = keys("SM2");
        // decipherOnly is bit 8 of the X.509 KeyUsage bit string, the only bit past its first
        // byte. The expected names follow bit order (keyAgreement 4, cRLSign 6, encipherOnly 7,
        // decipherOnly 8), not the order the flags are OR-ed.
        X509Certificate cert = issue("CN=usage", keys.getPublic(), SM2_CA, SM2_CA_KEY.getPrivate(), 9, -DAY, DAY,
                KeyUsage.keyAgreement | KeyUsage.encipherOnly | KeyUsage.decipherOnly | KeyUsage.cRLSign, null);
        assertEquals(Arrays.asList("keyAgreement", "cRLSign", "encipherOnly", "decipherOnly"),
                Arrays.asList(new Certificate(cert.getEncoded()).keyUsage()));
    }

    @Test
    public void signP7WithContentVerifies() throws Exception {
        for (Certificate cert : new Certificate[] {rsa, sm2}) {
            Pkcs7 p7 = new Pkcs7(cert.signP7(PLAIN));
            assertArrayEquals(PLAIN, p7.contentMessage());
            // verify() checks the embedded content and returns the signer's Certificate, compared
            // here by serial number.
            assertEquals(cert.serialNumber(), p7.verify().serialNumber());
            assertEquals(1, p7.getCerts().size());
            assertEquals(cert.serialNumber(), p7.getCerts().get(0).serialNumber());
        }
    }

    @Test
    public void detachedSignatureVerifiesOnlyWithItsPlainText() throws Exception {
        // Passing false leaves the content out, so the signature is detached and contentMessage
        // below is null.
        String b64 = TCAUtil.encode(rsa.signP7(PLAIN, false));
        // The replaceAll inserts a line break after every 64 characters, giving a wrapped PEM
        // body.
        String pem = "-----BEGIN PKCS7-----\n" + b64.replaceAll("(.{64})", "$1\n") + "\n-----END PKCS7-----";
        Pkcs7 p7 = new Pkcs7(pem);
        assertNull(p7.contentMessage());
        // verify() has no text to check a detached signature against, so it throws. verify(byte[])
        // returns null on a mismatch rather than throwing.
        assertEquals(TCAErrCode.ERR_PKCS7_VERIFY_NOPLAIN, errCode(p7::verify));
        assertEquals(rsa.serialNumber(), p7.verify(PLAIN).serialNumber());
        assertNull(p7.verify("changed".getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    public void sm2SignsAttributesOnlyWhenSignQ7IsTrue() throws Exception {
        byte[] changed = "changed".getBytes(StandardCharsets.UTF_8);
        Pkcs7 plainSig = new Pkcs7(sm2.signP7(PLAIN, false));
        assertNull(plainSig.verify(changed));

        // The sm2 fixture still signs after reconfiguring, since the new standard configuration
        // again stores SM2_USER_KEY.
        configure(standardConfig().put("signQ7", "TRUE"));
        Pkcs7 withAttrs = new Pkcs7(sm2.signP7(PLAIN, false));
        assertEquals(sm2.serialNumber(), withAttrs.verify(PLAIN).serialNumber());
        // With signed attributes present, a digest mismatch throws ERR_PKCS7_MD_VERIFY instead of
        // returning null as at the top of this test.
        assertEquals(TCAErrCode.ERR_PKCS7_MD_VERIFY, errCode(() -> withAttrs.verify(changed)));
    }

    @Test
    public void signLogondataSignsThePrefixedText() throws Exception {
        Pkcs7 p7 = new Pkcs7(sm2.signLogondata("user1"));
        // "user1" is signed as "LOGONDATA:user1".
        assertEquals("LOGONDATA:user1", new String(p7.contentMessage(), StandardCharsets.UTF_8));
        assertEquals(sm2.serialNumber(), p7.verify().serialNumber());
    }

    @Test
    public void rawSignatureVerifiesOnlyForTheSignedData() throws Exception {
        for (Certificate cert : new Certificate[] {rsa, sm2}) {
            byte[] sig = cert.signRaw(PLAIN);
            assertTrue(cert.verifyRaw(sig, PLAIN));
            assertFalse(cert.verifyRaw(sig, "changed".getBytes(StandardCharsets.UTF_8)));
        }
    }

    @Test
    public void signingRefusals() throws Exception {
        // An SM3 digest is refused for an RSA key.
        assertEquals(TCAErrCode.ERR_INVALID_ALGPARAMET, errCode(() -> rsa.signP7(PLAIN, true, "SM3")));
        // The certificate is issued for a fresh key pair that no store holds, so signing finds no
        // private key.
        X509Certificate keyless = issue("CN=no key", keys("SM2").getPublic(), SM2_CA, SM2_CA_KEY.getPrivate(), 7,
                -DAY, DAY, SIGN, null);
        Certificate nowhere = new Certificate(keyless.getEncoded());
        assertEquals(TCAErrCode.ERR_NOFOUND_PRIKEY, errCode(() -> nowhere.signP7(PLAIN)));
        Pkcs7 envelope = new Pkcs7(rsa.encryptP7(PLAIN));
        assertEquals(TCAErrCode.ERR_BAD_PKCS7TYPE, errCode(envelope::verify));
    }

    @Test
    public void certificateOfAnUnlicensedIssuerIsRefused() throws Exception {
        // The rule is matched against the issuer string. The RSA CA's "CN=RSA Test CA, ..." starts
        // with the pattern and the SM2 CA's does not, so the constructor itself refuses the SM2
        // user.
        setLicRule("CN=RSA Test CA.*");
        assertEquals("1001", new Certificate(RSA_USER.getEncoded()).serialNumber());
        assertEquals(TCAErrCode.ERR_CERT_UNLIC, errCode(() -> new Certificate(SM2_USER.getEncoded())));
    }
}
