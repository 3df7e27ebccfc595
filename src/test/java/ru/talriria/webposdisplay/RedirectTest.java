package ru.talriria.webposdisplay;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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

            kiosk.send(Kiosk.redirect("https://pay.example.org/menu?lang=ru&token_key=old", "t1"),
                    () -> kiosk.loaded("https://pay.example.org/menu?lang=ru&token_key=t1"));
            assertTrue(kiosk.waitFor(() -> "https://ads.example.org/home?token_key=t1"
                    .equals(shadowOf(kiosk.secondWebView()).getLastLoadedUrl())));

            kiosk.send(Kiosk.event("BROWSER_REDIRECT", "{\"redirect_url\":\"https://pay.example.org/pay\","
                    + "\"method\":\"POST\",\"params\":\"sum=100\"}"),
                    () -> kiosk.loaded("https://pay.example.org/pay?token_key=t1"));
            ShadowHostWebView shadow = Shadow.extract(kiosk.webView);
            assertArrayEquals("sum=100".getBytes(StandardCharsets.UTF_8), shadow.getLastPostData());
            assertTrue(kiosk.waitFor(() -> kiosk.reported("BROWSER_OPEN_LINK").stream()
                    .anyMatch(r -> r.contains("\"method\":\"POST\",\"url\":\"https:\\/\\/pay.example.org\\/pay\""))));
            assertEquals(1, kiosk.reported("BROWSER_OPEN_LINK").stream().filter(r -> r.contains("POST")).count());
        }
    }
}
