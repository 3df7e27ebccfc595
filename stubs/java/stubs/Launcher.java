/*
 * The start command's launcher (start.sh runs it through surefire, as Robolectric needs): builds
 * StaticApplication and WebViewActivity from the manifest and runs them with the Host stand-in
 * for the given number of seconds, printing the app's log (the screens' at DEBUG, the rest at INFO).
 * Properties: seconds (60), login and password (typed into the login dialog), second (true: a
 * second screen), webcashier (active or inactive: the payment app is installed, answering so).
 */
package stubs;

import android.util.Log;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import ru.talriria.webposdisplay.WebViewActivity;

@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @Test
    public void run() throws Exception {
        Host.logTo(System.out);
        // As "setprop log.tag.WebView DEBUG" would on a device: the screens' fine log shows too.
        ShadowLog.setLoggable(WebViewActivity.LOG_TAG_WEBVIEW, Log.DEBUG);
        ShadowLog.setLoggable("WebView2", Log.DEBUG);
        Host host = new Host(System.getProperty("login", "terminal"), System.getProperty("password", "secret"));
        if (Boolean.getBoolean("second")) {
            Host.addSecondScreen();
        }
        if (!System.getProperty("webcashier", "").isEmpty()) {
            Host.installWebcashier("active".equals(System.getProperty("webcashier")));
        }
        Robolectric.buildActivity(WebViewActivity.class).setup();
        host.run(Integer.getInteger("seconds", 60) * 1000L);
    }
}
