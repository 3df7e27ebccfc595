/*
 * Tests WebViewUtil's URL building and its disk cache of static files against an HttpServer on a
 * free loopback port. HEAD answers carry a fixed Last-Modified and a Content-Length but no body.
 * GET answers carry the body and are counted per path in mGets. .png paths get IMAGE and every
 * other path gets CSS. cacheFile names a cached file by the URL-safe Base64 of its URL.
 */
package ru.talriria.webposdisplay;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.util.Base64;
import android.webkit.WebResourceResponse;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Logger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class WebViewUtilTest {

    private static final Logger LOGGER = Logger.getLogger("WebViewUtilTest");
    private static final byte[] IMAGE = "png-bytes".getBytes(StandardCharsets.UTF_8);
    private static final byte[] CSS = "body { color: red; }".getBytes(StandardCharsets.UTF_8);

    private HttpServer mServer;
    private final Map<String, AtomicInteger> mGets = new ConcurrentHashMap<>();

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system choose a free port, which url() reads back. Backlog 0 asks for
        // the system default.
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mServer.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = path.endsWith(".png") ? IMAGE : CSS;
            exchange.getResponseHeaders().set("Last-Modified", "Tue, 01 Dec 2020 10:00:00 GMT");
            if (exchange.getRequestMethod().equals("HEAD")) {
                exchange.getResponseHeaders().set("Content-Length", Integer.toString(body.length));
                // A length of -1 tells HttpServer to send no body, as HEAD needs; the
                // Content-Length set above still gives the GET size.
                exchange.sendResponseHeaders(200, -1);
            } else {
                // Only GETs are counted, so HEAD requests made by the cache code never show in
                // mGets.
                mGets.computeIfAbsent(path, p -> new AtomicInteger()).incrementAndGet();
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        mServer.start();
    }

    @After
    public void tearDown() {
        mServer.stop(0);
    }

    @Test
    public void buildUrlReplacesTheTokenAndKeepsTheOtherParameters() {
        // Trace: token_key=old is dropped from the middle and token_key=new goes last. a and b
        // keep their order, and %20 stays encoded.
        assertEquals("https://pay.example.org/p?a=1&b=x%20y&token_key=new",
                WebViewUtil.buildUrl("https://pay.example.org/p?a=1&token_key=old&b=x%20y", "new"));
        // A file URL comes back unchanged with no token added, and an empty URL becomes
        // about:blank.
        assertEquals("file:///sdcard/page.html", WebViewUtil.buildUrl("file:///sdcard/page.html", "new"));
        assertEquals("about:blank", WebViewUtil.buildUrl("", "new"));
    }

    @Test
    public void bigStaticFilesAreStoredOnFirstLoadAndServedFromDiskLater() throws Exception {
        for (String name : new String[] {"/img/logo.png", "/css/site.css"}) {
            String url = url(name);
            File cached = cacheFile(url);
            // The first fetch returns null and the cache file only appears later, so the test
            // polls for it.
            assertNull(WebViewUtil.fetchUrlData(url, LOGGER));
            waitUntil(() -> cached.exists());

            WebResourceResponse response = WebViewUtil.fetchUrlData(url, LOGGER);
            assertEquals(name.endsWith(".png") ? "image/png" : "text/css", response.getMimeType());
            assertArrayEquals(name.endsWith(".png") ? IMAGE : CSS, response.getData().readAllBytes());
            // There is still one GET per path, so the second response came from the disk file and
            // not the server.
            assertEquals(1, mGets.get(name).get());
        }
        // A URL with a query gets null, and the server never saw a GET for /api/data, so it was
        // not fetched for caching.
        assertNull(WebViewUtil.fetchUrlData(url("/api/data?x=1"), LOGGER));
        assertNull(mGets.get("/api/data"));
    }

    @Test
    public void cleanerDropsChangedAndOldUncheckableFilesAndKeepsTheRest() throws Exception {
        File same = write(cacheFile(url("/img/logo.png")), IMAGE, System.currentTimeMillis());
        // IMAGE stored under the CSS URL gives 9 bytes on disk against the 20 the server reports.
        // Last-Modified is the same for every file, so only the size tells this file apart from
        // same, which holds the matching 9 bytes.
        File changed = write(cacheFile(url("/css/site.css")), IMAGE, System.currentTimeMillis());
        long fortyDaysAgo = System.currentTimeMillis() - 40L * 24 * 3600 * 1000;
        // These two names are not built by cacheFile, so only their age can decide: the
        // forty-day-old file must go and the fresh one must stay.
        File oldUnknown = write(new File(WebViewUtil.STATIC_CACHE_DIR, "0123456789abcdef0123456789abcdef"), IMAGE, fortyDaysAgo);
        File newUnknown = write(new File(WebViewUtil.STATIC_CACHE_DIR, "fedcba9876543210fedcba9876543210"), IMAGE,
                System.currentTimeMillis());

        CacheCleaner.clean();
        waitUntil(() -> ShadowLog.getLogs().stream().anyMatch(item -> item.msg.contains("Cache cleaned")));
        assertTrue(same.exists());
        assertFalse(changed.exists());
        assertFalse(oldUnknown.exists());
        assertTrue(newUnknown.exists());
    }

    private String url(String path) {
        return "http://localhost:" + mServer.getAddress().getPort() + path;
    }

    private static File cacheFile(String url) {
        return new File(WebViewUtil.STATIC_CACHE_DIR,
                Base64.encodeToString(url.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP | Base64.URL_SAFE));
    }

    private static File write(File file, byte[] data, long modified) throws Exception {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
        // setLastModified returns false when the time cannot be set; the age check depends on it,
        // so the test fails here rather than later.
        assertTrue(file.setLastModified(modified));
        return file;
    }

    /**
     * Polls up to 200 times at 50 ms, about 10 s, then asserts the condition once more so a
     * timeout fails the test.
     */
    private static void waitUntil(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }
}
