package ru.talriria.util;

import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

/**
 * Tools to get data from HTTP server (as InputStream, OutputStream, String)
 */
public class HTTPLoader {

	/**
	 * This is always used as the connect timeout; only the read timeout varies per call.
	 */
	private static final int HTTP_TIMEOUT = 10 * 1000; // 10s

	private static SSLSocketFactory sSSLSocketFactory = null;

	//==========================================================================
	// Public Methods
	//==========================================================================
	public static void setSSLSocketFactory(SSLSocketFactory factory) {
		sSSLSocketFactory = factory;
	}

	/**
	 * Creates an HttpURLConnection, configured to make a GET request
	 * with the default read timeout.

	 * @param urlString URI location
	 * @return The URL connection
	 * @throws IOException on anything goes wrong
	 */
	public static HttpURLConnection makeConnection(String urlString)
			throws IOException {
		return makeConnection(urlString, "GET", HTTP_TIMEOUT);
	}

	/**
	 * Creates an HttpURLConnection, configured to make the request with the
	 * specified method and the default read timeout.

	 * @param urlString URI location
	 * @param method specific HTTP method (GET, POST, etc)
	 * @return The URL connection
	 * @throws IOException on anything goes wrong
	 */
	public static HttpURLConnection makeConnection
									(String urlString, String method)
			throws IOException {
		return makeConnection(urlString, method, HTTP_TIMEOUT);
	}

	/**
	 * Creates an HttpURLConnection, configured to make a GET request,
	 * be read with a timeout (timeout in millis).

	 * @param urlString URI location
	 * @param readTimeOut HTTP timeout in millis
	 * @return The URL connection
	 * @throws IOException on anything goes wrong
	 */
	public static HttpURLConnection makeConnection(String urlString,
												   int readTimeOut)
			throws IOException {
		return makeConnection(urlString, "GET", readTimeOut);
	}

	public static HttpURLConnection makeConnection(String urlString,
													String method,
												   int readTimeOut)
			throws IOException {
		URL fullUrl = new URL(urlString);
		HttpURLConnection connection = (HttpURLConnection) fullUrl.openConnection();
		// The connect timeout is fixed, and the read timeout comes from the caller.
		connection.setConnectTimeout(HTTP_TIMEOUT);
		connection.setReadTimeout(readTimeOut);
		connection.setUseCaches(false);
		connection.setRequestMethod(method);
		// Asks the server to close the connection after the response instead of keeping it alive.
		connection.setRequestProperty("Connection", "close");
		
		if (connection instanceof HttpsURLConnection) {
			HttpsURLConnection sslConnection = (HttpsURLConnection) connection;
			// A custom factory applies only to HTTPS connections and only once it has been set;
			// otherwise the platform default stays.
			if(sSSLSocketFactory != null ) {
				sslConnection.setSSLSocketFactory(sSSLSocketFactory);
			}
		}
		
		// GET and HEAD requests are connected here and must answer with 2xx
		if("GET".equals(method) || "HEAD".equals(method)) {
			// Other methods return unconnected, so the caller can still write a request body.
			connection.connect();

			int status = connection.getResponseCode();
			// Any status outside 200..299 becomes an IOException carrying the code and the URL.
			if (status < 200 || status > 299) {
				connection.disconnect();
				throw new IOException("Code " + status + " " + connection.getURL().toString());
			}
		}
		return connection;
	}

	public static void readToStream(HttpURLConnection connection,
									OutputStream out)
			throws IOException {
		// Both streams are closed and the connection is disconnected. Closing a
		// ByteArrayOutputStream does not discard its bytes, so readAll can still use them.
		try {
			timedPipeStreams(getInputStream(connection), out,
					connection.getReadTimeout());
		} finally {
			connection.disconnect();
		}
	}

	public static String readAll(HttpURLConnection connection)
			throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		readToStream(connection, out);
		// The body is always decoded as UTF-8, whatever charset the response declares.
		return out.toString("UTF-8");
	}

	public static String get(String urlString, int timeOut)
			throws IOException {
		return readAll(makeConnection(urlString, timeOut));
	}

	public static String get(String urlString)
			throws IOException {
		return get(urlString, HTTP_TIMEOUT);
	}

	//==========================================================================
	// Private Methods
	//==========================================================================
	private static InputStream getInputStream(HttpURLConnection connection)
			throws IOException {
		InputStream in;
		// If the input stream fails, for example on an error status, the error stream is read
		// instead. Without an error stream the failure stands.
		try {
			in = connection.getInputStream();
		} catch (IOException e) {
			in = connection.getErrorStream();
			if (in == null) {
				throw e;
			}
		}
		return in;
	}

	/**
	 * Pipes the input stream to the output stream using a timeout.
	 */
	private static void timedPipeStreams(InputStream in,
	                                     OutputStream out,
	                                     int timeout)
			throws IOException {
		byte[] buf = new byte[64 * 1024];
		// The deadline starts at now plus timeout, and each non-empty read moves it to now plus
		// 1000 ms. It is checked only when a read returns zero bytes; a blocking read is bounded
		// by the connection's read timeout.
		long stopTimeMs = SystemClock.uptimeMillis() + timeout;

		try {
			for (int len; (len = in.read(buf)) != -1; ) {
				out.write(buf, 0, len);
				long now = SystemClock.uptimeMillis();
				if (len > 0) {
					stopTimeMs = now + 1000;
				} else if (now > stopTimeMs) {
					throw new IOException("Timed out HTTP read");
				}
			}
		} finally {
			in.close();
			out.close();
		}
	}

}
