/*
 * The util library's example: each public part on small input of its own, with the results
 * printed. It runs in Robolectric (the helpers use Android's classes), through surefire:
 *     mvn -B -q test-compile surefire:test -Dtest=UtilExample
 */
package examples;

import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.talriria.util.Alignment;
import ru.talriria.util.Config;
import ru.talriria.util.HTTPLoader;
import ru.talriria.util.IModule;
import ru.talriria.util.ISystemManager;
import ru.talriria.util.TextTable;
import ru.talriria.util.Util;
import ru.talriria.util.coin.CashValue;
import ru.talriria.util.coin.Coin;
import ru.talriria.util.coin.CoinsCounters;
import ru.talriria.util.coin.CoinsList;
import ru.talriria.util.coin.Currency;
import ru.talriria.util.coin.CurrencyException;
import ru.talriria.util.evdev.InputDeviceEvent;
import ru.talriria.util.evdev.InputDeviceReader;
import ru.talriria.util.omnivore.DefaultHandler;
import ru.talriria.util.omnivore.SAXParser;

@RunWith(RobolectricTestRunner.class)
public class UtilExample {

    @Test
    public void run() throws Exception {
        textTable();
        coins();
        saxParser();
        inputDevice();
        httpLoader();
        config();
        binders();
    }

    private static void textTable() {
        System.out.println("== TextTable and Alignment");
        TextTable receipt = new TextTable(24, false, false);
        receipt.tr().td(Alignment.CENTER, 2, 0, true).cdata("Receipt 42");
        receipt.tr().td(Alignment.LEFT, 1, 0, false).cdata("Cappuccino with cinnamon")
                .td(Alignment.RIGHT, 1, 7, false).cdata("180.00");
        receipt.tr().td(Alignment.LEFT, 1, 0, false).cdata("Tea").td(Alignment.RIGHT, 1, 7, false).cdata("90.00");
        System.out.print(receipt.format());
        TextTable html = new TextTable(12, true, true);
        html.tr().td(Alignment.LEFT, 1, 0, true).cdata("Sum").td(Alignment.RIGHT, 1, 0, false).cdata("270");
        System.out.print(html.format());
        System.out.println("[" + Alignment.CENTER.align("ab", 6, ".") + "] [" + Alignment.RIGHT.align("abc", 5) + "]");
    }

    private static void coins() throws CurrencyException {
        System.out.println("== coin");
        System.out.println("rur -> " + Currency.normalize("rur") + ", usa -> " + Currency.getNumericCode("usa"));
        Currency.addAliases("KZT", 398, "KZ");
        System.out.println("kz -> " + Currency.normalize("kz") + " " + Currency.getNumericCode("kz"));
        try {
            Currency.normalize("XYZ");
        } catch (CurrencyException e) {
            System.out.println("XYZ -> " + e.getMessage());
        }
        Coin coin = new Coin("rub 10");
        System.out.println("coin " + coin.getCurrency() + " " + coin.getValue() + ", from list "
                + new Coin(Arrays.<Object>asList("cz", 20)) + ", from fields " + new Coin("EUR", 2));

        CashValue cash = new CashValue();
        cash.add("RU", 150);
        cash.add("rub", 50);
        cash.put("usd", 0);
        Map<String, Integer> raw = new HashMap<>();
        raw.put("us", 3);
        System.out.println("cash " + cash + " rub=" + cash.get("rus") + " zero=" + cash.isZero()
                + ", copy " + new CashValue(raw));

        CoinsCounters counters = new CoinsCounters();
        counters.put(coin, 3);
        counters.add("RUB", 5, 2);
        counters.add("rub", 5, -7);
        counters.add(new Coin("usd 1"), 4);
        System.out.println("counters " + counters + " rub10=" + counters.get("RUB", 10) + " has rub5="
                + counters.contains("rub", 5) + " has usd2=" + counters.contains(new Coin("usd 2"))
                + " totals " + counters.getTotals());
        Map<String, Map<String, Integer>> rawCounters = new HashMap<>();
        rawCounters.put("CZ", new HashMap<>(Map.of("50", 2)));
        System.out.println("counters copy " + new CoinsCounters(rawCounters) + " get " + counters.get(coin));

        CoinsList accepted = new CoinsList();
        accepted.add("RUB", 10);
        accepted.add("RUB", 1);
        accepted.add(new Coin("rub 5"));
        accepted.sort();
        CoinsList offered = new CoinsList(Map.of("rus", List.of(2, 50, 5)));
        System.out.println("list " + accepted + " has rub5=" + accepted.contains("RUB", 5) + " rub7 in limits="
                + accepted.inLimits("rub", 7) + "/" + accepted.inLimits(new Coin("rub 20")) + " has " + accepted.contains(coin)
                + ", offered in limits " + accepted.inLimitsList(offered));
        accepted.add(offered);
        System.out.println("merged " + accepted + " totals " + accepted.getTotals() + " min " + accepted.getMinValue());
    }

    private static void saxParser() throws IOException {
        System.out.println("== omnivore SAXParser");
        String xml = "<?xml version=\"1.0\"?><Bill id='7' type=\"sale\"><!-- a > b --><line n=1>Tea</line><br/>Total</Bill>";
        // A reader that hands the text over 5 characters at a time.
        Reader reader = new StringReader(xml) {
            @Override
            public int read(char[] buf, int off, int len) throws IOException {
                return super.read(buf, off, Math.min(len, 5));
            }
        };
        SAXParser.parse(reader, new DefaultHandler() {
            @Override
            public void startDocument() {
                System.out.println("start document");
            }

            @Override
            public void startElement(String tagName, Map<String, String> tagAttrs) {
                System.out.println("start " + tagName + " " + tagAttrs);
            }

            @Override
            public void endElement(String tagName) {
                System.out.println("end " + tagName);
            }

            @Override
            public void characters(String cdata) {
                System.out.println("text '" + cdata + "'");
            }

            @Override
            public void endDocument() {
                System.out.println("end document");
            }
        });
    }

