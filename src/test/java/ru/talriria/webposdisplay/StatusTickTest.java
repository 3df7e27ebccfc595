package ru.talriria.webposdisplay;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class StatusTickTest {

    @Test
    public void tickShowsTheFirstFaultDismissesWhenAllIsWellAndHandlesIdleness() throws Exception {
        try (Kiosk kiosk = new Kiosk()) {
            // Logged in without a page: wait_for_page, and BROWSER_STARTED while no config came.
            assertTrue(kiosk.waitFor(() -> shows(kiosk, R.string.wait_for_page)));
            assertTrue(kiosk.waitFor(() -> !kiosk.reported("BROWSER_STARTED").isEmpty()));

            ConnectivityManager connectivity = (ConnectivityManager) kiosk.activity.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo wifi = connectivity.getActiveNetworkInfo();
            shadowOf(connectivity).setActiveNetworkInfo(null);
            assertTrue(kiosk.waitFor(() -> shows(kiosk, R.string.no_internet)));
            shadowOf(connectivity).setActiveNetworkInfo(wifi);
            assertTrue(kiosk.waitFor(() -> shows(kiosk, R.string.wait_for_page)));

            // A dropped session shows no_server until ApiService logs in again.
            kiosk.server.dropSession();
            assertTrue(kiosk.host.waitFor(() -> shows(kiosk, R.string.no_server), 30000, 100));
            assertTrue(kiosk.waitFor(() -> shows(kiosk, R.string.wait_for_page)));

            kiosk.send(Kiosk.config("BROWSER", "check_webcashier", "true"));
            kiosk.send(Kiosk.redirect("https://pay.example.org/", "t1"), () -> shows(kiosk, R.string.no_payments));
            kiosk.send(Kiosk.config("BROWSER", "check_webcashier", "false"), () -> kiosk.oosMessage() == null);

            // Untouched for the default 200 s: BROWSER_TIMEOUT with the page (the tick reads the
            // wall clock, which the test cannot move: the last touch is put back instead).
            untouchedFor(kiosk, 199500);
            assertTrue(kiosk.waitFor(() -> kiosk.reported("BROWSER_TIMEOUT").stream()
                    .anyMatch(r -> r.contains("\"url\":\"https:\\/\\/pay.example.org\\/?token_key=t1\""))));
            assertFalse(kiosk.activity.isFinishing());

            // Idle in the restart hour, over an hour after the start: the daily restart.
            ReflectionHelpers.setField(kiosk.activity, "mStartTime", System.currentTimeMillis() - 2 * 3600 * 1000L);
            ReflectionHelpers.setField(kiosk.activity, "mRestartHour", Calendar.getInstance().get(Calendar.HOUR_OF_DAY));
            untouchedFor(kiosk, 199500);
            assertTrue(kiosk.waitFor(kiosk.activity::isFinishing));
            assertFalse(kiosk.logged("Hard OOM threshold"));

            // Idle and short of memory: the memory check restarts.
            ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
            memory.totalMem = 8L << 30;
            memory.availMem = 100L << 20;
            memory.threshold = 256L << 20;
            shadowOf((ActivityManager) kiosk.activity.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
            untouchedFor(kiosk, 199500);
            assertTrue(kiosk.waitFor(() -> kiosk.logged("Hard OOM threshold")));
        }
    }

    private static void untouchedFor(Kiosk kiosk, long ms) {
        ReflectionHelpers.setField(kiosk.activity, "mLastTouchTime", System.currentTimeMillis() - ms);
    }

    private static boolean shows(Kiosk kiosk, int message) {
        return kiosk.activity.getString(message).equals(kiosk.oosMessage());
    }
}
