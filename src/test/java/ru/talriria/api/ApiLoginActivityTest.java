package ru.talriria.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.widget.EditText;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.ApiServer;
import stubs.Host;

@RunWith(RobolectricTestRunner.class)
public class ApiLoginActivityTest {

    private ApiServer mServer = null;

    @After
    public void tearDown() throws Exception {
        if (mServer != null) {
            mServer.close();
        }
    }

    @Test
    public void storesLoginDomainAndPasswordAndKeepsThemForABadLogin() {
        SharedPreferences prefs = RuntimeEnvironment.getApplication()
                .getSharedPreferences(ApiService.PREFS_API_AUTH, 0);

        enter(Robolectric.buildActivity(ApiLoginActivity.class).setup().get(), "kiosk@pay.example.org/api", "pw1");
        assertEquals("kiosk", prefs.getString("login", null));
        assertEquals("pay.example.org/api", prefs.getString("domain", null));
        assertEquals("pw1", prefs.getString("password", null));

        enter(Robolectric.buildActivity(ApiLoginActivity.class).setup().get(), "kiosk2", "pw2");
        assertEquals("kiosk2", prefs.getString("login", null));
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.default_domain),
                prefs.getString("domain", null));

        ApiLoginActivity dialog = Robolectric.buildActivity(ApiLoginActivity.class).setup().get();
        enter(dialog, "", "pw3");
        assertTrue(dialog.isFinishing());
        assertEquals("kiosk2", prefs.getString("login", null));
        assertEquals("pw2", prefs.getString("password", null));
    }

    @Test
    public void apiServiceOpensTheDialogWithoutALoginAndHideClosesItAfterLogin() throws Exception {
        mServer = new ApiServer(ApiServer.DEFAULT_PORT, "kiosk", "secret", System.out);
        Host host = new Host(null, null);
        ApiService.getInstance();
        assertTrue(host.waitFor(() -> host.loginDialog != null, 30000, 1000));

        enter(host.loginDialog, "kiosk", "secret");
        ApiLoginActivity open = Robolectric.buildActivity(ApiLoginActivity.class).setup().get();
        assertFalse(open.isFinishing());
        assertTrue(host.waitFor(open::isFinishing, 30000, 1000));
        assertFalse(mServer.getSession().isEmpty());
    }

    private static void enter(ApiLoginActivity dialog, String login, String password) {
        ((EditText) dialog.findViewById(R.id.login)).setText(login);
        ((EditText) dialog.findViewById(R.id.password)).setText(password);
        dialog.findViewById(R.id.loginButton).performClick();
    }
}
