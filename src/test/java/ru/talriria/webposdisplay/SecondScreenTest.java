/*
 * Sets token t1 with a main-browser redirect, then drives the second screen with three checks.
 * SECOND_BROWSER_REDIRECT must load its URL with the token added. SECOND_BROWSER_EXEC_JS must
 * evaluate the code as a javascript: URL. The second browser's client must keep links on its own
 * origin with the token and leave other origins to the WebView.
 */
package ru.talriria.webposdisplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.Host;

@RunWith(RobolectricTestRunner.class)
public class SecondScreenTest {

    @Test
    public void secondScreenLoadsWithTheTokenRunsJavaScriptAndKeepsTheTokenOnItsOrigin() throws Exception {
        Host.addSecondScreen();
        try (Kiosk kiosk = new Kiosk()) {
            kiosk.send(Kiosk.redirect("https://pay.example.org/", "t1"), () -> kiosk.loaded("https://pay.example.org/?token_key=t1"));
            kiosk.send(Kiosk.event("SECOND_BROWSER_REDIRECT", "{\"redirect_url\":\"https://ads.example.org/show\"}"),
                    () -> kiosk.secondWebView() != null && kiosk.logged("WebView2:INFO Loaded: https://ads.example.org/show?token_key=t1"));
            WebView second = kiosk.secondWebView();

            kiosk.send(Kiosk.event("SECOND_BROWSER_EXEC_JS", "{\"js_code\":\"next()\"}"),
                    () -> "javascript:next()".equals(shadowOf(second).getLastEvaluatedJavascript()));

            WebViewClient client = shadowOf(second).getWebViewClient();
            // true means the client handled the load itself, here by reloading the URL with
            // ?token_key=t1. false, for another origin, lets the WebView load the link as given.
            assertTrue(client.shouldOverrideUrlLoading(second, "https://ads.example.org/page2"));
            assertEquals("https://ads.example.org/page2?token_key=t1", shadowOf(second).getLastLoadedUrl());
            assertFalse(client.shouldOverrideUrlLoading(second, "https://other.example.org/page2"));
        }
    }
}
