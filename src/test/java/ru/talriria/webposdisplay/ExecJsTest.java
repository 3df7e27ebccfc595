/*
 * Checks that BROWSER_EXEC_JS runs only once a page has loaded. Before that the code is logged as
 * refused and never evaluated. After a redirect loads a page, js_code is evaluated with a
 * "javascript:" prefix.
 */
package ru.talriria.webposdisplay;

import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ExecJsTest {

    @Test
    public void javaScriptRunsOnALoadedPageAndIsRefusedBefore() throws Exception {
        try (Kiosk kiosk = new Kiosk()) {
            kiosk.send(Kiosk.event("BROWSER_EXEC_JS", "{\"js_code\":\"early()\"}"),
                    () -> kiosk.logged("Exec JS while page not loaded"));
            // Null shows that nothing at all was evaluated, not just something else.
            assertNull(shadowOf(kiosk.webView).getLastEvaluatedJavascript());

            // The redirect loads the URL with the token appended as its token_key query parameter.
            kiosk.send(Kiosk.redirect("https://pay.example.org/", "t1"), () -> kiosk.logged("Loaded: https://pay.example.org/?token_key=t1"));
            kiosk.send(Kiosk.event("BROWSER_EXEC_JS", "{\"js_code\":\"pay(100)\"}"),
                    () -> "javascript:pay(100)".equals(shadowOf(kiosk.webView).getLastEvaluatedJavascript()));
        }
    }
}
