package cn.seltezo.api.cert;

import static cn.seltezo.api.cert.TestPki.*;
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.cert.X509CRL;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/** CRLContext and AddCrlContext: reading CRLs, the issuer check, the download thread. */
public class CrlContextTest {
    private static final X509CRL RSA_CRL = crl(RSA_CA, RSA_CA_KEY.getPrivate(), DAY, 0x1001);
    private static final X509CRL SM2_CRL = crl(SM2_CA, SM2_CA_KEY.getPrivate(), DAY, 0x2001);
    /** Requests to /flaky.crl fail until this many have been made. */
    private static final AtomicInteger FLAKY_REQUESTS = new AtomicInteger();
    private static HttpServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = serve(path -> path.equals("/rsa.crl") ? der(RSA_CRL)
                : path.equals("/sm2.pem") ? pem(SM2_CRL).getBytes(StandardCharsets.US_ASCII)
                : path.equals("/flaky.crl") && FLAKY_REQUESTS.incrementAndGet() > 1 ? der(SM2_CRL) : null);
    }

    @AfterClass
    public static void stopServer() {
        server.stop(0);
    }

    private static byte[] der(X509CRL crl) {
        try {
            return crl.getEncoded();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String pem(X509CRL crl) {
        return "-----BEGIN X509 CRL-----\r\n" + TCAUtil.encode(der(crl)).replaceAll("(.{64})", "$1\r\n")
                + "\r\n-----END X509 CRL-----\r\n";
    }

    private static String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Test
    public void readsDerAndPemCrlsFromFilesUrlsAndStreams() throws Exception {
        File dir = Files.createTempDirectory("crl").toFile();
        File derFile = new File(dir, "rsa.crl");
        Files.write(derFile.toPath(), der(RSA_CRL));
        File pemFile = new File(dir, "sm2.pem");
        Files.write(pemFile.toPath(), pem(SM2_CRL).getBytes(StandardCharsets.US_ASCII));

        assertEquals(RSA_CRL, CRLContext.getInstanceFromFile(derFile.getPath()));
        assertEquals(SM2_CRL, CRLContext.getInstanceFromFile(pemFile.getPath()));
        assertEquals(RSA_CRL, CRLContext.getInstanceFromURL(url("/rsa.crl")));
        assertEquals(SM2_CRL, CRLContext.getInstance(new ByteArrayInputStream(pem(SM2_CRL).getBytes(StandardCharsets.US_ASCII))));
        assertNull(CRLContext.getInstance(new ByteArrayInputStream(new byte[0])));

        assertEquals(SM2_CRL, AddCrlContext.getInstanceFromFile(pemFile.getPath()));
        assertEquals(RSA_CRL, AddCrlContext.getInstanceFromFile(derFile.getPath()));
        assertEquals(SM2_CRL, AddCrlContext.getInstanceFromURL(url("/sm2.pem")));
        assertEquals(RSA_CRL, AddCrlContext.getInstance(new ByteArrayInputStream(der(RSA_CRL))));
    }

    @Test
    public void crlIsIssuedByItsOwnCaOnly() {
        CRLContext context = new CRLContext();
        assertTrue(context.isCRLIssuedByLegalCA(RSA_CRL, RSA_CA));
        assertFalse(context.isCRLIssuedByLegalCA(RSA_CRL, SM2_CA));
        AddCrlContext addContext = new AddCrlContext();
        assertTrue(addContext.isCRLIssuedByLegalCA(SM2_CRL, SM2_CA));
        assertFalse(addContext.isCRLIssuedByLegalCA(SM2_CRL, RSA_CA));
    }

    private static X509CRL await(Callable<X509CRL> getter) throws Exception {
        for (int i = 0; i < 100; i++) {
            X509CRL crl = getter.call();
            if (crl != null) {
                return crl;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no CRL downloaded");
    }

    @Test
    public void crlContextDownloadsInTheBackgroundAndSavesTheCrl() throws Exception {
        CRLContext context = new CRLContext();
        context.setCaCert(RSA_CA);
        context.setCrlUrl(url("/rsa.crl"));
        File saved = new File(Files.createTempDirectory("crl").toFile(), "rsa.crl");
        context.setCrlFilePath(saved.getPath());
        context.setRetryPolicy(new int[] {1});
        assertEquals(RSA_CRL, await(context::getX509CRL));
        assertArrayEquals(der(RSA_CRL), Files.readAllBytes(saved.toPath()));
    }

    @Test
    public void addCrlContextRetriesAsItsPolicySays() throws Exception {
        AddCrlContext context = new AddCrlContext();
        context.setCaCert(SM2_CA);
        context.setAddCrlUrl(url("/flaky.crl"));
        File saved = new File(Files.createTempDirectory("crl").toFile(), "sm2.crl");
        context.setAddCrlFilePath(saved.getPath());
        context.setRetryPolicy(new int[] {1, 1});
        assertEquals(SM2_CRL, await(context::getX509AddCRL));
        assertEquals(2, FLAKY_REQUESTS.get());
        assertArrayEquals(der(SM2_CRL), Files.readAllBytes(saved.toPath()));
    }
}
