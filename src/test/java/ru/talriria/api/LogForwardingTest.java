/*
 * Checks that lines logged through ApiService.LOGGER reach the stub API server as log requests,
 * and that one line logged twice in a row arrives as a single entry with a count of 2. The test
 * starts the stub server and logs in. It then keeps logging a probe line until one request carries
 * it, and only then logs the line under test. sentLog searches the server's record of requests,
 * each kept as method name, JSON body, " -> " and answer, and parses the body of the first match.
 */
package ru.talriria.api;

import static org.junit.Assert.assertTrue;

import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.ApiServer;
import stubs.Host;

@RunWith(RobolectricTestRunner.class)
public class LogForwardingTest {

    private ApiServer mServer;

    @After
    public void tearDown() throws Exception {
        mServer.close();
    }

    @Test
    public void loggedLinesReachTheServerARepeatedOneOnceWithItsCount() throws Exception {
        mServer = new ApiServer(ApiServer.DEFAULT_PORT, "kiosk", "secret", System.out);
        Host.logTo(null);
        Host host = new Host(null, null);
        ApiServiceTest.storeLogin("kiosk", "secret");
        ApiService api = ApiService.getInstance();
        AtomicReference<Boolean> success = new AtomicReference<>();
        api.login((ok, session) -> success.set(ok), true);
        // Any answer to the login, success or not, ends this wait, since the callback sets the
        // reference either way.
        assertTrue(host.waitFor(() -> success.get() != null, 30000, 0));
        // The logcat reader clears the log when it starts: log until a line comes through.
        assertTrue(host.waitFor(() -> {
            ApiService.LOGGER.info("Terminal ready");
            return sentLog("Terminal ready") != null;
        }, 60000, 5000));

        ApiService.LOGGER.info("Paper is low");
        ApiService.LOGGER.info("Paper is low");
        Thread.sleep(2000);
        assertTrue(host.waitFor(() -> sentLog("Paper is low") != null, 60000, 5000));
        // The data object is keyed by tag, level and text together, so both copies of the line
        // land on the same key.
        JSONObject entry = sentLog("Paper is low").getJSONObject("data").getJSONObject("ApiService:INFO Paper is low");
        // A count of 2 shows that the repeated line was merged into one entry and not sent twice.
        assertTrue(entry.toString(), entry.getInt("count") == 2 && "INFO".equals(entry.getString("level")));
    }

    /** The body of the first add_terminal_log that holds the text. */
    private JSONObject sentLog(String text) {
        for (String request : mServer.received()) {
            if (request.startsWith(ApiService.METHOD_LOG) && request.contains(text)) {
                try {
                    // The body lies between the method name and the last " -> ", so a " -> "
                    // inside the body does not cut it short.
                    return new JSONObject(request.substring(ApiService.METHOD_LOG.length(), request.lastIndexOf(" -> ")));
                } catch (Exception e) {
                    // A matching request whose body does not parse fails the test instead of being
                    // skipped.
                    throw new IllegalStateException(e);
                }
            }
        }
        // Null means no request holds the text yet, which the polling conditions above read as
        // "not yet".
        return null;
    }
}
