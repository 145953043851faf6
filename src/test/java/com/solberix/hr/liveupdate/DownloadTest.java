/*
 * Drives the plugin's download method over real HTTPS, against a local server that answers from
 * the SERVED map by request path and gives 404 for anything not in it. A held path blocks until a
 * latch is released, keeping one download running so an overlapping request can be seen. The tests
 * check that a downloaded bundle signed with the test key is refused, and that known seqs are
 * skipped. They also cover refusal of bad input, wrong URLs, overlaps and HTTP errors, and the
 * argument parsing in readDownloadArgs on its own.
 */
package com.solberix.hr.liveupdate;

import static com.solberix.hr.liveupdate.TestBundles.bundle;
import static com.solberix.hr.liveupdate.TestBundles.call;
import static com.solberix.hr.liveupdate.TestBundles.launch;
import static com.solberix.hr.liveupdate.TestBundles.sign;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;
import com.solberix.hr.MainActivity;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * download through the app, from cdn.vendor.example served by a local HTTPS server: the test hosts
 * file (surefire's -Djdk.net.hosts.file) points the name at this machine.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    /**
     * Request path to response body; concurrent because server threads read it while tests write
     * it.
     */
    private static final Map<String, byte[]> SERVED = new ConcurrentHashMap<>();
    /** The server answers /b/held.zip (with a 404) only once this is released. */
    private static final CountDownLatch HELD = new CountDownLatch(1);
    private static HttpsServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        // The same key store gives the server its certificate and the client its trust anchors, so
        // the client accepts the server's own certificate.
        char[] password = "changeit".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = DownloadTest.class.getResourceAsStream("/cdn.p12")) {
            keys.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance("SunX509");
        keyManagers.init(keys, password);
        TrustManagerFactory trust = TrustManagerFactory.getInstance("PKIX");
        trust.init(keys);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), trust.getTrustManagers(), null);
        // Sets the process-wide default, so the HttpsURLConnection the plugin opens uses this
        // trust.
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());

        // Binds the standard HTTPS port, so URLs that name no port reach this server. Backlog 0
        // leaves the queue length to the system.
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            try {
                if (path.equals("/b/held.zip")) HELD.await();
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            byte[] body = SERVED.get(path);
            // A length of -1 sends headers only, which fits the 404 with no body.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop(0);
    }

    /**
     * When sha256 is null the key is left out entirely, which lets a test send a request without
     * it.
     */
    private static JSObject data(String url, long seq, String sha256, String sig) {
        JSObject data = new JSObject().put("url", url).put("seq", seq).put("sig", sig);
        return sha256 == null ? data : data.put("sha256", sha256);
    }

    private static PluginCall download(MainActivity activity, JSObject data) throws Exception {
        return await(call(activity, "download", data));
    }

    /**
     * Polls every 20 ms, up to 500 times (about 10 seconds), until the call is resolved or
     * rejected. It returns the call either way, so a timeout shows up as null results in the
     * caller's assertions.
     */
    private static PluginCall await(PluginCall call) throws InterruptedException {
        for (int i = 0; i < 500 && call.getResolved() == null && call.getErrorCode() == null; i++) {
            Thread.sleep(20);
        }
        return call;
    }

    /**
     * The hash is correct and the signature is valid for the test key, yet the plugin refuses it
     * with BAD_SIGNATURE, so a bundle signed with any other key never becomes pending.
     */
    @Test
    public void downloadFetchesTheBundleAndHoldsItToTheVendorSignature() throws Exception {
        MainActivity activity = launch();
        File zip = bundle(RuntimeEnvironment.getApplication().getCacheDir(), 5);
        SERVED.put("/b/5.zip", Files.readAllBytes(zip.toPath()));
        String hex = BundleCore.sha256(zip);

        PluginCall call = download(activity,
                data("https://cdn.vendor.example/b/5.zip", 5, hex, sign(5, 0, hex)));
        assertEquals("BAD_SIGNATURE", call.getErrorCode());
        PluginCall state = call(activity, "getState", new JSObject());
        assertEquals(0, state.getResolved().getLong("pendingSeq"));
    }

    /**
     * Seq 1 is the built-in seq, so nothing is fetched and the call resolves with skip. A missing
     * sha256 is BAD_INPUT. A plain http scheme and a host with an extra suffix are both BAD_URL.
     */
    @Test
    public void downloadSkipsKnownSeqsAndRefusesBadInputUrlsOverlapsAndHttpErrors() throws Exception {
        MainActivity activity = launch();
        String missing = "https://cdn.vendor.example/b/missing.zip";

        PluginCall skip = download(activity, data(missing, 1, "00", "00"));
        assertEquals("skip", skip.getResolved().getString("status"));
        assertEquals("BAD_INPUT", download(activity, data(missing, 5, null, "00")).getErrorCode());
        assertEquals("BAD_URL",
                download(activity, data("http://cdn.vendor.example/b/5.zip", 5, "00", "00")).getErrorCode());
        assertEquals("BAD_URL",
                download(activity, data("https://cdn.vendor.example.net/b/5.zip", 5, "00", "00")).getErrorCode());

        // Not awaited: call returns while the download waits on the held path, so the plugin must
        // run downloads off the calling thread.
        PluginCall held = call(activity, "download",
                data("https://cdn.vendor.example/b/held.zip", 5, "00", "00"));
        // A second download while the first is running is refused as BUSY. Releasing the latch
        // then lets the first finish, and its 404 maps to HTTP_404.
        assertEquals("BUSY", download(activity, data(missing, 6, "00", "00")).getErrorCode());
        HELD.countDown();
        assertEquals("HTTP_404", await(held).getErrorCode());
    }

    /**
     * Builds a call with the given seq and an optional minNative, then parses it without
     * downloading anything.
     */
    private static LiveUpdatePlugin.DownloadArgs args(Object seq, Object minNative) throws Exception {
        JSObject data = new JSObject().put("url", "https://cdn.vendor.example/b/5.zip")
                .put("sha256", "00").put("sig", "00");
        data.put("seq", seq);
        if (minNative != null) data.put("minNative", minNative);
        return LiveUpdatePlugin.readDownloadArgs(new PluginCall(data));
    }

    @Test
    public void downloadArgsTakeWholePositiveSeqsAndAnIntMinNative() throws Exception {
        // A padded numeric string is trimmed to 42, a whole double 900.0 counts as 900, and an
        // absent minNative is 0. Refused inputs are: a fractional seq, a decimal string, seq 0, a
        // negative minNative, and a minNative of 3000000000, which is above the int range.
        assertEquals(42, args(" 42 ", null).seq);
        assertEquals(900, args(900.0, null).seq);
        assertEquals(0, args(5, null).minNative);
        for (Object[] bad : new Object[][] {{4.5, 0}, {"4.2", 0}, {0, 0}, {5, -1}, {5, 3000000000L}}) {
            assertEquals("BAD_INPUT",
                    assertThrows(BundleCore.Rejected.class, () -> args(bad[0], bad[1])).code);
        }
    }
}
