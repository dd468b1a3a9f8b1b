/*
 * Runs Certificate.verify under four revocation settings and checks the result or the TCAErrCode
 * it throws. The settings are none, a CRL, a CRL with a delta, and OCSP. One JDK HttpServer on
 * loopback is started for the whole class and serves whatever bytes a test stores in BODIES under
 * a path, so each CRL and each replayed OCSP response is fetched over real HTTP. Every test first
 * calls configure with its own trust list and builds its Certificate objects after that. The OCSP
 * test also starts openssl as a live responder and stops it in a finally block.
 */
package cn.seltezo.api.cert;

import static cn.seltezo.api.cert.TestPki.*;
import static org.junit.Assert.*;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/** Certificate status: no revocation check, CRL, CRL with delta, OCSP; the servers run on loopback. */
public class VerifyTest {
    /**
     * Error codes that verify reports while the CRL downloader holds no usable CRL. verifyWithCrl
     * retries on these codes, and the failure test expects one of them.
     */
    private static final List<Integer> THREAD_STATES = Arrays.asList(TCAErrCode.ERR_CRL_THREADRUNNING,
            TCAErrCode.ERR_CRL_THREADWAITING, TCAErrCode.ERR_CRL_THREADERROR, TCAErrCode.ERR_CRL_THREADSTOP);
    /**
     * Maps a request path to a response body. Each test writes here on its own thread while the
     * server threads read, so the map must be concurrent. Each test uses its own paths, so entries
     * left over from earlier tests do no harm.
     */
    private static final Map<String, byte[]> BODIES = new ConcurrentHashMap<>();
    private static HttpServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        // BODIES::get is looked up on every request, so bodies stored after startup are still
        // served.
        server = serve(BODIES::get);
    }

    @AfterClass
    public static void stopServer() {
        server.stop(0);
    }

    /**
     * Uses the port the server was actually bound to, so the configured URLs always reach it.
     */
    private static String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * The subject name carries the serial in decimal. For example, serial 0x3101 gives "CN=user
     * 12545", which is the subject the OCSP index file lists. The new key uses the same algorithm
     * as the CA's key, so an SM2 CA issues an SM2 user.
     */
    private static X509Certificate user(X509Certificate ca, KeyPair caKeys, long serial) {
        return issue("CN=user " + serial, keys(ca.getPublicKey().getAlgorithm()).getPublic(), ca,
                caKeys.getPrivate(), serial, -DAY, 30 * DAY, SIGN, null);
    }

    private static Certificate cert(X509Certificate x509) throws Exception {
        return new Certificate(x509.getEncoded());
    }

    /**
     * A trust entry that turns on revocation checking with the given mode ("crl" or "crlex"),
     * reads the CRL from the loopback path and keeps downloaded files in saveDir.
     */
    private static JSONObject crlEntry(X509Certificate ca, String mode, String basePath, File saveDir) throws Exception {
        return trustEntry(ca).put("checkRevoke", true).put("checkMode", mode).put("baseUrl", url(basePath))
                .put("savePath", saveDir.getPath()).put("retryPolicy", new JSONArray().put(1));
    }

    /**
     * Replaces the whole trustCA array of the standard configuration, so only the entries given
     * here are trusted for later verify calls.
     */
    private static void configureTrust(JSONObject... entries) throws Exception {
        configure(standardConfig().put("trustCA", new JSONArray(Arrays.asList(entries))));
    }

    /** verify() once the downloader holds its CRL; the last downloader state after ten seconds. */
    private static boolean verifyWithCrl(Certificate cert) throws Exception {
        // Makes up to 101 attempts with 100 ms between them, about ten seconds in all. Any other
        // error code is thrown at once, and at i == 100 the last thread-state error is thrown.
        for (int i = 0; ; i++) {
            try {
                return cert.verify();
            } catch (CertApiException e) {
                if (!THREAD_STATES.contains(e.getErrCode()) || i == 100) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
    }

    @Test
    public void withoutRevocationCheckTheDateAndTheCaSignatureDecide() throws Exception {
        configure(standardConfig());
        Certificate rsa = cert(RSA_USER);
        assertTrue(rsa.verify(new Date()));
        assertTrue(cert(SM2_USER).verify(new Date()));
        assertEquals(TCAErrCode.ERR_CERT_NOTYETVALID, errCode(() -> rsa.verify(new Date(System.currentTimeMillis() - 2 * DAY))));
        // Without a revocation check, a date 400 days ahead is expected to give ERR_CERT_EXCEPTION
        // rather than a dedicated expiry code.
        assertEquals(TCAErrCode.ERR_CERT_EXCEPTION, errCode(() -> rsa.verify(new Date(System.currentTimeMillis() + 400 * DAY))));
        // Names SM2_CA as the issuer but signs with a fresh SM2 key, so the CA signature check
        // fails.
        Certificate forged = cert(issue("CN=forged", keys("SM2").getPublic(), SM2_CA, keys("SM2").getPrivate(), 0x66,
                -DAY, DAY, SIGN, null));
        assertEquals(TCAErrCode.ERR_CERT_BADSIGN, errCode(() -> forged.verify(new Date())));
        KeyPair otherCaKeys = keys("RSA");
        // The issuer is null and the certificate is signed with its own key. This CA is never
        // configured, so verify finds no trusted CA for its users.
        X509Certificate otherCa = issue("CN=Other CA", otherCaKeys.getPublic(), null, otherCaKeys.getPrivate(), 3,
                -DAY, DAY, TestPki.SIGN, null);
        Certificate stranger = cert(user(otherCa, otherCaKeys, 0x67));
        assertEquals(TCAErrCode.ERR_NOFOUND_TRUSTCA, errCode(() -> stranger.verify(new Date())));
    }

    @Test
    public void crlModeRevokesAndSavesTheCrl() throws Exception {
        X509Certificate good = user(RSA_CA, RSA_CA_KEY, 0x1101);
        X509Certificate revoked = user(RSA_CA, RSA_CA_KEY, 0x1102);
        // Lists serial 0x1102 as revoked, so only the second user should fail.
        BODIES.put("/rsa.crl", crl(RSA_CA, RSA_CA_KEY.getPrivate(), DAY, 0x1102).getEncoded());
        File saveDir = Files.createTempDirectory("crl").toFile();
        configureTrust(crlEntry(RSA_CA, "crl", "/rsa.crl", saveDir));
        assertTrue(verifyWithCrl(cert(good)));
        assertFalse(verifyWithCrl(cert(revoked)));
        // The downloaded CRL must be saved byte for byte as 1_BASE.crl inside savePath.
        assertArrayEquals(BODIES.get("/rsa.crl"), Files.readAllBytes(new File(saveDir, "1_BASE.crl").toPath()));
    }

    @Test
    public void crlExModeChecksTheDeltaToo() throws Exception {
        X509Certificate good = user(SM2_CA, SM2_CA_KEY, 0x2101);
        X509Certificate revokedInBase = user(SM2_CA, SM2_CA_KEY, 0x2102);
        X509Certificate revokedInDelta = user(SM2_CA, SM2_CA_KEY, 0x2103);
        String base = TCAUtil.encode(crl(SM2_CA, SM2_CA_KEY.getPrivate(), DAY, 0x2102).getEncoded());
        BODIES.put("/sm2.crl", ("-----BEGIN X509 CRL-----\n" + base + "\n-----END X509 CRL-----\n")
                .getBytes(StandardCharsets.US_ASCII));
        BODIES.put("/sm2delta.crl", TCAUtil.encode(crl(SM2_CA, SM2_CA_KEY.getPrivate(), DAY, 0x2103).getEncoded())
                .getBytes(StandardCharsets.US_ASCII));
        // "crlex" also fetches deltaUrl. A serial revoked only in the delta must therefore be
        // rejected too.
        configureTrust(crlEntry(SM2_CA, "crlex", "/sm2.crl", Files.createTempDirectory("crl").toFile())
                .put("deltaUrl", url("/sm2delta.crl")));
        assertTrue(verifyWithCrl(cert(good)));
        assertFalse(verifyWithCrl(cert(revokedInBase)));
        assertFalse(verifyWithCrl(cert(revokedInDelta)));
    }

    @Test
    public void withoutAValidCrlTheDownloaderStateIsReported() throws Exception {
        KeyPair impostor = keys("SM2");
        // This CRL names SM2_CA but is signed by another key. The RSA entry points at a path that
        // has no body, so neither CA ever gets a valid CRL.
        BODIES.put("/forged.crl", crl(SM2_CA, impostor.getPrivate(), DAY).getEncoded());
        configureTrust(crlEntry(SM2_CA, "crl", "/forged.crl", Files.createTempDirectory("crl").toFile()),
                crlEntry(RSA_CA, "crl", "/missing.crl", Files.createTempDirectory("crl").toFile()));
        // Gives both downloaders time to try and fail. verify is then expected to report one of
        // the thread states rather than a result.
        Thread.sleep(1500);
        assertTrue(THREAD_STATES.contains(errCode(() -> cert(SM2_USER).verify())));
        assertTrue(THREAD_STATES.contains(errCode(() -> cert(RSA_USER).verify())));
    }

    private static File pem(File dir, String name, String type, byte[] der) throws Exception {
        File file = new File(dir, name);
        // Breaks the Base64 into 64-character lines. For example, 130 characters become lines of
        // 64, 64 and 2.
        String b64 = TCAUtil.encode(der).replaceAll("(.{64})", "$1\n");
        Files.write(file.toPath(), ("-----BEGIN " + type + "-----\n" + b64 + "\n-----END " + type + "-----\n")
                .getBytes(StandardCharsets.US_ASCII));
        return file;
    }

    private static void run(List<String> command) throws Exception {
        // The combined output is read to the end before waitFor, so the process cannot block on a
        // full pipe. That output becomes the assertion message when the exit code is not 0.
        Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
        byte[] out = TCAUtil.readIS2Byte(p.getInputStream());
        assertEquals(new String(out, StandardCharsets.UTF_8), 0, p.waitFor());
    }

    /**
     * An RSA sub-CA, whose issuer is not its subject, answers for itself with SHA-256 (openssl 3.0 signs SM2 responses
     * with an empty SM2 ID, which the check does not use).
     */
    @Test
    public void ocspModeAsksAnOpensslResponder() throws Exception {
        KeyPair subCaKeys = keys("RSA");
        X509Certificate subCa = issue("CN=OCSP Sub CA", subCaKeys.getPublic(), RSA_CA, RSA_CA_KEY.getPrivate(), 4,
                -DAY, 3650 * DAY, TestPki.SIGN, null);
        X509Certificate good = user(subCa, subCaKeys, 0x3101);
        X509Certificate revoked = user(subCa, subCaKeys, 0x3102);
        File dir = Files.createTempDirectory("ocsp").toFile();
        File index = new File(dir, "index.txt");
        Files.write(index.toPath(), ("V\t351231235959Z\t\t3101\tunknown\t/CN=user 12545\n"
                + "R\t351231235959Z\t200101000000Z\t3102\tunknown\t/CN=user 12546\n").getBytes(StandardCharsets.US_ASCII));
        File caPem = pem(dir, "ca.pem", "CERTIFICATE", subCa.getEncoded());
        File keyPem = pem(dir, "ca.key", "PRIVATE KEY", subCaKeys.getPrivate().getEncoded());
        int port;
        // Takes a free ephemeral port and releases it so that openssl can bind it.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        // These responder arguments are shared by the listening daemon and by the one-shot answer
        // below.
        List<String> responder = Arrays.asList("openssl", "ocsp", "-index", index.getPath(), "-CA", caPem.getPath(),
                "-rsigner", caPem.getPath(), "-rkey", keyPem.getPath(), "-rmd", "sha256");
        List<String> daemon = new ArrayList<>(responder);
        daemon.addAll(Arrays.asList("-port", String.valueOf(port)));
        File log = new File(dir, "responder.log");
        // Output goes to a file so the loop below can poll it for the listening message.
        Process openssl = new ProcessBuilder(daemon).redirectErrorStream(true).redirectOutput(log).start();
        try {
            // A connection that sends nothing would hold the responder, so its log says when it listens.
            for (int i = 0; !new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8)
                    .contains("waiting for OCSP client connections"); i++) {
                assertTrue("responder did not start", i < 100);
                Thread.sleep(100);
            }
            configureTrust(trustEntry(subCa).put("checkRevoke", true).put("checkMode", "ocsp")
                    .put("url", "http://127.0.0.1:" + port + "/"));
            assertTrue(cert(good).verify());
            // The revoked serial is expected to come back as ERR_CERT_NOTYETVALID.
            assertEquals(TCAErrCode.ERR_CERT_NOTYETVALID, errCode(() -> cert(revoked).verify()));
        } finally {
            openssl.destroy();
        }

        // A response to another request, with its own nonce, replayed by a server of the test's.
        File req = new File(dir, "req.der");
        File resp = new File(dir, "resp.der");
        // Builds a request for serial 0x3101 outside the library.
        run(Arrays.asList("openssl", "ocsp", "-issuer", caPem.getPath(), "-serial", "0x3101", "-reqout", req.getPath()));
        List<String> answer = new ArrayList<>(responder);
        answer.addAll(Arrays.asList("-reqin", req.getPath(), "-respout", resp.getPath()));
        // Uses -reqin and -respout to answer that saved request once, without listening, and write
        // the response to a file.
        run(answer);
        BODIES.put("/replay", Files.readAllBytes(resp.toPath()));
        configureTrust(trustEntry(subCa).put("checkRevoke", true).put("checkMode", "ocsp").put("url", url("/replay")));
        // The served response answers another request, so its nonce cannot match the library's
        // request and verify is expected to report ERR_BAD_NONCE.
        assertEquals(TCAErrCode.ERR_BAD_NONCE, errCode(() -> cert(good).verify()));
    }
}
