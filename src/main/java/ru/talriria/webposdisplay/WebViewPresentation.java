/*
 * Shows a web page on a secondary display as a Presentation whose WebView swallows every key,
 * touch and long-click event. A page loads only when both a URL and a token key are known:
 * processRedirect records the page's origin and loads the URL with the token added by
 * WebViewUtil.buildUrl. Later links within that origin are reloaded with the current token.
 * onCreate must run before setConfig, setToken or processRedirect, because they use the WebView it
 * creates. The client callbacks keep a loaded flag that gates JavaScript execution.
 */
package ru.talriria.webposdisplay;

import android.app.Presentation;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import ru.talriria.util.Logcat;
import ru.talriria.util.Util;

public class WebViewPresentation extends Presentation {

	public static final Logger LOGGER = Logcat.getLogger("WebView2");

	private WebView mWebView;
    private Display mDisplay;
    /**
     * Starts empty, and processRedirect ignores an empty token, so nothing loads until a token is
     * supplied.
     */
    private String mTokenKey = "";
    /**
     * Set by processRedirect; only URLs with this scheme, host and port get the token rewrite in
     * shouldOverrideUrlLoading.
     */
    private Uri mTokenOrigin = null;
    /**
     * Cleared when any page starts loading and set when a page other than about:blank finishes.
     */
    private boolean mLoadFinishedFlag = false;
    /**
     * setConfig replaces this map as a whole rather than merging into it.
     */
    private Map<String, String> mConfigMap = new HashMap<String, String>();

    public WebViewPresentation(Context outerContext, Display display) {
        super(outerContext, display);
        mDisplay = display;
    }

    public WebViewPresentation(Context outerContext, Display display, int windowType) {
        super(outerContext, display, 0, windowType);
        mDisplay = display;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.second_webview);
        mWebView = findViewById(R.id.webview);
        setupWebView(mDisplay);
        LOGGER.info("onCreate");
    }

    @Override
    public boolean dispatchKeyEvent(final KeyEvent event) {
    	// Returning true marks every key event as handled, so none reaches the page.
    	return true;
	}

	@Override
	public boolean dispatchTouchEvent(final MotionEvent event) {
		// Touches are consumed the same way, so the page can't be operated from this display.
		return true;
	}

	/**
	 * A null map keeps the previous configuration. The home page is reloaded on each call, and
	 * soft rendering can only be switched on here, never back off.
	 */
	public void setConfig(Map<String, String> configMap) {
		if (configMap != null) {
			mConfigMap = configMap;
		}
		showDefaultUrl();
		boolean softRenderFlag = Util.stringToBoolean(Util.getDefault(mConfigMap, "use_soft_render", ""));
		if (softRenderFlag) {
			LOGGER.info("Use software render");
			mWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}
	}

	public void showDefaultUrl() {
		String homeUrl = Util.getDefault(mConfigMap, "home_page_url", "");
    	if (!homeUrl.isEmpty()) {
    		// With an empty token this returns without loading anything.
    		processRedirect(homeUrl, mTokenKey);
    	}
	}

	public void setToken(String tokenKey) {
		mTokenKey = tokenKey;
		String currentUrl = mWebView.getUrl();
		// A page that is already showing is left alone; the new token reaches it only on the next
		// same-origin navigation.
		if (currentUrl == null || WebViewUtil.ABOUT_BLANK.equals(currentUrl)) {
    		showDefaultUrl();
    	}
	}

	public void processRedirect(String redirectUrl, String tokenKey) {
        if (redirectUrl.isEmpty() || tokenKey.isEmpty()) {
    		return;
    	}
		mTokenKey = tokenKey;
		// The origin is recorded before loading so that the first navigation already gets the
		// rewrite.
		mTokenOrigin = Uri.parse(redirectUrl);
		LOGGER.fine("Redirect: " + redirectUrl + " token " + mTokenKey);
		// Browser id 2 matches the chrome client created in setupWebView, so permission requests
		// from this origin are granted.
		WebViewUtil.setPageUrl(2, redirectUrl);
		WebViewUtil.cleanAndLoadUrl(mWebView, WebViewUtil.buildUrl(redirectUrl, mTokenKey));
	}

	public void execJsCode(String jsCode) {
    	// Calls made while a page loads are dropped, not queued.
    	if (!mLoadFinishedFlag) {
    		LOGGER.warning("Exec JS while page not loaded");
    		return;
    	}
		WebViewUtil.execJsCode(mWebView, jsCode, LOGGER);
	}

	private boolean isTokenOrigin(String url) {
		if (mTokenOrigin == null || url == null) {
			return false;
		}
		return WebViewUtil.isSameOrigin(Uri.parse(url), mTokenOrigin);
	}

	private void setupWebView(Display display) {
        WebViewUtil.setOptions(mWebView, display);
        mWebView.setHorizontalScrollBarEnabled(false);
        mWebView.setVerticalScrollBarEnabled(false);
        mWebView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        WebViewClient webViewClient =  new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Loading stops on error and the current content is kept.
                view.stopLoading();
            	LOGGER.severe("WebView error: " + description);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Reload through buildUrl so every page of the redirect origin carries the current token
                if (!isTokenOrigin(url)) {
                    return false;
                }
                String newUrl = WebViewUtil.buildUrl(url, mTokenKey);
                // buildUrl returns the same string once token_key is already last with the current
                // value, so the load goes ahead and isn't rewritten again.
                if (newUrl.equals(url)) {
        			return false;
                }
                view.loadUrl(newUrl);
                return true;
            }

            @Override
			public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            	// Every request passes through the static-file cache; a null result lets the
            	// WebView fetch it itself.
            	return WebViewUtil.fetchUrlData(url, LOGGER);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
            	LOGGER.fine("Start loading: " + url);
            	mLoadFinishedFlag  = false;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
            	// The about:blank loaded by cleanAndLoadUrl doesn't count as a loaded page.
            	if (!WebViewUtil.ABOUT_BLANK.equals(url)) {
            		LOGGER.info("Loaded: " + url);
            		mLoadFinishedFlag  = true;
            	}
            }
        };
        mWebView.setWebViewClient(webViewClient);
        mWebView.setWebChromeClient(WebViewUtil.createWebChromeClient(2));


        View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Consuming long clicks suppresses the text-selection and context menus.
                return true;
            }
        };
        
        mWebView.setOnLongClickListener(longClickListener);
        mWebView.setLongClickable(false);
        mWebView.setHapticFeedbackEnabled(false);

        // Page scripts reach the logger through the global object ApiLog.
        mWebView.addJavascriptInterface(new ApiLogJsInterface(LOGGER), "ApiLog");
    }
}
