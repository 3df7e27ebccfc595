/*
 * Stand-in for the API server that commands the terminals (the real one is not part of this
 * project and is not rebuilt). It serves HTTPS on localhost under /api/ with the self-signed key
 * in the file that api.server.keystore names (target/api-server.p12, made by the build, and the
 * trust store of the tests and the start), or else with a new one that nothing trusts. It answers
 * ApiService's requests: authenticate, the terminal event ids and events, the long poll, and the
 * terminal's reports, which it prints.
 * Events come one JSON object a line on its standard input, or from a test's own queueEvent.
 *
 * Run: java -Dapi.server.keystore=target/api-server.p12 -cp target/test-classes stubs.ApiServer [port] [login] [password]
 */
package stubs;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ApiServer {

    public static final int DEFAULT_PORT = 8443;
    private static final long LONG_POLL_WAIT = 5000;
    private static final String BAD_SESSION = "{\"error\":\"Bad session key\"}";

    private final ServerSocket mServerSocket;
    private final String mLogin;
    private final String mPassword;
    private final PrintStream mOut;
    private volatile String mSession = "";
    private final Map<Integer, String> mEvents = new LinkedHashMap<Integer, String>();
    private int mNextEventId = 1;
    private boolean mLongPollWaiting = false;
    private final List<String> mReceived = new ArrayList<String>();

    public ApiServer(int port, String login, String password, PrintStream out) throws Exception {
        mLogin = login;
        mPassword = password;
        mOut = out;
        mServerSocket = makeSslContext().getServerSocketFactory()
                .createServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(this::acceptLoop, "api-server");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        ApiServer server = new ApiServer(port, args.length > 1 ? args[1] : "terminal",
                args.length > 2 ? args[2] : "secret", System.out);
        System.out.println("API server stand-in on https://localhost:" + port + "/api/");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            if (!line.trim().isEmpty()) {
                server.queueEvent(line.trim());
            }
        }
        Thread.sleep(Long.MAX_VALUE);
    }

    /** Queues an event (a JSON object) for the terminal; returns its id. */
    public synchronized int queueEvent(String eventJson) {
        int id = mNextEventId++;
        mEvents.put(id, eventJson);
        mOut.println("API event " + id + " queued: " + eventJson);
        notifyAll();
        return id;
    }

    /** Ends the current session: its key gets 403 "Bad session key" from now on. */
    public synchronized void dropSession() {
        mSession = "";
    }

    /** Whether a long poll waits for events now. */
    public synchronized boolean isLongPollWaiting() {
        return mLongPollWaiting;
    }

    public String getSession() {
        return mSession;
    }

    /** Every request answered, as "method body -> reply" (authenticate with the user alone). */
    public synchronized List<String> received() {
        return new ArrayList<String>(mReceived);
    }

    public void close() throws IOException {
        mServerSocket.close();
    }

    private static SSLContext makeSslContext() throws Exception {
        File keyStoreFile = new File(System.getProperty("api.server.keystore", ""));
        char[] password = "stand-in".toCharArray();
        if (!keyStoreFile.isFile()) {
            keyStoreFile = File.createTempFile("api-server", ".p12");
            keyStoreFile.delete();
            keyStoreFile.deleteOnExit();
            Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool",
                    "-genkeypair", "-keystore", keyStoreFile.getPath(), "-storetype", "PKCS12",
                    "-storepass", "stand-in", "-keypass", "stand-in", "-alias", "localhost",
                    "-keyalg", "RSA", "-keysize", "2048", "-validity", "30",
                    "-dname", "CN=localhost", "-ext", "SAN=dns:localhost")
                    .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            if (keytool.waitFor() != 0) {
                throw new IOException("keytool failed");
            }
        }
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStoreFile)) {
            keyStore.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }

    private void acceptLoop() {
        while (!mServerSocket.isClosed()) {
            try {
                final Socket socket = mServerSocket.accept();
                Thread handler = new Thread(() -> handle(socket), "api-request");
                handler.setDaemon(true);
                handler.start();
            } catch (IOException e) {
                if (!mServerSocket.isClosed()) {
                    mOut.println("API accept exc: " + e);
                }
            }
        }
    }

    private void handle(Socket socket) {
        try (Socket s = socket) {
            InputStream in = s.getInputStream();
            // The long poll's query holds quotes and spaces, so the target runs up to the last " HTTP/".
            String requestLine = readLine(in);
            int end = requestLine.lastIndexOf(" HTTP/");
            if (end < 0) {
                return;
            }
            String target = requestLine.substring(requestLine.indexOf(' ') + 1, end);
            int contentLength = 0;
            for (String header; !(header = readLine(in)).isEmpty(); ) {
                if (header.toLowerCase(Locale.US).startsWith("content-length:")) {
                    contentLength = Integer.parseInt(header.substring(15).trim());
                }
            }
            byte[] body = in.readNBytes(contentLength);
            String[] reply = answer(target, new String(body, StandardCharsets.UTF_8));
            byte[] replyBody = reply[1].getBytes(StandardCharsets.UTF_8);
            OutputStream out = s.getOutputStream();
            out.write(("HTTP/1.1 " + reply[0] + "\r\nContent-Type: application/json\r\n"
                    + "Content-Length: " + replyBody.length + "\r\nConnection: close\r\n\r\n")
                    .getBytes(StandardCharsets.ISO_8859_1));
            out.write(replyBody);
            out.flush();
        } catch (Exception e) {
            mOut.println("API request exc: " + e);
        }
    }

    /** @return the status line's code and text, and the body */
    private String[] answer(String target, String body) throws InterruptedException {
        int q = target.indexOf('?');
        String path = q < 0 ? target : target.substring(0, q);
        String query = q < 0 ? "" : target.substring(q + 1);

        if (path.startsWith("/api/pub/lp/")) {
            return longPoll(path.substring("/api/pub/lp/".length()));
        }
        if (!path.startsWith("/api/")) {
            return new String[] {"404 Not Found", "{}"};
        }
        String method = path.substring("/api/".length());
        if (method.equals("authenticate")) {
            return authenticate(body);
        }
        synchronized (this) {
            String[] reply;
            if (mSession.isEmpty() || !mSession.equals(queryParam(query, "sid"))) {
                mOut.println("API " + method + ": bad session key");
                reply = new String[] {"403 Forbidden", BAD_SESSION};
            } else if (method.equals("get_terminal_event_handler_ids")) {
                reply = eventIds(Integer.parseInt(field(body, "limit", "5")));
            } else if (method.equals("terminal_take_event_by_handler_id")) {
                reply = takeEvent(Integer.parseInt(field(body, "handler_event_id", "0")));
            } else {
                mOut.println("API " + method + " " + body);
                reply = ok("{\"result\":0}");
            }
            mReceived.add(method + " " + body + " -> " + reply[1]);
            return reply;
        }
    }

    private synchronized String[] authenticate(String body) {
        String user = field(body, "user", "");
        String reply = "{\"result\":-1010,\"text\":\"Wrong login or password\"}";
        if (mLogin.equals(user) && mPassword.equals(field(body, "password", ""))) {
            mSession = UUID.randomUUID().toString();
            reply = "{\"result\":0,\"session\":\"" + mSession + "\"}";
        }
        mOut.println("API authenticate " + user + " -> " + reply);
        mReceived.add("authenticate user=" + user + " -> " + reply);
        return ok(reply);
    }

    private String[] eventIds(int limit) {
        StringBuilder data = new StringBuilder();
        for (Integer id : mEvents.keySet()) {
            if (limit-- <= 0) {
                break;
            }
            data.append(data.length() == 0 ? "" : ",").append("{\"get_handler_event_dep_ids\":").append(id).append("}");
        }
        if (data.length() > 0) {
            mOut.println("API event ids sent: " + data);
        }
        return ok("{\"result\":0,\"data\":[" + data + "]}");
    }

    private String[] takeEvent(int id) {
        String event = mEvents.remove(id);
        if (event == null) {
            return ok("{\"result\":-1,\"text\":\"No such event\"}");
        }
        mOut.println("API event " + id + " taken");
        return ok("{\"result\":0,\"data\":[" + event + "]}");
    }

    private synchronized String[] longPoll(String session) throws InterruptedException {
        if (mSession.isEmpty() || !mSession.equals(session)) {
            mOut.println("API long poll: bad session key");
            mReceived.add("pub/lp " + session + " -> " + BAD_SESSION);
            return new String[] {"403 Forbidden", BAD_SESSION};
        }
        if (mEvents.isEmpty()) {
            mLongPollWaiting = true;
            wait(LONG_POLL_WAIT);
            mLongPollWaiting = false;
        }
        StringBuilder data = new StringBuilder();
        for (Integer id : mEvents.keySet()) {
            data.append("{\"time\":\"").append(httpDate()).append("\",\"data\":{\"event_id\":")
                    .append(id).append("}},\n");
        }
        if (data.length() > 0) {
            mOut.println("API long poll sent: " + data.toString().trim());
        }
        mReceived.add("pub/lp " + session + " -> " + data.toString().trim());
        return ok(data.toString().trim());
    }

    private static String[] ok(String body) {
        return new String[] {"200 OK", body};
    }

    private static String httpDate() {
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format.format(new Date());
    }

    /** A string or number field of a flat JSON object. */
    private static String field(String json, String name, String defaultValue) {
        Matcher m = Pattern.compile("\"" + Pattern.quote(name)
                + "\"\\s*:\\s*(?:\"((?:[^\"\\\\]|\\\\.)*)\"|(-?\\d+))").matcher(json);
        if (!m.find()) {
            return defaultValue;
        }
        return m.group(1) != null ? m.group(1).replaceAll("\\\\(.)", "$1") : m.group(2);
    }

    private static String queryParam(String query, String name) {
        for (String pair : query.split("&")) {
            if (pair.startsWith(name + "=")) {
                return URLDecoder.decode(pair.substring(name.length() + 1), StandardCharsets.UTF_8);
            }
        }
        return "";
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int c; (c = in.read()) != -1 && c != '\n'; ) {
            if (c != '\r') {
                line.write(c);
            }
        }
        return line.toString(StandardCharsets.UTF_8);
    }
}
