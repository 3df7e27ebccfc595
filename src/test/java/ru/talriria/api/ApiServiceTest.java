package ru.talriria.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.ApiServer;
import stubs.Host;

@RunWith(RobolectricTestRunner.class)
public class ApiServiceTest {

    private ApiServer mServer = null;

    @After
    public void tearDown() throws Exception {
        mServer.close();
    }

    @Test
    public void logsInReauthenticatesAfterABadSessionKeyAndStaysOutWithAWrongPasswordOrAnUntrustedServer() throws Exception {
        mServer = new ApiServer(ApiServer.DEFAULT_PORT, "kiosk", "secret", System.out);
        Host host = new Host(null, null);
        storeLogin("kiosk", "secret");
        ApiService api = ApiService.getInstance();

        AtomicReference<Boolean> success = new AtomicReference<>();
        AtomicReference<String> session = new AtomicReference<>();
        api.login((ok, sessionId) -> { session.set(sessionId); success.set(ok); }, true);
        assertTrue(host.waitFor(() -> success.get() != null, 30000, 0));
        assertTrue(success.get());
        assertEquals(mServer.getSession(), session.get());
        assertTrue(api.isLoggedIn());
        assertTrue(api.isConnected());
        assertTrue(api.isActive());

        mServer.dropSession();
        AtomicReference<JSONObject> reply = new AtomicReference<>();
        api.call(ApiService.METHOD_PING, null, reply::set, null);
        assertTrue(host.waitFor(() -> reply.get() != null, 30000, 0));
        assertEquals(403, reply.get().getInt(ApiService.FIELD_STATUS));
        assertFalse(api.isLoggedIn());

        assertTrue(host.waitFor(api::isLoggedIn, 30000, 1000));
        assertNotEquals(session.get(), mServer.getSession());

        storeLogin("kiosk", "wrong");
        success.set(null);
        api.login((ok, sessionId) -> success.set(ok), true);
        assertTrue(host.waitFor(() -> success.get() != null, 30000, 0));
        assertFalse(success.get());
        assertFalse(api.isLoggedIn());

        mServer.close();
        String trustedKey = System.clearProperty("api.server.keystore");
        try {
            mServer = new ApiServer(ApiServer.DEFAULT_PORT, "kiosk", "secret", System.out);
        } finally {
            System.setProperty("api.server.keystore", trustedKey);
        }
        storeLogin("kiosk", "secret");
        success.set(null);
        api.login((ok, sessionId) -> success.set(ok), true);
        assertTrue(host.waitFor(() -> success.get() != null, 30000, 0));
        assertFalse(success.get());
        assertTrue(mServer.received().isEmpty());
    }

    static void storeLogin(String login, String password) {
        RuntimeEnvironment.getApplication().getSharedPreferences(ApiService.PREFS_API_AUTH, 0).edit()
                .putString(ApiService.FIELD_LOGIN, login).putString(ApiService.FIELD_PASSWORD, password).commit();
    }
}
