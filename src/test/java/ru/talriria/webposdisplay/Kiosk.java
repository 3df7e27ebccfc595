package ru.talriria.webposdisplay;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.webkit.WebView;

import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import stubs.ApiServer;
import stubs.Host;

/** The app as it runs: the API server stand-in, the host and WebViewActivity, logged in. */
class Kiosk implements AutoCloseable {

    final ApiServer server;
    final Host host = new Host("kiosk", "secret");
    final WebViewActivity activity;
    final WebView webView;

    Kiosk() throws Exception {
        server = new ApiServer(ApiServer.DEFAULT_PORT, "kiosk", "secret", System.out);
        activity = Robolectric.buildActivity(WebViewActivity.class).setup().get();
        webView = activity.findViewById(R.id.webview);
        assertTrue(host.waitFor(() -> !server.getSession().isEmpty(), 60000, 1000));
    }

    @Override
    public void close() throws Exception {
        server.close();
    }

    /** Queues the event at the server and waits until the condition holds. */
    void send(String event, BooleanSupplier until) {
        server.queueEvent(event);
        assertTrue(event, waitFor(until));
    }

    /** Queues the event at the server and waits until the app takes it. */
    void send(String event) {
        String taken = "terminal_take_event_by_handler_id {\"handler_event_id\":" + server.queueEvent(event) + ",";
        assertTrue(event, waitFor(() -> server.received().stream().anyMatch(r -> r.startsWith(taken))));
    }

    boolean waitFor(BooleanSupplier condition) {
        return host.waitFor(condition, 30000, 500);
    }

    static String event(String type, String data) {
        return "{\"event_type\":\"" + type + "\",\"data\":" + data + "}";
    }

    static String redirect(String url, String token) {
        return event("BROWSER_REDIRECT", "{\"redirect_url\":\"" + url + "\",\"token_key\":\"" + token + "\"}");
    }

    /** A BROWSER_SET_CONFIG event for one device, parameters given as name, value, ... */
    static String config(String device, String... parameters) {
        StringBuilder list = new StringBuilder();
        for (int i = 0; i < parameters.length; i += 2) {
            list.append(i == 0 ? "" : ",").append("{\"parameter\":\"").append(parameters[i])
                    .append("\",\"value\":\"").append(parameters[i + 1]).append("\"}");
        }
        return event("BROWSER_SET_CONFIG", "{\"config\":[{\"device\":\"" + device
                + "\",\"enabled\":true,\"comment\":\"\",\"parameters\":[" + list + "]}]}");
    }

    boolean loaded(String url) {
        return url.equals(shadowOf(webView).getLastLoadedUrl());
    }

    /** The second screen's WebView, null while there is none. */
    WebView secondWebView() {
        WebViewPresentation presentation = ReflectionHelpers.getField(activity, "mPresentation");
        return presentation == null ? null : presentation.findViewById(R.id.webview);
    }

    /** The out-of-service dialog's message, null while it is hidden. */
    String oosMessage() {
        ProgressDialog dialog = ReflectionHelpers.getField(activity, "mOosDialog");
        return dialog.isShowing() ? shadowOf(dialog).getMessage().toString() : null;
    }

    boolean logged(String text) {
        return ShadowLog.getLogs().stream().anyMatch(item -> item.msg.contains(text));
    }

    /** The add_event requests of that type that the server got. */
    List<String> reported(String eventType) {
        return server.received().stream()
                .filter(r -> r.startsWith("add_event") && r.contains("\"event_type\":\"" + eventType + "\""))
                .collect(Collectors.toList());
    }
}
