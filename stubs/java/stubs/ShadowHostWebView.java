/*
 * Host stand-in for the parts of a WebView that Robolectric leaves out, registered in
 * robolectric.properties: postUrl keeps the posted data and loads the URL as loadUrl does, so the
 * page's load is reported like any other; and, in place of a JavaScript engine, evaluated code
 * of the one form name.method() or name.method('text') calls that JavaScript interface, as a
 * page's script would.
 */
package stubs;

import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.lang.reflect.Method;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class ShadowHostWebView extends ShadowWebView {

    private static final Pattern BRIDGE_CALL = Pattern.compile(
            "(?:javascript:)?\\s*(\\w+)\\.(\\w+)\\(\\s*(?:'([^']*)'|\"([^\"]*)\")?\\s*\\)\\s*;?\\s*");

    private byte[] mLastPostData = null;

    @Implementation
    protected void postUrl(String url, byte[] postData) {
        mLastPostData = postData;
        loadUrl(url);
    }

    public byte[] getLastPostData() {
        return mLastPostData;
    }

    @Override
    @Implementation
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        super.evaluateJavascript(script, callback);
        Matcher call = BRIDGE_CALL.matcher(script);
        Object bridge = call.matches() ? getJavascriptInterface(call.group(1)) : null;
        if (bridge == null) {
            return;
        }
        String text = call.group(3) != null ? call.group(3) : call.group(4);
        for (Method method : bridge.getClass().getMethods()) {
            if (method.getName().equals(call.group(2)) && method.isAnnotationPresent(JavascriptInterface.class)
                    && method.getParameterCount() == (text == null ? 0 : 1)) {
                try {
                    method.setAccessible(true);
                    method.invoke(bridge, text == null ? new Object[0] : new Object[] {text});
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
                return;
            }
        }
    }
}
