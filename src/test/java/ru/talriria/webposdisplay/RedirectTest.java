/*
 * Drives both browsers with a second screen present. A config event gives the second browser a
 * home page, and a redirect with token t1 reloads both pages with that token. Camera requests are
 * then granted per browser origin. A POST redirect is checked for its body, its load URL and a
 * single POST report.
 */
package ru.talriria.webposdisplay;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;

import stubs.Host;
import stubs.ShadowHostWebView;

@RunWith(RobolectricTestRunner.class)
public class RedirectTest {

    @Test
    public void getAndPostRedirectsCarryTheTokenAndANewTokenReachesTheSecondScreen() throws Exception {
        Host.addSecondScreen();
        try (Kiosk kiosk = new Kiosk()) {
            kiosk.send(Kiosk.config("SECOND_BROWSER", "home_page_url", "https://ads.example.org/home"),
                    () -> kiosk.secondWebView() != null);

            // The URL already holds token_key=old. The expected load keeps lang=ru and puts
            // token_key=t1 in place of the old value.
            kiosk.send(Kiosk.redirect("https://pay.example.org/menu?lang=ru&token_key=old", "t1"),
                    () -> kiosk.loaded("https://pay.example.org/menu?lang=ru&token_key=t1"));
            // The home page was configured without a token; after the redirect the second browser
            // reloads it with ?token_key=t1 appended.
            assertTrue(kiosk.waitFor(() -> "https://ads.example.org/home?token_key=t1"
                    .equals(shadowOf(kiosk.secondWebView()).getLastLoadedUrl())));
            // Camera or microphone: only the origin of the page that the app opened in that browser.
            WebChromeClient client = shadowOf(kiosk.webView).getWebChromeClient();
            WebChromeClient secondClient = shadowOf(kiosk.secondWebView()).getWebChromeClient();
            // Each browser grants only its own page's origin. The main browser grants
            // pay.example.org, the second grants ads.example.org, and each denies the other's
            // origin.
            assertEquals("granted", ask(client, "https://pay.example.org"));
            assertEquals("denied", ask(client, "https://other.example.org"));
            assertEquals("granted", ask(secondClient, "https://ads.example.org"));
            assertEquals("denied", ask(secondClient, "https://pay.example.org"));

            // The POST redirect gives no token_key, yet the expected load URL has token_key=t1,
            // while the report checked below names the URL without it.
            kiosk.send(Kiosk.event("BROWSER_REDIRECT", "{\"redirect_url\":\"https://pay.example.org/pay\","
                    + "\"method\":\"POST\",\"params\":\"sum=100\"}"),
                    () -> kiosk.loaded("https://pay.example.org/pay?token_key=t1"));
            ShadowHostWebView shadow = Shadow.extract(kiosk.webView);
            assertArrayEquals("sum=100".getBytes(StandardCharsets.UTF_8), shadow.getLastPostData());
            assertTrue(kiosk.waitFor(() -> kiosk.reported("BROWSER_OPEN_LINK").stream()
                    .anyMatch(r -> r.contains("\"method\":\"POST\",\"url\":\"https:\\/\\/pay.example.org\\/pay\""))));
            // Exactly one report contains POST, so the POST load is not reported a second time.
            assertEquals(1, kiosk.reported("BROWSER_OPEN_LINK").stream().filter(r -> r.contains("POST")).count());
        }
    }

    /**
     * Sends a video-capture request from origin and returns "granted", "denied", or "none" if the
     * client called neither during onPermissionRequest. The one-element array lets the anonymous
     * class write the result.
     */
    private static String ask(WebChromeClient client, String origin) {
        String[] answer = {"none"};
        client.onPermissionRequest(new PermissionRequest() {
            @Override
            public Uri getOrigin() {
                return Uri.parse(origin);
            }

            @Override
            public String[] getResources() {
                return new String[] {PermissionRequest.RESOURCE_VIDEO_CAPTURE};
            }

            @Override
            public void grant(String[] resources) {
                answer[0] = "granted";
            }

            @Override
            public void deny() {
                answer[0] = "denied";
            }
        });
        return answer[0];
    }
}
