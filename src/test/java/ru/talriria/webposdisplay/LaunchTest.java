/*
 * Builds the launcher activity through its Robolectric lifecycle and checks how it starts. The
 * application object must be StaticApplication with its static context set, and the layout must
 * hold a WebView. An out-of-service progress dialog must already be showing with the oos text.
 */
package ru.talriria.webposdisplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.ProgressDialog;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProgressDialog;

import ru.talriria.util.StaticApplication;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void launcherActivityStartsWithWebViewAndOutOfServiceDialog() {
        // setup() takes the activity through create, start and resume, so anything shown during
        // start-up exists when the assertions run.
        ActivityController<WebViewActivity> controller =
                Robolectric.buildActivity(WebViewActivity.class).setup();
        WebViewActivity activity = controller.get();

        assertTrue(activity.getApplication() instanceof StaticApplication);
        assertNotNull(StaticApplication.getContext());
        assertTrue(activity.findViewById(R.id.webview) instanceof WebView);

        ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ShadowProgressDialog shadow = shadowOf(dialog);
        // The shadow gives the message that was set on the dialog, so the check compares resource
        // text and not what was drawn.
        assertEquals(activity.getString(R.string.oos), shadow.getMessage().toString());
    }
}
