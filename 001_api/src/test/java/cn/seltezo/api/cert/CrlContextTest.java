/*
 * Tests CRLContext and AddCrlContext against a local HTTP server that TestPki.serve starts once
 * for the class; its handler maps each request path to a DER or PEM CRL body, or to null. The
 * first tests call the static readers directly. The later ones set a CA certificate, URL, file
 * path and retry policy on a context, then poll its getter with await until a background download
 * delivers a CRL. The server and the two request counters are static and never reset, so the flaky
 * and expired paths each serve just one test.
 */
package cn.seltezo.api.cert;

import static cn.seltezo.api.cert.TestPki.*;
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.cert.X509CRL;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import cn.seltezo.api.util.Semaphore;

/** CRLContext and AddCrlContext: reading CRLs, the issuer check, the download thread. */
public class CrlContextTest {
    /**
     * Two valid CRLs from different CAs feed the readers, the issuer check and the downloads;
     * EXPIRED_CRL is served only at /expired.crl.
     */
    private static final X509CRL RSA_CRL = crl(RSA_CA, RSA_CA_KEY.getPrivate(), DAY, 0x1001);
    private static final X509CRL SM2_CRL = crl(SM2_CA, SM2_CA_KEY.getPrivate(), DAY, 0x2001);
    private static final X509CRL EXPIRED_CRL = crl(RSA_CA, RSA_CA_KEY.getPrivate(), -60000);
    /** Requests to /flaky.crl fail until this many have been made. */
    private static final AtomicInteger FLAKY_REQUESTS = new AtomicInteger();
    /**
     * Counts every /expired.crl request; incrementAndGet() > 0 always holds, so that condition
     * only counts and never withholds the CRL.
     */
    private static final AtomicInteger EXPIRED_REQUESTS = new AtomicInteger();
    private static HttpServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        // Each && keeps a counter from moving on another path. The first /flaky.crl request finds
        // its counter at 1 and falls through to null, and every later one gets the SM2 CRL. Any
        // path not listed gets null.
        server = serve(path -> path.equals("/rsa.crl") ? der(RSA_CRL)
                : path.equals("/sm2.pem") ? pem(SM2_CRL).getBytes(StandardCharsets.US_ASCII)
                : path.equals("/flaky.crl") && FLAKY_REQUESTS.incrementAndGet() > 1 ? der(SM2_CRL)
                : path.equals("/expired.crl") && EXPIRED_REQUESTS.incrementAndGet() > 0 ? der(EXPIRED_CRL) : null);
    }

    @AfterClass
    public static void stopServer() {
        server.stop(0);
    }

    /**
     * Wraps the checked encoding exception so the helper can be used in field initialisers and
     * lambdas.
     */
    private static byte[] der(X509CRL crl) {
        try {
            return crl.getEncoded();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Armors the DER as PEM with CRLF line ends and breaks the Base64 every 64 characters, so the
     * readers' PEM path sees real line breaks.
     */
    private static String pem(X509CRL crl) {
        return "-----BEGIN X509 CRL-----\r\n" + TCAUtil.encode(der(crl)).replaceAll("(.{64})", "$1\r\n")
                + "\r\n-----END X509 CRL-----\r\n";
    }

    /**
     * Builds URLs from the loopback address and the port the server is bound to.
     */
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
        // An empty stream gives null, not an exception.
        assertNull(CRLContext.getInstance(new ByteArrayInputStream(new byte[0])));

        assertEquals(SM2_CRL, AddCrlContext.getInstanceFromFile(pemFile.getPath()));
        assertEquals(RSA_CRL, AddCrlContext.getInstanceFromFile(derFile.getPath()));
        assertEquals(SM2_CRL, AddCrlContext.getInstanceFromURL(url("/sm2.pem")));
        assertEquals(RSA_CRL, AddCrlContext.getInstance(new ByteArrayInputStream(der(RSA_CRL))));
    }

    /** A server that accepts the connection and never answers. */
    @Test(timeout = 60000)
    public void silentServerTimesOut() throws Exception {
        // Backlog 1 on loopback: the system queues the connection, but it is never accepted or
        // answered, so only a read timeout can end each download. The 60 s test timeout bounds the
        // wait.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            String url = "http://127.0.0.1:" + silent.getLocalPort() + "/";
            for (Callable<X509CRL> download : Arrays.<Callable<X509CRL>>asList(() -> CRLContext.getInstanceFromURL(url),
                    () -> AddCrlContext.getInstanceFromURL(url))) {
                try {
                    download.call();
                    // Any return, null included, fails the test; only SocketTimeoutException
                    // passes.
                    fail("no answer is no CRL");
                } catch (SocketTimeoutException expected) {
                }
            }
        }
    }

    @Test
    public void aSecondWriterWaitsForTheFirst() throws Exception {
        // The main thread holds the lock. The second thread must still be blocked after 300 ms and
        // must finish within 5 s of the unlock.
        Semaphore semaphore = new Semaphore();
        semaphore.lock();
        Thread second = new Thread(() -> {
            try {
                semaphore.lock();
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        });
        second.start();
        second.join(300);
        assertTrue(second.isAlive());
        semaphore.unlock();
        second.join(5000);
        assertFalse(second.isAlive());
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

    /**
     * Polls up to 100 times, 100 ms apart, so a download gets about 10 s before the
     * AssertionError.
     */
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
        // The saved file must hold exactly the DER bytes that were served.
        assertArrayEquals(der(RSA_CRL), Files.readAllBytes(saved.toPath()));
    }

    @Test
    public void addCrlContextRetriesAsItsPolicySays() throws Exception {
        AddCrlContext context = new AddCrlContext();
        context.setCaCert(SM2_CA);
        context.setAddCrlUrl(url("/flaky.crl"));
        File saved = new File(Files.createTempDirectory("crl").toFile(), "sm2.crl");
        context.setAddCrlFilePath(saved.getPath());
        // With {1, 1} the first request gets null and the second gets the CRL, so the counter ends
        // at exactly 2.
        context.setRetryPolicy(new int[] {1, 1});
        assertEquals(SM2_CRL, await(context::getX509AddCRL));
        assertEquals(2, FLAKY_REQUESTS.get());
        assertArrayEquals(der(SM2_CRL), Files.readAllBytes(saved.toPath()));
    }

    /**
     * Counts live AddCrlDownloadThread instances in the whole JVM, so the test compares against
     * the count taken before it starts.
     */
    private static long downloadThreads() {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof AddCrlDownloadThread).count();
    }

    @Test
    public void addCrlContextKeepsOneTimingDownloadThread() throws Exception {
        long before = downloadThreads();
        AddCrlContext context = new AddCrlContext();
        context.setCaCert(RSA_CA);
        context.setAddCrlUrl(url("/rsa.crl"));
        context.setAddCrlFilePath(new File(Files.createTempDirectory("crl").toFile(), "rsa.crl").getPath());
        context.setRetryPolicy(new int[] {1});
        assertEquals(RSA_CRL, await(context::getX509AddCRL));
        // Five more getter calls after the first CRL must start no new thread, so the count grows
        // by exactly one.
        for (int i = 0; i < 5; i++) {
            context.getX509AddCRL();
        }
        assertEquals(before + 1, downloadThreads());
    }

    @Test
    public void crlPastItsNextUpdateIsFetchedAgainAfterTheRetryInterval() throws Exception {
        AddCrlContext context = new AddCrlContext();
        context.setCaCert(RSA_CA);
        context.setAddCrlUrl(url("/expired.crl"));
        context.setAddCrlFilePath(new File(Files.createTempDirectory("crl").toFile(), "expired.crl").getPath());
        context.setRetryPolicy(new int[] {1});
        context.getX509AddCRL();
        // Waits for a second request to /expired.crl, giving up after 50 checks about 100 ms
        // apart, roughly 5 s.
        for (int i = 0; EXPIRED_REQUESTS.get() < 2; i++) {
            assertTrue("no second download", i < 50);
            Thread.sleep(100);
        }
    }
}
