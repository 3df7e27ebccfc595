/*
 * Runs a full-screen WebView kiosk page whose content and settings are pushed as JSON events from
 * ApiService: redirects with a token key, per-device config, JavaScript to run, cache clearing and
 * restart, with a second-display presentation for the SECOND_BROWSER device. A one-second tick
 * checks that the API service is active, that a real page is loaded and, when configured, that the
 * companion SystemManager service reports active. Until all of these hold, it shows a blocking
 * out-of-service dialog. Once they do, it runs cache cleaning, idle timeout reports, memory checks
 * and a daily restart. The page drives an in-app keyboard through the "keyboard" JavaScript
 * bridge, and typed text reaches the page as a clipboard paste. onCreate builds everything,
 * onResume starts the tick and unpauses events, and onPause undoes both, while the token, last
 * touch time and config map are shared by the event handlers and the tick.
 */
package ru.talriria.webposdisplay;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentCallbacks2;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.hardware.display.DisplayManager;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.Process;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.talriria.api.ApiService;
import ru.talriria.util.ISystemManager;
import ru.talriria.util.Logcat;
import ru.talriria.util.Periodic;
import ru.talriria.util.Root;
import ru.talriria.util.StaticApplication;
import ru.talriria.util.Util;



/**
 * Implements ComponentCallbacks2 only to receive onTrimMemory; the level is stored there and acted
 * on by checkMemory at the next idle check.
 */
public class WebViewActivity extends Activity implements ComponentCallbacks2 {
    public static final String CLASS_NAME = WebViewActivity.class.getSimpleName();
    public static final String LOG_TAG_WEBVIEW = "WebView";
    public static final Logger LOGGER  = Logcat.getLogger(LOG_TAG_WEBVIEW);

    /**
     * The companion package name is also the prefix of the service class name, so
     * WEBCASHIER_SERVICE_FULL is a fully qualified class inside that package.
     */
    private static final String WEBCASHIER_PACKAGE = "ru.talriria.webcashier";
    private static final String WEBCASHIER_SERVICE = ".SystemManager";
    private static final String WEBCASHIER_SERVICE_FULL = WEBCASHIER_PACKAGE + WEBCASHIER_SERVICE;

    /**
     * Percent of total device memory taken by this process's RSS: above HIGH the app restarts,
     * above LOW the WebView is put in low-memory mode.
     */
    private static final int RSS_PERCENT_HIGH = 50;
    private static final int RSS_PERCENT_LOW = 25;
    /**
     * Percentages of the system low-memory threshold; with a threshold of 100 MB, hard is 120 MB
     * of free memory (restart below it) and soft is 500 MB (low-memory mode below it).
     */
    private static final int OOM_PERCENT_HARD = 120;
    private static final int OOM_PERCENT_SOFT = 500;
    private static final long GOOD_MEMORY_SIZE = 1500L * 1024L * 1024L; // Approx 1.5 Gb
    /**
     * Value handed to Root.setOomAdj on every resume and every idle check.
     */
    private static final int OOM_ADJ = 4;


    /**
     * Checked as now % CLEAN_CACHE_TIMEOUT < 1000 on one-second ticks, so periodic cache cleaning
     * fires about once per 100000 seconds window.
     */
    public final static long CLEAN_CACHE_TIMEOUT = 100000000L;
    /**
     * While no page is loaded, now % 11000 < 1000 lets the started or timeout report go out
     * roughly once every 11 seconds instead of every tick.
     */
    public final static int STARTED_TIMEOUT = 11000;
    /**
     * Lower bound in milliseconds for the idle timeout; config can raise it but never lower it.
     */
    public final static long INACTIVE_TIMEOUT = 200000L;

    /**
     * Matched against the device field of each entry in a set-config event.
     */
    public static final String DEVICE_BROWSER = "BROWSER";
    public static final String DEVICE_SECOND_BROWSER = "SECOND_BROWSER";

    /**
     * Keys are lowercased language codes from keyboard.show; "en" and "cz" share one layout, so
     * asking for both yields a single entry.
     */
    private static final Map<String, Integer> LAYOUTS_MAP = Util.asMap(
        "en", R.xml.kbd_qwerty,
        "cz", R.xml.kbd_qwerty,
        "ru", R.xml.kbd_jcuken
    );
    /**
     * Fallback layout cycle used when none of the requested languages is in LAYOUTS_MAP.
     */
    private static final List<Integer> DEFAULT_LANG_ORDER = Arrays.asList(
        R.xml.kbd_qwerty,
        R.xml.kbd_jcuken
    );

