/*
 * Sends BROWSER and SECOND_BROWSER config events and checks the effect of each setting.
 * use_soft_render gives software layers, enable_hardware_keyboard gives a log line, and the
 * timeout is reported as 300 seconds with an empty page. The second browser's home page gets the
 * token, and check_webcashier with no payment app gives no_payments.
 */
package ru.talriria.webposdisplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.Host;

@RunWith(RobolectricTestRunner.class)
public class SetConfigTest {

    @Test
    public void browserAndSecondBrowserParametersTakeEffect() throws Exception {
        Host.addSecondScreen();
        try (Kiosk kiosk = new Kiosk()) {
            // Kiosk.config takes the browser name and then alternating keys and values; all four
            // settings go in one event.
            kiosk.send(Kiosk.config("BROWSER", "home_page_redirect_timeout", "300",
                    "enable_hardware_keyboard", "true", "use_soft_render", "true", "check_webcashier", "true"),
                    () -> kiosk.logged("Hardware keyboard enabled"));
            // use_soft_render shows up as View.LAYER_TYPE_SOFTWARE on the main WebView.
            assertEquals(View.LAYER_TYPE_SOFTWARE, kiosk.webView.getLayerType());
            // With no page shown, the tick reports the configured timeout in seconds.
            assertTrue(kiosk.waitFor(() -> kiosk.reported("BROWSER_TIMEOUT").stream()
                    .anyMatch(r -> r.contains("\"timeout\":300,\"url\":\"about:blank\""))));

            kiosk.send(Kiosk.config("SECOND_BROWSER", "home_page_url", "https://ads.example.org/home",
                    "use_soft_render", "true"), () -> kiosk.secondWebView() != null);
            // The second browser gets the same layer setting from its own config event.
            assertEquals(View.LAYER_TYPE_SOFTWARE, kiosk.secondWebView().getLayerType());

            // The home page waits for a token; check_webcashier without the payment app is no_payments.
            kiosk.send(Kiosk.redirect("https://pay.example.org/", "t1"),
                    () -> "https://ads.example.org/home?token_key=t1".equals(shadowOf(kiosk.secondWebView()).getLastLoadedUrl()));
            assertTrue(kiosk.waitFor(() -> kiosk.activity.getString(R.string.no_payments).equals(kiosk.oosMessage())));
        }
    }
}
