package ru.talriria.util;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * An SSLSocketFactory that checks server certificates against the trusted ones of the system
 * (javax.net.ssl.trustStore where that is set). Its sockets use the TLS protocols
 * from the current level down; switchTLSLevel() moves new sockets one level lower, and from the
 * lowest back to the highest.
 */
public class TLSLevelSocketFactory extends SSLSocketFactory {

	private static final String[] TLS_LEVELS = {"TLSv1.3", "TLSv1.2", "TLSv1.1", "TLSv1"};

	private static class SingletonHolder {
		public static final TLSLevelSocketFactory HOLDER_INSTANCE = new TLSLevelSocketFactory();
	}

	private final SSLSocketFactory mFactory;
	private volatile int mLevel = 0;

	public static TLSLevelSocketFactory getInstance() {
		return SingletonHolder.HOLDER_INSTANCE;
	}

	private TLSLevelSocketFactory() {
		try {
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(null, null, null);
			mFactory = context.getSocketFactory();
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	public void switchTLSLevel() {
		mLevel = (mLevel + 1) % TLS_LEVELS.length;
		Logcat.getLogger(this).info("TLS level: " + TLS_LEVELS[mLevel]);
	}

	private Socket setLevel(Socket socket) {
		if (socket instanceof SSLSocket) {
			SSLSocket sslSocket = (SSLSocket) socket;
			List<String> supported = Arrays.asList(sslSocket.getSupportedProtocols());
			List<String> protocols = new ArrayList<String>();
			for (int i = mLevel; i < TLS_LEVELS.length; i++) {
				if (supported.contains(TLS_LEVELS[i])) {
					protocols.add(TLS_LEVELS[i]);
				}
			}
			if (!protocols.isEmpty()) {
				sslSocket.setEnabledProtocols(protocols.toArray(new String[0]));
			}
		}
		return socket;
	}

	@Override
	public String[] getDefaultCipherSuites() {
		return mFactory.getDefaultCipherSuites();
	}

	@Override
	public String[] getSupportedCipherSuites() {
		return mFactory.getSupportedCipherSuites();
	}

	@Override
	public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
		return setLevel(mFactory.createSocket(s, host, port, autoClose));
	}

	@Override
	public Socket createSocket(String host, int port) throws IOException {
		return setLevel(mFactory.createSocket(host, port));
	}

	@Override
	public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
		return setLevel(mFactory.createSocket(host, port, localHost, localPort));
	}

	@Override
	public Socket createSocket(InetAddress host, int port) throws IOException {
		return setLevel(mFactory.createSocket(host, port));
	}

	@Override
	public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
		return setLevel(mFactory.createSocket(address, port, localAddress, localPort));
	}
}