    /**
     * Partial wake lock acquired in onCreate and released in onDestroy.
     */
    private PowerManager.WakeLock mWakeLock;
    private WebView mWebView;
    /**
     * Blocking spinner shown from creation; the tick changes its message and dismisses it only
     * when server, page and companion all check out.
     */
    private ProgressDialog mOosDialog;
    private ApiService mApiService = null;
    /**
     * Both must be non-empty before any redirect loads; the token is kept across redirect events
     * that carry no new token.
     */
    private String mRedirectUrl = "";
    private String mTokenKey = "";
    /**
     * Last URL reported as an open-link event, used to drop repeated reports of the same URL.
     */
    private String mLastOpenLinkUrl = "";
    /**
     * Reset on touch, page finish, redirect and resume; the tick measures inactivity from it.
     */
    private long mLastTouchTime = 0;
    /**
     * Process start time; checkDailyRestart ignores the first hour and 100 seconds after it.
     */
    private long mStartTime = 0;
    /**
     * Hour of day, 0 to 23, compared with Calendar.HOUR_OF_DAY.
     */
    private int mRestartHour = 4;
    /**
     * True only between the finish of a non-blank page and the start of the next load; exec-JS
     * events are refused while it is false.
     */
    private boolean mLoadFinishedFlag = false;
    /**
     * Parameters of the last enabled BROWSER device from a set-config event; while it is empty the
     * tick announces BROWSER_STARTED instead of a timeout.
     */
    private Map<String, String> mConfigMap = new HashMap<String, String>();
    private long mInactiveTimeout = INACTIVE_TIMEOUT;
    /**
     * When false, hardware key events other than the software back key and in-app keyboard events
     * are swallowed by dispatchKeyEvent.
     */
    private boolean mHardwareKeyboard = false;
    private ActivityManager mActivityManager;
    private DisplayManager mDisplayManager = null;
    private Display mMainDisplay = null;
    /**
     * First presentation-category display, or null when there is none.
     */
    private Display mSecondDisplay = null;
    private WebViewPresentation mPresentation = null;
    /**
     * Last level passed to onTrimMemory; checkMemory clears it to 0 only when it decides not to
     * restart.
     */
    private int mTrimMemoryLevel = 0;
    /**
     * Set from the check_webcashier config value; only then does the tick require the companion
     * service to be active.
     */
    private boolean mToCheckWebcashier = false;
    private boolean mWebcashierInstalled = false;
    /**
     * Binder proxy set in onServiceConnected and cleared on disconnect; null means checkWebcashier
     * will try to bind again.
     */
    private ISystemManager mSystemManagerStub = null;

    private KeyboardView mKeyboardView;
    private Keyboard mKeyboard;
    private InputMethodManager mInputMethodManager;
    /**
     * Key events from the in-app keyboard are sent to the WebView through this connection.
     */
    private InputConnection mInputConnection;
    private ClipboardManager mClipboardManager;
    /**
     * Shift state shared by the layouts; a shifted character or text clears it, so shift lasts for
     * one input.
     */
    private boolean mShiftFlag = false;
    /**
     * Layouts cycled by the mode-change key, with mLangId as the index of the one shown.
     */
    private List<Integer> mLangOrder = DEFAULT_LANG_ORDER;
    private int mLangId = 0;


