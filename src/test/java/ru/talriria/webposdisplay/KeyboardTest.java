/*
 * Drives the in-app keyboard through the "keyboard" JavaScript bridge and through key taps on the
 * KeyboardView. show picks a layout from a language list, identified here by the label of its
 * first key. The "ApiLog" bridge is also checked. Key presses reach the page as Ctrl+V pastes from
 * the clipboard, or as DEL and ENTER, recorded by a proxy on the window callback. The back key
 * hides the keyboard and loads a blank page.
 */
package ru.talriria.webposdisplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** The in-app keyboard and the JavaScript bridges, as the page and the user reach them. */
@RunWith(RobolectricTestRunner.class)
public class KeyboardTest {

    private WebViewActivity mActivity;
    private WebView mWebView;
    private KeyboardView mKeyboardView;
    private Object mKeyboardBridge;

    @Before
    public void setUp() {
        mActivity = Robolectric.buildActivity(WebViewActivity.class).setup().windowFocusChanged(true).get();
        mWebView = mActivity.findViewById(R.id.webview);
        mKeyboardView = mActivity.findViewById(R.id.keyboardView);
        // The bridge object's type is not used here, so its methods are called by name through
        // reflection.
        mKeyboardBridge = shadowOf(mWebView).getJavascriptInterface("keyboard");
    }

    @Test
    public void javaScriptBridgesShowHideAndLog() {
        show("ru,en");
        assertEquals(View.VISIBLE, mKeyboardView.getVisibility());
        assertEquals("й", firstKey());
        ReflectionHelpers.callInstanceMethod(mKeyboardBridge, "hide");
        assertEquals(View.GONE, mKeyboardView.getVisibility());
        ReflectionHelpers.callInstanceMethod(mKeyboardBridge, "enableSystem");
        WindowManager.LayoutParams window = mActivity.getWindow().getAttributes();
        // enableSystem clears the flag that keeps the system input method away and sets the soft
        // input mode to hidden with resize.
        assertEquals(0, window.flags & WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        assertEquals(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE,
                window.softInputMode);

        // Debug lines are dropped unless the tag is made loggable at DEBUG.
        ShadowLog.setLoggable(WebViewActivity.LOG_TAG_WEBVIEW, Log.DEBUG);
        ApiLogJsInterface apiLog = (ApiLogJsInterface) shadowOf(mWebView).getJavascriptInterface("ApiLog");
        apiLog.fine("page fine");
        apiLog.info("page info");
        apiLog.warning("page warning");
        apiLog.severe("page severe");
        for (String line : new String[] {"D WebView:DEBUG page fine", "I WebView:INFO page info",
                "W WebView:WARNING page warning", "E WebView:ERROR page severe"}) {
            // Log.DEBUG to Log.ERROR are 3 to 6, so type - 3 picks D, I, W or E, for example ERROR
            // (6) gives 'E'.
            assertTrue(line, ShadowLog.getLogsForTag("webposdisplay").stream()
                    .anyMatch(item -> line.equals("DIWE".charAt(item.type - 3) + " " + item.msg.trim())));
        }
    }

    @Test
    public void showPicksTheNumberLayoutTheGivenLanguagesOrTheDefaultOrder() {
        // "num" gives the number layout, whose first key is "1".
        show("num");
        assertEquals("1", firstKey());
        // Spaces and case in the list are ignored, and the first language gives the first layout.
        show("ru, EN");
        assertEquals("й", firstKey());
        // Mode change cycles through the listed layouts and wraps back to the first.
        press(Keyboard.KEYCODE_MODE_CHANGE);
        assertEquals("q", firstKey());
        press(Keyboard.KEYCODE_MODE_CHANGE);
        assertEquals("й", firstKey());
        // Unknown codes fall back to the default order, English first and then Russian.
        show("xx,fr");
        assertEquals("q", firstKey());
        press(Keyboard.KEYCODE_MODE_CHANGE);
        assertEquals("й", firstKey());
    }

    @Test
    public void keysPasteTextWithOneShotShiftAndSendDeleteAndEnter() {
        // The keys that reach the activity's window (the page's WebView takes them from there).
        List<KeyEvent> keys = new ArrayList<>();
        Window.Callback activity = mActivity.getWindow().getCallback();
        // The proxy records every dispatched key event and then hands each call to the original
        // callback, so the activity behaves as before.
        mActivity.getWindow().setCallback((Window.Callback) Proxy.newProxyInstance(Window.Callback.class.getClassLoader(),
                new Class<?>[] {Window.Callback.class}, (proxy, method, args) -> {
                    if (method.getName().equals("dispatchKeyEvent")) {
                        keys.add((KeyEvent) args[0]);
                    }
                    return method.invoke(activity, args);
                }));
        ClipboardManager clipboard = (ClipboardManager) mActivity.getSystemService(Context.CLIPBOARD_SERVICE);
        show("en");

        press('a');
        // A letter key puts its character on the clipboard before the paste is sent.
        assertEquals("a", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        press(Keyboard.KEYCODE_SHIFT);
        press('b');
        // Shift applies to the next key only, so "b" becomes "B" and "c" stays lower case.
        assertEquals("B", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        press('c');
        assertEquals("c", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        press(KeyEvent.KEYCODE_DEL);
        press(Keyboard.KEYCODE_DONE);
        // Runs the work queued on the main thread so all key events are dispatched before they are
        // counted.
        shadowOf(Looper.getMainLooper()).idle();

        // Three pastes plus delete plus enter make 5; the shift press sends no key of its own.
        assertEquals(5, keys.size());
        for (int i = 0; i < 3; i++) {
            assertEquals(KeyEvent.KEYCODE_V, keys.get(i).getKeyCode());
            assertTrue(keys.get(i).isCtrlPressed());
        }
        assertEquals(KeyEvent.KEYCODE_DEL, keys.get(3).getKeyCode());
        assertEquals(KeyEvent.KEYCODE_ENTER, keys.get(4).getKeyCode());
    }

    @Test
    public void backKeyHidesTheKeyboardAndBlanksThePage() {
        show("en");
        mActivity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, mKeyboardView.getVisibility());
        // The page is replaced by about:blank, not kept under the hidden keyboard.
        assertEquals("about:blank", shadowOf(mWebView).getLastLoadedUrl());
    }

    private void show(String langs) {
        ReflectionHelpers.callInstanceMethod(mKeyboardBridge, "show", ClassParameter.from(String.class, langs));
    }

    private void press(int code) {
        KeyboardView.OnKeyboardActionListener listener =
                ReflectionHelpers.callInstanceMethod(mKeyboardView, "getOnKeyboardActionListener");
        // The listener is the one the view calls on a tap, and the code doubles as the one-element
        // list of key codes.
        listener.onKey(code, new int[] {code});
    }

    private String firstKey() {
        return mKeyboardView.getKeyboard().getKeys().get(0).label.toString();
    }
}
