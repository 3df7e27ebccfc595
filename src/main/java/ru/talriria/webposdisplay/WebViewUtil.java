/*
 * Static helpers shared by the app's WebViews: applying settings, a chrome client that logs
 * console output and grants permissions, loading a URL after clearing the view, adding the token
 * query parameter, running JavaScript, and a disk cache for static resources. Two pieces of static
 * state are shared by all WebViews: a low-memory flag read by cleanAndLoadUrl, and the page URL
 * recorded for each browser id. The chrome client grants permissions only to the recorded page's
 * origin. The cache is filled lazily from shouldInterceptRequest. The first request for a file
 * starts a background download and lets the WebView load the file itself, and later requests are
 * served from disk.
 */
package ru.talriria.webposdisplay;

import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.util.Base64;
import android.view.Display;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.MimeTypeMap;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Arrays;
import java.util.Map;
import java.util.logging.Logger;

import ru.talriria.util.HTTPLoader;
import ru.talriria.util.MD5Digest;
import ru.talriria.util.Paths;
import ru.talriria.util.Util;

public final class WebViewUtil {
	/**
	 * 100 MiB, that is 104,857,600 bytes; a larger reported Content-Length is not cached.
	 */
	public static final long MAX_CACHE_OBJ_SIZE = 100L * 1024 * 1024;
	public static final File STATIC_CACHE_DIR = new File(Paths.getTmpDir(), "static");
	public static final String ABOUT_BLANK = "about:blank";
	/**
	 * Added to responses served from the cache so that pages on other origins can still use them,
	 * for example for fonts.
	 */
	public static final Map<String, String> CORS_HEADERS = Util.asMap("access-control-allow-origin", "*");
	public static final String TOKEN_KEY = "token_key";

	/**
	 * Static, so a low-memory state set once affects every later cleanAndLoadUrl call on any
	 * WebView.
	 */
	private static boolean mLowMemoryFlag = false;
	// The page that the app itself opened in each browser (1, 2): only its origin gets permissions.
	private static final Uri[] sPageUrls = new Uri[3];

    public static void setOptions(WebView webView, Display display) {
		// Starts at 100 percent scale.
		webView.setInitialScale(100);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
		} else {
			webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}
		
		Point displaySize = new Point();
		display.getSize(displaySize);
		// The default font size is 2.7 percent of the display width: 1920 px gives 51.84, rounded
		// to 52.
		int defaultFontSize = (int)Math.round(displaySize.x * 0.027);

		WebSettings s = webView.getSettings();
		s.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
		s.setDefaultFontSize(defaultFontSize);
		s.setSupportZoom(false);

	    s.setUseWideViewPort(true);
	    s.setLoadWithOverviewMode(true);

		File appCacheDir = new File(Paths.getTmpDir(), "AppCache");
		appCacheDir.mkdirs();
		s.setAppCachePath(appCacheDir.toString());
		s.setAppCacheEnabled(true);
	    s.setBlockNetworkLoads(false);
	    s.setCacheMode(WebSettings.LOAD_DEFAULT);

	    s.setJavaScriptEnabled(true);
	    s.setJavaScriptCanOpenWindowsAutomatically(false);
	    s.setGeolocationEnabled(true);
	    s.setDomStorageEnabled(true); // local cache