    @Override @SuppressLint("InvalidWakeLockTag") @SuppressWarnings("deprecation")
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        Logcat.logToFile();
        LOGGER.info("onCreate");
        // requestWindowFeature must come before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.webview);

        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        // The wake lock is tagged with the class name; the lint warning about the tag is
        // suppressed on the method.
        mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, CLASS_NAME);
        mWakeLock.acquire();

        StaticApplication.grantAllPermissions();
        StaticApplication.disableDoze();

        float dpiVal = getResources().getDisplayMetrics().density;
        LOGGER.info("Screen density: " + dpiVal);

        mMainDisplay = getWindowManager().getDefaultDisplay();
        mDisplayManager = (DisplayManager) getSystemService(Context.DISPLAY_SERVICE);
        Display[] displays = mDisplayManager.getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION);
        // Only the first presentation display is used; createSecondScreen checks for null before
        // building a presentation.
        mSecondDisplay = displays.length > 0 ? displays[0] : null;

        mWebView = findViewById(R.id.webview);
        setupWebView(mMainDisplay);
        // The dialog is shown at once so nothing is usable until the first tick finds the server
        // and a page; it cannot be cancelled by the user.
        mOosDialog = new ProgressDialog(this);
        mOosDialog.setIndeterminate(true);
        mOosDialog.setCancelable(false);
        mOosDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mOosDialog.setMessage(getString(R.string.oos));
        mOosDialog.show();

        mActivityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);

        mInputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // fullEditor is false, so this connection only forwards key events to the WebView and
        // keeps no editable text of its own.
        mInputConnection = new BaseInputConnection(mWebView, false);
        mClipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);

        mKeyboardView = findViewById(R.id.keyboardView);
        mKeyboardView.setOnKeyboardActionListener(new KeyboardActionListener(mKeyboardView));
        mKeyboardView.setPreviewEnabled(false);

        mStartTime = System.currentTimeMillis();

        mApiService = ApiService.getInstance();
        // Registers this activity as the terminal handler and routes every incoming event to
        // mEventCallback.
        mApiService.setHandler(ApiService.HANDLER_TERMINAL);
        mApiService.setEventCallback(mEventCallback);

        // getPackageInfo throws NameNotFoundException when the companion is absent, leaving
        // mWebcashierInstalled false so checkWebcashier never tries to bind.
        try {
            getPackageManager().getPackageInfo(WEBCASHIER_PACKAGE, PackageManager.GET_ACTIVITIES);
            mWebcashierInstalled = true;
        } catch ( PackageManager.NameNotFoundException exc ) {}
    }

    @Override
    protected void onResume() {
        super.onResume();
        LOGGER.info("onResume");
        // Resetting the touch time here keeps time spent paused from counting as idle at the first
        // tick.
        Root.setOomAdj(OOM_ADJ);
        mLastTouchTime = System.currentTimeMillis();
        setChromeDebug();

        // Timers, the tick and event delivery resume together; onPause stops them in the reverse
        // order.
        mWebView.resumeTimers();
        mTickPeriodic.start();
        mApiService.setEventsPaused(false);
        // Calling this while unbound starts and binds the companion service so the stub is ready
        // before the tick needs it.
        checkWebcashier();

        if ( mPresentation != null ) {
            mPresentation.show();
        }
        // Re-applies the app's own IME as the system default on every resume.
        setDefaultSystemKeyboard();
    }

    @Override
    protected void onPause() {
        super.onPause();
        LOGGER.info("onPause");
        mApiService.setEventsPaused(true);
        mTickPeriodic.stop();
        mWebView.pauseTimers();
        // Calling this while unbound triggers another bind attempt even while paused.
        checkWebcashier();
    }

    @Override
    protected void onDestroy() {
        LOGGER.info("onDestroy");
        mWakeLock.release();
        mOosDialog.dismiss();
        if ( mPresentation != null ) {
            mPresentation.dismiss();
        }
        // unbindService throws IllegalArgumentException when the connection was never bound, which
        // is the case when the companion is not installed.
        try {
            unbindService(mServiceConnection);
        } catch (IllegalArgumentException exc) {}
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        LOGGER.info("onConfigCnanged: " + newConfig);
    }

    @Override
    public void onBackPressed() {
        // Loading about:blank makes the tick see no page, so the out-of-service dialog returns
        // with the wait-for-page message until a redirect loads a real page.
        mKeyboardView.setVisibility(View.GONE);
        WebViewUtil.cleanAndLoadUrl(mWebView, WebViewUtil.ABOUT_BLANK);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int keyCode = event.getKeyCode();
        // A back key with scan code 0 comes from software rather than a physical key, and it is
        // always handled as back; physical back keys go through the filter below.
        if ( keyCode == KeyEvent.KEYCODE_BACK  && event.getScanCode() == 0 ) {
            onBackPressed();
            return true;
        }

        // Hardware keys are swallowed unless enabled; events from the in-app keyboard pass through
        boolean inAppKeyboardEvent = event.getDownTime() == 0 && event.getEventTime() == 0 && event.getScanCode() == 0;
        // The in-app keyboard builds its events with zero down and event times, which is what
        // inAppKeyboardEvent matches; returning true marks a swallowed event as consumed.
        return BuildConfig.DEBUG || mHardwareKeyboard || inAppKeyboardEvent ? super.dispatchKeyEvent(event) : true;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Any touch restarts the idle countdown before the event is dispatched.
        mLastTouchTime = System.currentTimeMillis();
        return super.dispatchTouchEvent(ev);
    }

    @SuppressWarnings("deprecation")
    private void setupWebView(Display display) {
        WebViewUtil.setOptions(mWebView, display);
        mWebView.setHorizontalScrollBarEnabled(false);
        mWebView.setVerticalScrollBarEnabled(true);
        mWebView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);

        WebViewClient webViewClient = new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Handle the error
                view.stopLoading();
                LOGGER.severe("WebView error: " + description);
                mWebView.loadUrl(WebViewUtil.ABOUT_BLANK);
            }
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // buildUrl adds the current token; when the result equals the requested URL the
                // WebView loads it itself by returning false, otherwise the tokened URL is loaded
                // here and true cancels the original.
                String fullUrl = WebViewUtil.buildUrl(url, mTokenKey);
                if ( fullUrl.equals(url) ) {
                    return false;
                } else {
                    view.loadUrl(fullUrl);
                    return true;
                }
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                // Every resource request is handed to WebViewUtil.fetchUrlData, whose response, if
                // any, replaces the network load.
                return WebViewUtil.fetchUrlData(url, LOGGER);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                LOGGER.fine("Start loading: " + url);
                // Clearing the flag at load start blocks exec-JS events until this page has
                // finished.
                mLoadFinishedFlag = false;
            }

            @Override
            public void onPageFinished (WebView view, String url) {
                // Finishing about:blank is ignored, so blanking the page neither counts as
                // activity nor is reported as an opened link.
                if ( ! WebViewUtil.ABOUT_BLANK.equals(url) ) {
                    LOGGER.info("Loaded: " + url);
                    mLoadFinishedFlag = true;
                    mLastTouchTime = System.currentTimeMillis();
                    sendBrowserOpenLink("GET", url);
                }
            }

            @SuppressWarnings("deprecation")
            @Override
            public void onReceivedSslError (WebView view, SslErrorHandler handler, SslError error) {
                LOGGER.warning("SSL error: " + error);
                // The default WebViewClient cancels the request, so pages with certificate errors
                // are only logged and not loaded.
                super.onReceivedSslError(view, handler, error);
            }
        };

        mWebView.setWebViewClient(webViewClient);
        mWebView.setWebChromeClient(WebViewUtil.createWebChromeClient(1));

        // Long presses are consumed and disabled so they do nothing on the kiosk page.
        View.OnLongClickListener onLongClickListener = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return true;
            }
        };

        mWebView.setOnLongClickListener(onLongClickListener);
        mWebView.setLongClickable(false);
        mWebView.setHapticFeedbackEnabled(false);

        // Page scripts reach these as window.ApiLog and window.keyboard, for example
        // keyboard.show("en,ru") or keyboard.hide().
        mWebView.addJavascriptInterface(new ApiLogJsInterface(LOGGER), "ApiLog");
        mWebView.addJavascriptInterface(new KeyboardJsInterface(), "keyboard");
    }

    /**
     * Remote content debugging follows the logging level of the WebView tag at each resume; the
     * SDK check is there because the static setter exists only from KitKat.
     */
    private void setChromeDebug() {
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ) {
            boolean debugLogFlag = Log.isLoggable(LOG_TAG_WEBVIEW, Log.VERBOSE);
            if ( debugLogFlag ) {
                LOGGER.info("Enable WebView debug");
            }
            WebView.setWebContentsDebuggingEnabled(debugLogFlag);
        }
    }
    /**
     * Null events are ignored, and any exception from a handler is logged here so a malformed
     * event never propagates back into ApiService.
     */
    private ApiService.ApiEventCallback mEventCallback = new ApiService.ApiEventCallback() {
        @Override
        public void onGotEvent(JSONObject event) {
            if ( event != null ) {
                try {
                    handleEvent(event);
                } catch ( Exception exc ) {
                    LOGGER.severe("Handle event exc:" + exc + " " + event);
                }
            }
        }
    };

    /**
     * optString yields an empty string when the type is missing, so such events fall through to
     * the not-supported log.
     */
    private void handleEvent(JSONObject event) {
        String evtType = event.optString(ApiService.FIELD_EVENT_TYPE);
        if ( evtType.equals(ApiService.EVENT_BROWSER_REDIRECT) ) {
            onRedirectEvent(event);
        } else if ( evtType.equals(ApiService.EVENT_SECOND_BROWSER_REDIRECT) ) {
            onSecondRedirectEvent(event);
        } else if ( evtType.equals(ApiService.EVENT_BROWSER_SET_TOKEN) ) {
            LOGGER.warning("Deprecated event: BROWSER_SET_TOKEN");
        } else if ( evtType.equals(ApiService.EVENT_BROWSER_SET_CONFIG) ) {
            onSetConfigEvent(event);
        } else if ( evtType.equals(ApiService.EVENT_TERMINAL_OUT_OF_SERVICE) ) {
            StaticApplication.showToast(R.string.no_payments, true);
        } else if ( evtType.equals(ApiService.EVENT_BROWSER_CLEAR_CACHE) ) {
            clearCache();
        } else if ( evtType.equals(ApiService.EVENT_BROWSER_RESTART) ) {
            restart();
        } else if ( evtType.equals(ApiService.EVENT_BROWSER_EXEC_JS) ) {
            onExecJsEvent(event);
        } else if ( evtType.equals(ApiService.EVENT_SECOND_BROWSER_EXEC_JS) ) {
            onSecondExecJsEvent(event);
        } else {
            LOGGER.info("Event '" + evtType + "' not supported");
        }
    }
    /**
     * Reports BROWSER_STARTED with no data section; JSON errors are dropped.
     */
    private void sendBrowserStarted() {
        try {
            JSONObject addEvent = new JSONObject();
            addEvent.put(ApiService.FIELD_EVENT_TYPE, ApiService.EVENT_BROWSER_STARTED);
            mApiService.call(ApiService.METHOD_ADD_EVENT, addEvent, null, null);
        } catch (JSONException exc) {};
    }

    /**
     * Reports each distinct URL once in a row: loading A, A, B, A sends three events. data: URLs
     * are neither sent nor remembered.
     */
    private void sendBrowserOpenLink(String method, String url) {
        if ( url == null || mLastOpenLinkUrl.equals(url) ) {
            return;
        } else if ( url.startsWith("data:") ) {
            return;
        } else {
            mLastOpenLinkUrl = url;
        }

        try {
            JSONObject addEvent = new JSONObject();
            addEvent.put(ApiService.FIELD_EVENT_TYPE, ApiService.EVENT_BROWSER_OPEN_LINK);

            JSONObject addData = new JSONObject();
            addData.put(ApiService.FIELD_METHOD, method);
            addData.put(ApiService.FIELD_URL, url);
            addEvent.put(ApiService.FIELD_DATA, addData);

            mApiService.call(ApiService.METHOD_ADD_EVENT, addEvent, null, null, 99);
        } catch (JSONException exc) {};
    }

    private void sendBrowserTimeout(long timeout, String url) {
        try {
            JSONObject addEvent = new JSONObject();
            addEvent.put(ApiService.FIELD_EVENT_TYPE, ApiService.EVENT_BROWSER_TIMEOUT);
            JSONObject addData = new JSONObject();
            // The timeout is sent in whole seconds, so 250500 ms becomes 250.
            addData.put(ApiService.FIELD_TIMEOUT, timeout / 1000);
            addData.put(ApiService.FIELD_URL, url);
            addEvent.put(ApiService.FIELD_DATA, addData);
            mApiService.call(ApiService.METHOD_ADD_EVENT, addEvent, null, null);
        } catch (JSONException exc) {};
    }

    /**
     * GET path: does nothing unless both URL and token are set, records the bare URL as the page
     * URL, then loads the URL with the token added.
     */
    private void processRedirect() {
        if ( mRedirectUrl.isEmpty() || mTokenKey.isEmpty() ) {
            return;
        }
        LOGGER.fine("Redirect: " + mRedirectUrl + " token " + mTokenKey);
        mLastTouchTime = System.currentTimeMillis();
        mKeyboardView.setVisibility(View.GONE);
        WebViewUtil.setPageUrl(1, mRedirectUrl);
        WebViewUtil.cleanAndLoadUrl(mWebView, WebViewUtil.buildUrl(mRedirectUrl, mTokenKey));
    }

    /**
     * POST path: same preconditions as the GET path, but the open-link event is sent here as POST,
     * and history is cleared before the tokened URL is posted.
     */
    private void processPostRedirect(String postdata) {
        if ( mRedirectUrl.isEmpty() || mTokenKey.isEmpty() ) {
            return;
        }

        // The body stays empty when postdata is null or cannot be encoded, and the post still goes
        // ahead.
        byte[] rawData = new byte[0];
        if ( postdata != null) {
            try {
                rawData = postdata.getBytes("UTF-8");
            } catch (UnsupportedEncodingException exc) {
                LOGGER.severe("Bad POST data: " + exc);
            }
        }

        LOGGER.fine("POST Redirect: " + mRedirectUrl + " token " + mTokenKey + " postdata " + postdata);
        sendBrowserOpenLink("POST", mRedirectUrl);
        mLastTouchTime = System.currentTimeMillis();
        mKeyboardView.setVisibility(View.GONE);
        mWebView.clearHistory();
        WebViewUtil.setPageUrl(1, mRedirectUrl);
        mWebView.postUrl(WebViewUtil.buildUrl(mRedirectUrl, mTokenKey), rawData);
    }

    /**
     * A missing data object throws JSONException and is logged. The redirect URL is overwritten
     * even when absent, and an empty URL then makes either redirect path a no-op.
     */
    private void onRedirectEvent(JSONObject event) {
        try {
            JSONObject data = event.getJSONObject(ApiService.FIELD_DATA);
            mRedirectUrl = data.optString(ApiService.FIELD_REDIRECT_URL, "");
            String method = data.optString(ApiService.FIELD_METHOD, "");
            String httpParams = data.optString(ApiService.FIELD_PARAMS, "");
            String newTokenKey = data.optString(ApiService.FIELD_TOKEN_KEY, "");
            // org.json turns a JSON null into the string "null" through optString, so both that
            // and an empty value keep the previous token; a new token is also pushed to the
            // presentation.
            if ( ! newTokenKey.isEmpty() && ! "null".equals(newTokenKey) ) {
                mTokenKey = newTokenKey;
                if ( mPresentation != null ) {
                    mPresentation.setToken(newTokenKey);
                }
            }

            LOGGER.info("REDIRECT event: " + method + " " + mRedirectUrl + " " + mTokenKey);
            // The comparison is case-sensitive; any method other than exactly "POST", including
            // none, takes the GET path.
            if ( "POST".equals(method) ) {
                processPostRedirect(httpParams);
            } else {
                processRedirect();
            }
        } catch (JSONException exc) {
            LOGGER.severe("REDIRECT exc: " + exc);
        }

    }

    /**
     * An empty URL is ignored before any presentation is created. createSecondScreen may fail to
     * build one, hence the null check, and the second screen reuses the main token.
     */
    private void onSecondRedirectEvent(JSONObject event) {
        try {
            JSONObject data = event.getJSONObject(ApiService.FIELD_DATA);
            String redirectUrl = data.optString(ApiService.FIELD_REDIRECT_URL, "");
            if ( redirectUrl.isEmpty() ) {
                return;
            }

            createSecondScreen();
            LOGGER.info("REDIRECT2 event: " + redirectUrl);
            if ( mPresentation != null ) {
                mPresentation.processRedirect(redirectUrl, mTokenKey);
            }
        } catch (JSONException exc) {
            LOGGER.severe("REDIRECT exc: " + exc);
        }
    }

    @SuppressWarnings("deprecation")
    private void createSecondScreen() {
        // Builds the presentation once; a missing display or missing overlay permission leaves it
        // null, so the next second-screen event or config tries again.
        if ( mPresentation == null ) {
            if ( mSecondDisplay == null) {
                LOGGER.severe("No second display device");
                return;
            }

            LOGGER.info("Create second screen");
            // The presentation uses the application context, so it needs an overlay window type.
            // TYPE_APPLICATION_OVERLAY is required from O, and the type must be set before show().
            // From R the window context is made for the type, so it is given at construction.
            if ( StaticApplication.checkSystemAlert() ) {
                mPresentation = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                        ? new WebViewPresentation(StaticApplication.getContext(), mSecondDisplay,
                                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY)
                        : new WebViewPresentation(StaticApplication.getContext(), mSecondDisplay);
                WindowManager.LayoutParams params = mPresentation.getWindow().getAttributes();

                if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ) {
                    params.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
                } else {
                    params.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
                }

                mPresentation.show();
            } else {
                LOGGER.severe("SYSTEM_ALERT not granted");
            }
        }
    }

    /**
     * Each device entry is handled in its own try, so one bad entry is logged and the rest still
     * apply. Disabled entries are skipped. A BROWSER entry replaces mConfigMap entirely, and a
     * SECOND_BROWSER entry creates the presentation and passes its parameters on.
     */
    private void onSetConfigEvent(JSONObject event) {
        try {
            JSONObject data = event.getJSONObject(ApiService.FIELD_DATA);
            JSONArray config = data.getJSONArray(ApiService.FIELD_CONFIG);
            for ( int devNo = 0; devNo < config.length(); devNo ++ ) {
                try {
                    JSONObject device = config.getJSONObject(devNo);
                    LOGGER.fine("Device: " + device);
                    boolean enabled = device.getBoolean(ApiService.FIELD_ENABLED);
                    if ( enabled ) {
                        String devType = device.getString(ApiService.FIELD_DEVICE);
                        String comment = device.getString(ApiService.FIELD_COMMENT);
                        Map<String, String> params = new HashMap<String, String>();

                        // get throws when the parameters field is missing, which skips the whole
                        // device. A value that is not an array leaves params empty.
                        Object paramList = device.get(ApiService.FIELD_PARAMETERS);
                        if ( paramList instanceof JSONArray ) {
                            // One bad parameter ends the loop but keeps those read so far: for [a,
                            // bad, c] the device is applied with only a.
                            try {
                                JSONArray paramArray = (JSONArray) paramList;
                                for ( int paramNo = 0; paramNo < paramArray.length(); paramNo++ ) {
                                    JSONObject param = paramArray.getJSONObject(paramNo);
                                    String paramName = param.getString(ApiService.FIELD_PARAMETER);
                                    String paramVal = param.getString(ApiService.FIELD_VALUE);
                                    params.put(paramName, paramVal);
                                }
                            } catch (JSONException exc) {
                                LOGGER.severe("Handle parameter exc: " + exc);
                            }
                        }

                        if ( DEVICE_BROWSER.equals(devType) ) {
                            mConfigMap = params;
                        } else if ( DEVICE_SECOND_BROWSER.equals(devType) ) {
                            createSecondScreen();
                            if ( mPresentation != null ) {
                                mPresentation.setConfig(params);
                            }
                        } else {
                            LOGGER.warning("No such device: " + devType + " " + params);
                        }
                    }
                } catch (JSONException exc) {
                    LOGGER.severe("Handle config exc: " + exc);
                }
            }
        } catch (JSONException exc) {
            LOGGER.severe("SET_CONFIG exc: " + exc);
        }

        // Recomputed from mConfigMap even when the event failed to parse. The seconds are
        // converted to milliseconds and floored at 200000: "300" gives 300000, "60" gives 200000,
        // and an absent key gives 200000.
        mInactiveTimeout = Math.max(INACTIVE_TIMEOUT, 1000 * Util.stringToInt(Util.getDefault(mConfigMap, "home_page_redirect_timeout", "0"), 0));
        mHardwareKeyboard = Util.stringToBoolean(Util.getDefault(mConfigMap, "enable_hardware_keyboard", ""));
        if ( mHardwareKeyboard ) {
            LOGGER.info("Hardware keyboard enabled");
        }

        boolean softRenderFlag = Util.stringToBoolean(Util.getDefault(mConfigMap, "use_soft_render", ""));
        if ( softRenderFlag ) {
            LOGGER.info("Use software render");
            // Software rendering is only ever switched on here; a later config without the flag
            // does not switch it back.
            mWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        mToCheckWebcashier = Util.stringToBoolean(Util.getDefault(mConfigMap, "check_webcashier", ""));
    }

    /**
     * Code is run only on a page that has finished loading; events arriving during a load are
     * dropped, not queued.
     */
    private void onExecJsEvent(JSONObject event) {
        if (! mLoadFinishedFlag) {
            LOGGER.warning("Exec JS while page not loaded");
            return;
        }

        try {
            JSONObject data = event.getJSONObject(ApiService.FIELD_DATA);
            String execJs = data.getString(ApiService.FIELD_JS_CODE);
            WebViewUtil.execJsCode(mWebView, execJs, LOGGER);
        } catch (JSONException exc) {
            LOGGER.severe("Handle execJs exc: " + exc);
        }
    }

    /**
     * Unlike a second-screen redirect, this never creates the presentation; without one the code
     * is dropped.
     */
    private void onSecondExecJsEvent(JSONObject event) {
        if ( mPresentation == null ) {
            LOGGER.warning("No second display device");
            return;
        }

        try {
            JSONObject data = event.getJSONObject(ApiService.FIELD_DATA);
            String execJs = data.getString(ApiService.FIELD_JS_CODE);
            mPresentation.execJsCode(execJs);
        } catch (JSONException exc) {
            LOGGER.severe("Handle execJs2 exc: " + exc);
        }
    }

    /**
     * Deletes only the top-level entries of the static cache directory, logging each result, then
     * clears the WebView cache including its disk files.
     */
    private void clearCache() {
        if ( ! WebViewUtil.STATIC_CACHE_DIR.exists() ) {
            return;
        }
        for ( File cacheFile : WebViewUtil.STATIC_CACHE_DIR.listFiles() ) {
            boolean deleteResult = cacheFile.delete();
            LOGGER.fine("Deleting " + cacheFile + " " + deleteResult);
        }

        mWebView.clearCache(true);
        LOGGER.info("Cache cleared");
    }

    /**
     * finish is followed by killing this process, so nothing after a restart call runs.
     */
    private void restart() {
        LOGGER.info("Restart requested");
        WebViewActivity.this.finish();
        Process.killProcess(Process.myPid());
    }

    /**
     * Example with 2 GB total: an RSS of 600 MB is 29 percent, which sets low-memory mode, and 1.1
     * GB is 53 percent, which restarts. A critical trim level restarts only on devices with at
     * least GOOD_MEMORY_SIZE; otherwise the checks below still run.
     */
    private void checkMemory() {
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        mActivityManager.getMemoryInfo(mi);

        boolean lowMemory = mi.lowMemory;
        long totalMem = mi.totalMem;
        long freeMem = mi.availMem;
        long hardThresh = mi.threshold * OOM_PERCENT_HARD / 100;
        long softThresh = mi.threshold * OOM_PERCENT_SOFT / 100;
        long rss = Util.getMemoryRss();
        long rssPercent = rss * 100 / totalMem;

        LOGGER.fine("memoryInfo " + freeMem + " " + mi.threshold + " " + hardThresh + " " + softThresh + " " + lowMemory + " " + rssPercent + " " + mTrimMemoryLevel);
        if ( mTrimMemoryLevel == TRIM_MEMORY_RUNNING_CRITICAL ) {
            if ( totalMem >= GOOD_MEMORY_SIZE ) {
                LOGGER.severe("Critical trim memory requested");
                restart();
            } else {
                LOGGER.warning("Small memory system, ignore critical trim");
            }
        }

        if ( rssPercent > RSS_PERCENT_HIGH ) {
            LOGGER.severe("High memory usage: " + rssPercent + " " + rss);
            restart();
        } else if ( freeMem < hardThresh ) {
            LOGGER.severe("Hard OOM threshold: " + freeMem + " " + hardThresh);
            restart();
        } else {
            // Low-memory mode is on when free memory is under the soft threshold, RSS is above 25
            // percent, or any trim arrived since the last check; the trim level is then consumed.
            WebViewUtil.setLowMemory(freeMem < softThresh || rssPercent > RSS_PERCENT_LOW || mTrimMemoryLevel != 0);
            mTrimMemoryLevel = 0;
        }
    }

    /**
     * The level is only recorded for checkMemory; clearCache(false) drops the in-memory cache but
     * keeps disk files.
     */
    @Override
    public void onTrimMemory(int level) {
        LOGGER.fine("onTrimMemory: " + level);
        mTrimMemoryLevel = level;
        mWebView.clearCache(false);
    }

    /**
     * Skipping the first 3700000 ms means a process restarted during the restart hour cannot
     * restart again within that hour. It is called only from the idle check, so restarts happen
     * only while nobody is touching the screen.
     */
    private void checkDailyRestart(long time) {
        if ( time - mStartTime < 60 * 60 * 1000 + 100000) {
            return;
        }
        Calendar now = Calendar.getInstance();
        int hours = now.get(Calendar.HOUR_OF_DAY);
        if ( hours == mRestartHour ) {
            restart();
        }
    }


    /**
     * Runs once a second while resumed. When server, page and companion are all fine it handles
     * cache cleaning and idle checks; otherwise it shows the dialog with the most specific reason.
     */
    private Runnable mTickRunnable = new Runnable() {
        @Override
        public void run() {
            long now = System.currentTimeMillis();
            long inactiveTime = now - mLastTouchTime;
            String currentUrl = mWebView.getUrl();
            // A null URL or about:blank both count as no page, which holds after errors, back
            // presses and at startup.
            boolean pageLoadedFlag = currentUrl != null && ! WebViewUtil.ABOUT_BLANK.equals(currentUrl);
            boolean apiServiceOkFlag = mApiService != null && mApiService.isActive();
            boolean webcashierAlive = true;
            String oosMessage = "";
            if ( mToCheckWebcashier ) {
                // Only when configured does the companion's state gate the service; otherwise
                // webcashierAlive stays true.
                webcashierAlive = checkWebcashier();
            }

            if ( apiServiceOkFlag && pageLoadedFlag && webcashierAlive ) {
                if ( mOosDialog.isShowing() ) {
                    mOosDialog.dismiss();
                }

                // Cleaning also runs on any tick where the disk is low, not only in the periodic
                // window.
                if ( now % CLEAN_CACHE_TIMEOUT < 1000 || CacheCleaner.isDiskSpaceLow() ) {
                    CacheCleaner.clean();
                }

                // Fires once per whole timeout of idleness. With 200000 ms, an idle time of 200500
                // gives 500, which is under 1000, so it fires; 201500 does not fire, and it fires
                // again near 400000.
                if ( inactiveTime > mInactiveTimeout && inactiveTime % mInactiveTimeout < 1000 ) {
                    LOGGER.info("Inactive: " + inactiveTime);
                    checkDailyRestart(now);
                    Root.setOomAdj(OOM_ADJ);
                    checkMemory();
                    sendBrowserTimeout(inactiveTime, currentUrl);
                }
            } else {
                // Reasons are checked in order of priority: no connection, server not active, no
                // page, then companion not active.
                int messageId = R.string.oos;
                if ( mApiService != null && ! mApiService.isConnected()) {
                    messageId = R.string.no_internet;
                } else if ( ! apiServiceOkFlag ) {
                    messageId = R.string.no_server;
                } else if ( ! pageLoadedFlag ) {
                    messageId = R.string.wait_for_page;
                } else if ( ! webcashierAlive ){
                    messageId = R.string.no_payments;
                }

                oosMessage = getString(messageId);
                mOosDialog.setMessage(oosMessage);
                if ( ! mOosDialog.isShowing() ) {
                    mOosDialog.show();
                }

                // While no page is loaded, the first message announces the browser start until any
                // config has arrived; later messages report a timeout on about:blank.
                if ( ! pageLoadedFlag && now % STARTED_TIMEOUT < 1000) {
                    LOGGER.warning("OOS: " + oosMessage);
                    if ( mConfigMap.isEmpty() ) {
                        sendBrowserStarted();
                    } else {
                        sendBrowserTimeout(mInactiveTimeout, WebViewUtil.ABOUT_BLANK);
                    }
                }
            }
        }
    };

    /**
     * Field initializers run in source order, so mTickRunnable is already set here. The Handler is
     * created during construction and posts to that thread's looper.
     */
    private Periodic mTickPeriodic = new Periodic(new Handler(), 1000, mTickRunnable);


    /**
     * Starts the companion service, as a foreground service from O, and then binds to it; any
     * failure, such as a refused start or bind, is only logged.
     */
    private void connectSystemManager() {
        if (  getBaseContext() == null ) {
            return;
        }

        Intent intent = new Intent();
        intent.setComponent(new ComponentName(WEBCASHIER_PACKAGE, WEBCASHIER_SERVICE_FULL));
        try {
            if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ) {
                startForegroundService(intent);
            } else {
                startService(intent);
            }
            bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
        } catch (Exception exc) {
            LOGGER.fine("Webcashier bind exc: " + exc);
        }
    }

    /**
     * Returns false when the companion is not installed or the remote call fails. While unbound it
     * starts a bind and returns false for this call, and the stub arrives later through
     * onServiceConnected.
     */
    private boolean checkWebcashier() {
        if (! mWebcashierInstalled ) {
            return false;
        }

        if (mSystemManagerStub != null) {
            try {
                return mSystemManagerStub.isActive();
            } catch (Exception exc) {}
        } else {
            connectSystemManager();
        }

        return false;
    }

    /**
     * The stub is replaced on each connect and cleared on disconnect, so the next checkWebcashier
     * call rebinds.
     */
    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            LOGGER.info("onServiceConnected " + name);
            mSystemManagerStub = ISystemManager.Stub.asInterface(service);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            LOGGER.warning("onServiceDisconnected " + name);
            mSystemManagerStub = null;
        }
    };

    /**
     * The IME id is this package plus "/.WebPosIME"; it is enabled before being set as the
     * default, both through root shell commands.
     */
    protected void setDefaultSystemKeyboard() {
        String appId = StaticApplication.getContext().getApplicationInfo().packageName;
        String imeId = appId + "/." + WebPosIME.class.getSimpleName();
        String cmd = "ime enable " + imeId;
        Root.exec(cmd, null);
        cmd = "ime set " + imeId;
        Root.exec(cmd, null);
    }

    /**
     * "num" shows the number layout and leaves the language cycle unchanged. Otherwise " RU, en,
     * xx, ru" becomes [jcuken, qwerty]: codes are trimmed and lowercased, unknown codes are
     * dropped and repeats are skipped. An empty string matches nothing and falls back to the
     * default order, and the first layout is shown.
     */
    protected void showKeyboard(String langs) {
        disableSystemKeyboard();
        LOGGER.fine("keyboard.show " + langs);
        if ( "num".equals(langs ) ) {
            setKeyboardLayout(R.xml.kbd_number);
        } else {
            mLangOrder = new ArrayList<Integer>();
            String[] langArray = langs.split(",");
            for ( String lng: langArray ) {
                lng = lng.trim().toLowerCase();
                if ( LAYOUTS_MAP.containsKey(lng) ) {
                    int layoutId = LAYOUTS_MAP.get(lng);
                    if ( ! mLangOrder.contains(layoutId) ) {
                        mLangOrder.add(layoutId);
                    }
                }
            }

            if ( mLangOrder.isEmpty() ) {
                mLangOrder = DEFAULT_LANG_ORDER;
            }
            mLangId = 0;
            setKeyboardLayout(mLangOrder.get(mLangId));
        }
    }

    protected void hideKeyboard() {
        // The system IME stays blocked while the in-app keyboard is hidden; only enableSystem lets
        // it back.
        disableSystemKeyboard();
        mKeyboardView.setVisibility(View.GONE);
    }

    protected void enableSystemKeyboard() {
        mKeyboardView.setVisibility(View.GONE);
        // Clearing FLAG_ALT_FOCUSABLE_IM lets the focused WebView field bring up the system IME
        // again, and the in-app keyboard is hidden so both do not show at once.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
    }

    protected void disableSystemKeyboard() {
        // Keeps the system IME hidden and away from the window so only the in-app keyboard can be
        // used.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM, WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
    }

    private void setKeyboardLayout(int layoutId) {
        // A new Keyboard is built on every layout change and takes the current shift state with
        // it.
        mKeyboard = new Keyboard(WebViewActivity.this, layoutId);
        mKeyboard.setShifted(mShiftFlag);
        mKeyboardView.setVisibility(View.VISIBLE);
        mKeyboardView.setKeyboard(mKeyboard);
    }

    /**
     * Wraps to the first layout after the last, so a one-entry cycle keeps showing the same
     * layout.
     */
    private void nextKeyboardLayout() {
        mLangId ++;
        if ( mLangId >= mLangOrder.size() ) {
            mLangId = 0;
        }
        setKeyboardLayout(mLangOrder.get(mLangId));
    }

    /**
     * Bridge methods are called on a WebView background thread, so each one posts its work to the
     * UI thread; show() with no argument uses the default language order.
     */
    private class KeyboardJsInterface {
        @JavascriptInterface
        public void show() {
            show("");
        }

        @JavascriptInterface
        public void show(final String langs) {
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    showKeyboard(langs);
                }
            };
            WebViewActivity.this.runOnUiThread(runnable);
        }

        @JavascriptInterface
        public void hide() {
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    hideKeyboard();
                }
            };
            WebViewActivity.this.runOnUiThread(runnable);
        }

        @JavascriptInterface
        public void enableSystem() {
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    enableSystemKeyboard();
                }
            };
            WebViewActivity.this.runOnUiThread(runnable);
        }
    }

    /**
     * The stored view is not read by any method here; the listener works on the activity's
     * keyboard fields directly.
     */
    private class KeyboardActionListener implements KeyboardView.OnKeyboardActionListener {
        private KeyboardView displayKeyboardView;
        public KeyboardActionListener(KeyboardView displayKeyboardView) {
            this.displayKeyboardView = displayKeyboardView;
        }

        @Override
        public void onText(CharSequence text) {
            // Text follows the shift state, so "a" becomes "A" when shifted. After the paste,
            // shift is cleared and the keys are redrawn.
            String textStr = text.toString();
            textStr = mShiftFlag ? textStr.toUpperCase() : textStr.toLowerCase();
            // Text is typed by pasting it from the clipboard with Ctrl+V
            mClipboardManager.setPrimaryClip(ClipData.newPlainText("text", textStr));

            Util.sleep(50);
            // Zero down and event times let dispatchKeyEvent recognise this as an in-app event and
            // pass it through when hardware keys are disabled; only the down action is sent.
            KeyEvent paste = new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_V, 0, KeyEvent.META_CTRL_ON);
            mInputConnection.sendKeyEvent(paste);
            if ( mShiftFlag ) {
                mShiftFlag = false;
                mKeyboard.setShifted(false);
                mKeyboardView.invalidateAllKeys();
            }
        }

        @Override
        public void onKey(int primaryCode, int[] keyCodes) {
            // Delete and Done send single down events for DEL and ENTER, shift toggles case on the
            // current layout, and mode change moves to the next layout. Any other code is typed as
            // that character: 97 is pasted as "a".
            switch (primaryCode) {
                case KeyEvent.KEYCODE_DEL:
                    KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL);
                    mInputConnection.sendKeyEvent(event);
                    break;
                case  Keyboard.KEYCODE_DONE:
                    event = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER);
                    mInputConnection.sendKeyEvent(event);
                    break;
                case Keyboard.KEYCODE_SHIFT:
                    mShiftFlag = ! mShiftFlag;
                    mKeyboard.setShifted(mShiftFlag);
                    mKeyboardView.invalidateAllKeys();
                    break;
                case Keyboard.KEYCODE_MODE_CHANGE:
                    nextKeyboardLayout();
                    break;
                default:
                    onText(String.valueOf((char) primaryCode));
           }
        }

        /**
         * Press, release and swipe callbacks are required by the interface and do nothing here.
         */
        @Override
        public void onRelease(int primaryCode) {
        }

        @Override
        public void onPress(int primaryCode) {
        }

        @Override
        public void swipeUp() {
        }

        @Override
        public void swipeRight() {
        }

        @Override
        public void swipeLeft() {
        }

        @Override
        public void swipeDown() {
        }
    }
}
