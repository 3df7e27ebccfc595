/*
 * Checks how finished page loads in the main browser are reported. Each finish is reported once as
 * BROWSER_OPEN_LINK, a second load of the same URL adds no report, and finishing a data: URL never
 * adds one. A different URL afterwards gives the second report.
 */
package ru.talriria.webposdisplay;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class OpenLinkTest {

    @Test
    public void finishedLoadsAreReportedOnceAndDataUrlsNever() throws Exception {
        try (Kiosk kiosk = new Kiosk()) {
            kiosk.send(Kiosk.redirect("https://pay.example.org/a", "t1"), () -> kiosk.reported("BROWSER_OPEN_LINK").size() == 1);
            // The same redirect again. The condition waits until two "Loaded:" log lines exist for
            // page a, so the repeat load has happened before the report count is checked.
            kiosk.send(Kiosk.redirect("https://pay.example.org/a", "t1"), () -> loads("a") == 2);
            // Calls the client directly with a data: URL, as the WebView would when an inline page
            // finishes; this must not add a report.
            shadowOf(kiosk.webView).getWebViewClient().onPageFinished(kiosk.webView, "data:text/html,<p>receipt</p>");
            kiosk.send(Kiosk.redirect("https://pay.example.org/b", "t1"), () -> loads("b") == 1);

            assertTrue(kiosk.waitFor(() -> kiosk.reported("BROWSER_OPEN_LINK").size() == 2));
            List<String> reports = kiosk.reported("BROWSER_OPEN_LINK");
            // Report bodies are JSON with slashes escaped as \/, which is why the Java literal
            // doubles the backslash.
            assertTrue(reports.get(0), reports.get(0).contains("pay.example.org\\/a?token_key=t1"));
            assertTrue(reports.get(1), reports.get(1).contains("pay.example.org\\/b?token_key=t1"));
        }
    }

    private static long loads(String page) {
        String text = "Loaded: https://pay.example.org/" + page + "?token_key=t1";
        return ShadowLog.getLogs().stream().filter(item -> item.msg.contains(text)).count();
    }
}
