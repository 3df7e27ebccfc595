package ru.talriria.webposdisplay;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.ApiServer;
import stubs.Host;

@RunWith(RobolectricTestRunner.class)
public class EventDeliveryTest {

    private final ApiServer mServer;

    public EventDeliveryTest() throws Exception {
        mServer = new ApiServer(ApiServer.DEFAULT_PORT, "kiosk", "secret", System.out);
    }

    @After
    public void tearDown() throws Exception {
        mServer.close();
    }

    @Test
    public void queuedEventsReachTheActivityThroughTheLongPollAndTheIdPoll() {
        Host host = new Host("kiosk", "secret");
        WebView webView = Robolectric.buildActivity(WebViewActivity.class).setup().get().findViewById(R.id.webview);
        assertTrue(host.waitFor(() -> !mServer.getSession().isEmpty(), 60000, 1000));

        // Logged in, ApiService long-polls first.
        mServer.queueEvent(redirect("https://pay.example.org/a", "t1"));
        assertTrue(host.waitFor(() -> loaded(webView, "https://pay.example.org/a?token_key=t1"), 30000, 500));
        assertTrue(answered("pub/lp", "\"event_id\":1"));

        // The clock stops while the next long poll waits, so the id poll follows its empty answer.
        assertTrue(host.waitFor(mServer::isLongPollWaiting, 30000, 100));
        assertTrue(host.waitFor(() -> last().startsWith("pub/lp") && last().endsWith("-> "), 30000, 0));
        mServer.queueEvent(redirect("https://pay.example.org/b", "t2"));
        assertTrue(host.waitFor(() -> loaded(webView, "https://pay.example.org/b?token_key=t2"), 30000, 500));
        assertTrue(answered("get_terminal_event_handler_ids", "\"get_handler_event_dep_ids\":2"));
    }

    static String redirect(String url, String token) {
        return "{\"event_type\":\"BROWSER_REDIRECT\",\"data\":{\"redirect_url\":\"" + url
                + "\",\"token_key\":\"" + token + "\"}}";
    }

    private static boolean loaded(WebView webView, String url) {
        return url.equals(shadowOf(webView).getLastLoadedUrl());
    }

    private boolean answered(String method, String text) {
        return mServer.received().stream().anyMatch(r -> r.startsWith(method) && r.contains(text));
    }

    private String last() {
        List<String> received = mServer.received();
        return received.isEmpty() ? "" : received.get(received.size() - 1);
    }
}