    private static void inputDevice() throws Exception {
        System.out.println("== evdev InputDeviceReader");
        // The device is the host's part: a named pipe stands in for /dev/input/eventN.
        File device = new File(RuntimeEnvironment.getApplication().getCacheDir(), "event0");
        Util.exec("mkfifo", device.getPath());
        final List<InputDeviceEvent> events = new ArrayList<>();
        InputDeviceReader reader = new InputDeviceReader("path:" + device, Logger.getLogger("evdev")) {
            @Override
            public void onInputEvent(InputDeviceEvent event) {
                synchronized (events) {
                    events.add(event);
                }
            }
        };
        try (FileOutputStream out = new FileOutputStream(device)) {
            out.write(record(1700000000, 250000, 1, 30, 1));
            out.write(record(1700000000, 250100, 0, 0, 0));
            for (int i = 0; i < 50 && events.size() < 2; i++) {
                Util.sleep(100);
            }
            System.out.println("active=" + reader.isActive());
        }
        synchronized (events) {
            for (InputDeviceEvent event : events) {
                System.out.println(event);
            }
        }
        InputDeviceReader named = new InputDeviceReader("No such keyboard", Logger.getLogger("evdev")) {
            @Override
            public void onInputEvent(InputDeviceEvent event) {
            }
        };
        System.out.println("device named 'No such keyboard': '" + named.findEventDevice() + "'");
        named.setDeviceName(null);
    }

    /** One input_event record: seconds, microseconds, type, code, value, little-endian. */
    private static byte[] record(int seconds, int microseconds, int type, int code, int value) {
        return ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN).putInt(seconds).putInt(microseconds)
                .putShort((short) type).putShort((short) code).putInt(value).array();
    }

    private static void httpLoader() throws IOException {
        System.out.println("== HTTPLoader");
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = (exchange.getRequestMethod() + " " + exchange.getRequestURI() + " "
                    + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
            int status = exchange.getRequestURI().getPath().equals("/missing") ? 404 : 200;
            exchange.sendResponseHeaders(status, exchange.getRequestMethod().equals("HEAD") ? -1 : body.length);
            if (!exchange.getRequestMethod().equals("HEAD")) {
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
        String base = "http://localhost:" + server.getAddress().getPort();
        try {
            System.out.println("get: " + HTTPLoader.get(base + "/hello?x=1"));
            HttpURLConnection head = HTTPLoader.makeConnection(base + "/hello", "HEAD");
            System.out.println("head: " + head.getResponseCode());
            HttpURLConnection post = HTTPLoader.makeConnection(base + "/post", "POST", 5000);
            post.setDoOutput(true);
            try (OutputStreamWriter writer = new OutputStreamWriter(post.getOutputStream(), StandardCharsets.UTF_8)) {
                writer.write("sum=100");
            }
            System.out.println("post: " + post.getResponseCode() + " " + HTTPLoader.readAll(post));
            try {
                HTTPLoader.get(base + "/missing");
            } catch (IOException e) {
                System.out.println("missing: " + e.getMessage());
            }
        } finally {
            server.stop(0);
        }
    }

    private static void config() {
        System.out.println("== Config");
        RuntimeEnvironment.getApplication().getSharedPreferences(Config.PREFS_NAME, 0).edit()
                .putString("terminal", "T-17").putString("currency", "RUB").commit();
        System.out.println("terminal=" + Config.get("terminal") + " missing='" + Config.get("missing") + "' default="
                + Config.get("missing", "none"));
        System.out.print(Config.list());
    }

    private static void binders() throws RemoteException {
        System.out.println("== IModule and ISystemManager");
        IModule.Stub module = new IModule.Stub() {
            @Override
            public List getCategories() {
                return Arrays.asList("printer", "validator");
            }

            @Override
            public Map status() {
                return new HashMap<>(Map.of("printer", "ok"));
            }

            @Override
            public Map getActions() {
                return new HashMap<>(Map.of("printer", "print"));
            }

            @Override
            public boolean command(String action, List params) {
                System.out.println("module command " + action + " " + params);
                return "print".equals(action);
            }
        };
        // A caller in another process gets a Proxy; the binder below carries its calls to the stub.
        IModule proxy = IModule.Stub.asInterface(remote(module));
        System.out.println("same process gets the stub: " + (IModule.Stub.asInterface(module) == module));
        System.out.println("categories " + proxy.getCategories() + " status " + proxy.status() + " actions "
                + proxy.getActions() + " print=" + proxy.command("print", Arrays.asList("receipt", 2))
                + " cut=" + proxy.command("cut", new ArrayList()));

        ISystemManager.Stub manager = new ISystemManager.Stub() {
            @Override
            public boolean isActive() {
                return true;
            }
        };
        System.out.println("system manager active=" + ISystemManager.Stub.asInterface(remote(manager)).isActive());
    }

    /** A binder that is not the stub itself, as one from another process is. */
    private static IBinder remote(final Binder stub) {
        return new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                return stub.transact(code, data, reply, flags);
            }
        };
    }
}
