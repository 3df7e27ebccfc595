/*
 * Checks that queued events reach the activity by two paths: in the answer to the long poll
 * "pub/lp", and through get_terminal_event_handler_ids while a long poll is still held open. Each
 * delivery is confirmed by the page loading the redirect URL with its token.
 */
package ru.talriria.webposdisplay;

import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EventDeliveryTest {

    @Test
    public void queuedEventsReachTheActivityThroughTheLongPollAndTheIdPoll() throws Exception {
        try (Kiosk kiosk = new Kiosk()) {
            // Logged in, ApiService long-polls first.
            kiosk.send(Kiosk.redirect("https://pay.example.org/a", "t1"),
                    () -> kiosk.loaded("https://pay.example.org/a?token_key=t1"));
            // The first event arrived in the long poll's answer as event id 1.
            assertTrue(answered(kiosk, "pub/lp", "\"event_id\":1"));

            // The clock stops while the next long poll waits, so the id poll follows its empty answer.
            assertTrue(kiosk.host.waitFor(kiosk.server::isLongPollWaiting, 30000, 100));
            // The last recorded request is a long poll whose answer after " -> " is empty.
            assertTrue(kiosk.host.waitFor(() -> last(kiosk).startsWith("pub/lp") && last(kiosk).endsWith("-> "), 30000, 0));
            kiosk.send(Kiosk.redirect("https://pay.example.org/b", "t2"),
                    () -> kiosk.loaded("https://pay.example.org/b?token_key=t2"));
            // The second event was listed, as id 2, by the id poll and not by a long poll answer.
            assertTrue(answered(kiosk, "get_terminal_event_handler_ids", "\"get_handler_event_dep_ids\":2"));
        }
    }

    private static boolean answered(Kiosk kiosk, String method, String text) {
        return kiosk.server.received().stream().anyMatch(r -> r.startsWith(method) && r.contains(text));
    }

    private static String last(Kiosk kiosk) {
        List<String> received = kiosk.server.received();
        // An empty string when nothing has arrived keeps startsWith false instead of failing on
        // get(-1).
        return received.isEmpty() ? "" : received.get(received.size() - 1);
    }
}
