package ru.talriria.webposdisplay;

import android.webkit.JavascriptInterface;

import java.util.logging.Logger;

/**
 * Exposed to WebView JavaScript. Each method forwards the message to the logger at the matching
 * level.
 */
public class ApiLogJsInterface {

    private final Logger mLogger;

    public ApiLogJsInterface(Logger logger) {
        mLogger = logger;
    }

    @JavascriptInterface
    public boolean enabled() {
        // Always reports true.
        return true;
    }

    @JavascriptInterface
    public void fine(String message) {
        mLogger.fine(message);
    }

    @JavascriptInterface
    public void info(String message) {
        mLogger.info(message);
    }

    @JavascriptInterface
    public void warning(String message) {
        mLogger.warning(message);
    }

    @JavascriptInterface
    public void severe(String message) {
        mLogger.severe(message);
    }
}
