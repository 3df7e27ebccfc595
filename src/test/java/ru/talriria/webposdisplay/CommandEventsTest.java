/*
 * Sends command events to a running, logged-in kiosk through the stub server and waits for each
 * visible effect. Cache clearing deletes files in STATIC_CACHE_DIR and clears the WebView cache,
 * out of service shows the no_payments toast, and BROWSER_SET_TOKEN and PRINT_BILL are only
 * logged. BROWSER_RESTART finishes the activity.
 */
package ru.talriria.webposdisplay;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CommandEventsTest {

    @Test
    public void clearCacheOutOfServiceSetTokenUnknownAndRestart() throws Exception {
        try (Kiosk kiosk = new Kiosk()) {
            File cached = new File(WebViewUtil.STATIC_CACHE_DIR, "aW1n");
            // mkdirs returns false when the directory already exists, so this needs a fresh
            // directory.
            assertTrue(WebViewUtil.STATIC_CACHE_DIR.mkdirs() && cached.createNewFile());
            kiosk.send(Kiosk.event("BROWSER_CLEAR_CACHE", "{}"), () -> !cached.exists());
            assertTrue(shadowOf(kiosk.webView).wasClearCacheCalled());

            String noPayments = kiosk.activity.getString(R.string.no_payments);
            // The text is fetched from resources first so the comparison uses the same localised
            // string.
            kiosk.send(Kiosk.event("TERMINAL_OUT_OF_SERVICE", "{}"), () -> noPayments.equals(ShadowToast.getTextOfLatestToast()));
            kiosk.send(Kiosk.event("BROWSER_SET_TOKEN", "{}"), () -> kiosk.logged("Deprecated event: BROWSER_SET_TOKEN"));
            kiosk.send(Kiosk.event("PRINT_BILL", "{}"), () -> kiosk.logged("Event 'PRINT_BILL' not supported"));
            kiosk.send(Kiosk.event("BROWSER_RESTART", "{}"), kiosk.activity::isFinishing);
        }
    }
}