        s.setSaveFormData(false);
        s.setSavePassword(false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
        	// Pages loaded from file URLs can read neither other files nor other origins.
        	s.setAllowUniversalAccessFromFileURLs(false);
        	s.setAllowFileAccessFromFileURLs(false);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
        	// Media may start without a user gesture, which matters where touches are swallowed.
        	s.setMediaPlaybackRequiresUserGesture(false);
        }
    }

    public static WebChromeClient createWebChromeClient(final int browserId) {
        return new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage cm) {
                String sourceName = cm.sourceId();
                if (sourceName == null) {
                    sourceName = "";
                } else {
                    sourceName = sourceName.substring(sourceName.lastIndexOf('/') + 1);
                }
                System.err.println("JS" + browserId + ": (" + sourceName + ":" + cm.lineNumber() + ") " + cm.message());
                // Returning true marks the message as handled.
                return true;
            }

            @Override
            public void onPermissionRequest(PermissionRequest request) {
                String[] resources = request.getResources();
                Uri page = sPageUrls[browserId];
                Uri origin = request.getOrigin();
                // The request is denied unless a page was recorded for this browser and the
                // request comes from that page's scheme, host and port.
                if (page == null || origin == null || !isSameOrigin(origin, page)) {
                    System.err.println("Deny WebView: " + origin + " " + Arrays.asList(resources));
                    request.deny();
                    return;
                }
                System.err.println("Grant WebView: " + request.getOrigin() + " " + Arrays.asList(resources));
                request.grant(resources);
            }
        };
	}

    public static void setPageUrl(int browserId, String url) {
    	// An id outside the range 0 to 2 throws ArrayIndexOutOfBoundsException.
    	sPageUrls[browserId] = Uri.parse(url);
    }

    /** Whether uri has a scheme and host, and they and the port are origin's. */
    public static boolean isSameOrigin(Uri uri, Uri origin) {
		String scheme = uri.getScheme();
		String host = uri.getHost();
		return scheme != null && host != null
				&& scheme.equalsIgnoreCase(origin.getScheme())
				&& host.equalsIgnoreCase(origin.getHost())
				&& uri.getPort() == origin.getPort();
    }

    public static void setLowMemory(boolean flag) {
    	mLowMemoryFlag = flag;
    	if (flag) {
			// A garbage collection is requested only when entering low memory.
			System.gc();
		}
    }

    public static void cleanAndLoadUrl(final WebView webView, final String url) {
    	if (webView == null) {
    		return;
    	}
    	// Clearing history means the back stack never returns to the previous page.
    	webView.clearHistory();
    	webView.clearFormData();
    	
    	final WebSettings s = webView.getSettings();
    	
		// Under low memory, JavaScript is turned off and a blank page is shown before the new
		// load, and the posted runnable turns JavaScript back on.
		if (mLowMemoryFlag) {
			System.err.println("Low memory, clean webview");
			s.setJavaScriptEnabled(false);
			webView.loadUrl(ABOUT_BLANK);
			webView.clearView();
			webView.freeMemory();
	    }

		if (url != null && !url.isEmpty()) {
			Runnable runnable = new Runnable() {
				@Override
				public void run() {
					if (!s.getJavaScriptEnabled()) {
						s.setJavaScriptEnabled(true);
					}
					webView.loadUrl(url);
				}
			};
			// new Handler() uses the calling thread's Looper, so this must be called on a thread
			// that has one. The delay is 50 ms under low memory and otherwise 0, but the load
			// still runs after the current message.
			Handler handler = new Handler();
			handler.postDelayed(runnable, mLowMemoryFlag ? 50 : 0);
		} else if (!mLowMemoryFlag) {
			webView.loadUrl(ABOUT_BLANK);
		}
	}

    public static String buildUrl(final String urlArg, final String tokenKey) {
		if (urlArg == null || urlArg.isEmpty()) {
			return ABOUT_BLANK;
		}
		Uri urlObj = Uri.parse(urlArg);
		String schema = urlObj.getScheme().trim();
		if (!(schema.equalsIgnoreCase("http") || schema.equalsIgnoreCase("https"))) {
			// Non-HTTP(S) URLs are returned unchanged, with no token.
			return urlArg;
		}

        Uri.Builder builder = urlObj.buildUpon().clearQuery();
		for (String key : urlObj.getQueryParameterNames()) {
			if (TOKEN_KEY.equals(key)) {
				continue;
			}
			builder.appendQueryParameter(key, urlObj.getQueryParameter(key));
		}
		builder.appendQueryParameter(TOKEN_KEY, tokenKey);

		return builder.build().toString();
    }

    public static void execJsCode(final WebView webView, final String jsCode, final Logger logger) {
        logger.info("Exec JS: " + jsCode);
        String jsUrl = "javascript:" + jsCode;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            ValueCallback<String> vc = new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String result) {
                    if (result != null) {
                        logger.info("Exec JS returned: " + result);
                    }
                }
            };
            // The result arrives asynchronously and is logged only when it is non-null.
            webView.evaluateJavascript(jsUrl, vc);
        } else {
            webView.loadUrl(jsUrl);
        }
    }

    public static WebResourceResponse fetchUrlData(final String url, final Logger logger) {
    	// data: URLs are handled by the WebView itself.
    	if (url.startsWith("data:")) {
    		return null;
    	}

    	// Custom processing
    	if (url.toLowerCase().contains("/favicon.ico")) {
    		// Favicon requests get an empty response, with no network fetch.
    		return new WebResourceResponse("image/png", null, null);
    	}

		// URLs with a query, a fragment or "nocache" in them are never cached, only logged.
		if (url.contains("?") || url.contains("#") || url.contains("nocache")) {
			logUrlLoad(logger, url);
			return null;
		}

		// Cache big static objects
		String ext = Util.getExtension(url);
		String mimeType = getMimeType(ext);
		// Cached kinds are images, audio, video and fonts (by MIME type), CSS (by extension) and
		// files ending in ".cache.js".
		if (mimeType.startsWith("image/")
				|| mimeType.startsWith("audio/") || mimeType.startsWith("video/")
				|| mimeType.startsWith("application/font-")
				|| ext.equals("css") || url.endsWith(".cache.js")) {
			try {
				String fileName;
				if (!STATIC_CACHE_DIR.exists()) {
					STATIC_CACHE_DIR.mkdirs();
				}
				// URLs of up to 60 characters become URL-safe Base64 names (80 characters for an
				// ASCII URL of 60), and longer ones use their MD5 digest.
				if (url.length() <= 60) {
					fileName = Base64.encodeToString(url.getBytes("utf-8"), Base64.NO_WRAP | Base64.URL_SAFE);
				} else {
					fileName = MD5Digest.digest(url);
				}
				File objFile = new File(STATIC_CACHE_DIR, fileName);
				if (!objFile.exists()) {
					final HttpURLConnection conn = HTTPLoader.makeConnection(url);
					// An unknown length is -1, which passes both checks below, so files of unknown
					// size are still downloaded.
					long contentLength = conn.getContentLength();
					if (contentLength > MAX_CACHE_OBJ_SIZE) {
						logger.fine("Load big: " + url + " " + contentLength);
						conn.disconnect();
						return null;
					}
					if (contentLength == 0) {
						logger.fine("Load zero " + url);
						conn.disconnect();
						return null;
					}

					// The download goes to a "tmp." file that is renamed only after a full read,
					// so a partial file is never served. An existing temp file makes this download
					// stop immediately.
					new Thread() {
						@Override
						public void run() {
							String tmpFName = "tmp." + fileName;
							File tmpObjFile = new File(WebViewUtil.STATIC_CACHE_DIR, tmpFName);
							if (tmpObjFile.exists()) {
								logger.fine("Load to cache incomplete: " + url + " " + tmpObjFile.length());
								conn.disconnect();
							} else {
								logger.fine("Load to cache: " + url + " " + contentLength);
								try {
									FileOutputStream fos = new FileOutputStream(tmpObjFile);
									HTTPLoader.readToStream(conn, fos);
									tmpObjFile.renameTo(objFile);
									logger.info("Loaded to cache: " + url + " " + contentLength);
								} catch (IOException exc) {
									logger.severe("Load to cache exc: " + exc);
									tmpObjFile.delete();
								}
							}
						}
					}.start();
					logger.fine("Load uncached: " + url);
					// This request is still loaded by the WebView itself; only later requests use
					// the cached copy.
					return null;
				} else {
					// An empty cache file is deleted, so the next request downloads it again.
					if (objFile.length() == 0) {
						logger.warning("Zero cache file: " + url);
						objFile.delete();
						return null;
					}
					logger.fine("Load cached: " + url);
					FileInputStream fis = new FileInputStream(objFile);
					// The charset is "utf-8" for every cached type.
					WebResourceResponse resp = new WebResourceResponse(mimeType, "utf-8", fis);
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
						// Response headers can only be set from API 21 on.
						resp.setResponseHeaders(CORS_HEADERS);
					}
					return resp;
				}
			} catch (IOException exc) {
				// An I/O error falls through to logging and a null result, so the WebView loads
				// the resource normally.
				logger.severe("IO exc: " + exc);
			}
		}
		logUrlLoad(logger, url);
		return null;
    }

    public static String getMimeType(final String ext) {
		MimeTypeMap mtm = MimeTypeMap.getSingleton();
		// Android's own table is tried first. Unknown extensions give application/octet-stream,
		// which matches none of the cached kinds.
		if (mtm.hasExtension(ext)) {
			return mtm.getMimeTypeFromExtension(ext);
		} else if (ext.equals("js")) {
			return "application/javascript";
		} else if (ext.equals("woff")) {
			return "application/font-woff";
		} else if (ext.equals("woff2")) {
			return "application/font-woff2";
		} else if (ext.equals("ttf")) {
			return "application/font-ttf";
		}
		return "application/octet-stream";
	}

	/**
	 * Loads of URLs containing any of these strings are logged at warning level instead of fine.
	 */
	private static final String[] URLS_LOG_WARNING = {
		"facebook.com/",
	};

	public static void logUrlLoad(Logger logger, String url) {
		String text;
		// URLs with a query or fragment are labelled "Request", and all others "Load".
		if (url.contains("?") || url.contains("#")) {
			text = "Request";
		} else {
			text = "Load";
		}
		for (String match : URLS_LOG_WARNING) {
			if (url.contains(match)) {
				logger.warning(text + ": " + url);
				return;
			}
		}
		logger.fine(text + ": " + url);
	}
}
