/*
 * The start command's launcher (start.sh runs it through surefire, as Robolectric needs): builds
 * StaticApplication and WebViewActivity from the manifest and runs them with the Host stand-in
 * for the given number of seconds, printing the app's log.
 * Properties: seconds (60), login and password (typed into the login dialog).
 */
package stubs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ru.talriria.webposdisplay.R;
import ru.talriria.webposdisplay.WebViewActivity;

@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @Test
    public void run() throws Exception {
        Host.logTo(System.out);
        Host host = new Host(System.getProperty("login", "terminal"), System.getProperty("password", "secret"));
        WebViewActivity activity = Robolectric.buildActivity(WebViewActivity.class).setup().get();
        host.watch(activity.findViewById(R.id.webview));
        host.run(Integer.getInteger("seconds", 60) * 1000L);
    }
}
