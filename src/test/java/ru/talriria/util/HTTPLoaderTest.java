/*
 * Runs an in-process HTTP server on a free loopback port and drives HTTPLoader against it. The
 * handler echoes "METHOD path body" and answers with the status a three-digit path names, for
 * example 404 for "/404". The tests check whole-body reads for GET, HEAD and POST, the IOException
 * that GET and HEAD raise on a status outside 200–299, and POST reading the error body. The last
 * check stops the server between making a POST connection and reading it.
 */
package ru.talriria.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HTTPLoaderTest {

    private HttpServer mServer;
    private String mBase;

    @Before
    public void setUp() throws IOException {
        // Port 0 makes the system pick a free port, and a backlog of 0 leaves the queue length to
        // the system default.
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Answers "METHOD path body" with the status that the path names, 200 by default.
        mServer.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = (exchange.getRequestMethod() + " " + path + " "
                    + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
            // "/404" yields 404, while "/menu" or any other path yields 200.
            int status = path.matches("/\\d{3}") ? Integer.parseInt(path.substring(1)) : 200;
            boolean head = exchange.getRequestMethod().equals("HEAD");
            // For HEAD, -1 declares that no body follows, and writing one would be an error; other
            // methods declare the exact length.
            exchange.sendResponseHeaders(status, head ? -1 : body.length);
            if (!head) {
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        mServer.start();
        mBase = "http://localhost:" + mServer.getAddress().getPort();
    }

    @After
    public void tearDown() {
        mServer.stop(0);
    }

    @Test
    public void getHeadAndPostConnectionsAreReadWhole() throws IOException {
        // A GET has an empty body, so the echo ends with the separating space.
        assertEquals("GET /menu ", HTTPLoader.get(mBase + "/menu"));
        assertEquals(200, HTTPLoader.makeConnection(mBase + "/menu", "HEAD").getResponseCode());
        assertEquals("POST /pay sum=100", post(mBase + "/pay", "sum=100"));
    }

    @Test
    public void statusOutsideTwoHundredsIsAnIOExceptionForGetAndHeadWhilePostReadsTheErrorBodyOrFailsWithNoServer() throws IOException {
        IOException notFound = assertThrows(IOException.class, () -> HTTPLoader.get(mBase + "/404"));
        // The message holds "Code", the status and the full URL.
        assertEquals("Code 404 " + mBase + "/404", notFound.getMessage());
        assertThrows(IOException.class, () -> HTTPLoader.makeConnection(mBase + "/500", "HEAD"));
        // For POST the loader reads the error body instead of throwing, so the 403 echo comes back
        // as the result.
        assertEquals("POST /403 x", post(mBase + "/403", "x"));

        HttpURLConnection noServer = HTTPLoader.makeConnection(mBase + "/pay", "POST", 5000);
        mServer.stop(0);
        // The POST connection was not yet opened when the server stopped, so connecting inside
        // readAll fails; post below also relies on this, since setDoOutput is only allowed before
        // connecting.
        assertThrows(IOException.class, () -> HTTPLoader.readAll(noServer));
    }

    private static String post(String url, String body) throws IOException {
        HttpURLConnection connection = HTTPLoader.makeConnection(url, "POST", 5000);
        connection.setDoOutput(true);
        // Closing the stream ends the request body before readAll waits for the response.
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        return HTTPLoader.readAll(connection);
    }
}
