// Stand-in for the two exchanges' servers the app calls (btc-e.com and data.mtgox.com), which are
// gone and can't be reached here. A loopback HTTP server that serves the paths the app builds, in
// the JSON forms BTCE.java and MtGox.java parse, computing every answer from the orders and trades
// its caller gives it. The app's URLs stay as written: a URLStreamHandlerFactory, set once per JVM,
// sends those two hosts to this server and refuses every other host (there is no network here).
package exchange;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ExchangeServer {
    private static final String PORT_PROPERTY = "exchange.server.port";
    private static final List<String> HOSTS = List.of("btc-e.com", "data.mtgox.com");
    private static final Pattern BTCE_API = Pattern.compile("/btc-e\\.com/api/2/([^/]+)/(ticker|depth|trades)");
    private static final Pattern BTCE_PAGE = Pattern.compile("/btc-e\\.com/exchange/([^/]+)");
    private static final Pattern MTGOX_API = Pattern.compile("/data\\.mtgox\\.com/api/2/([^/]+)/money/(ticker|depth/fetch|trades/fetch)");
    private static ExchangeServer instance;

    /** One order or trade; type is "ask" (sell) or "bid" (buy). */
    private static final class Entry {
        final String type;
        final double price;
        final double amount;

        Entry(String type, double price, double amount) {
            this.type = type;
            this.price = price;
            this.amount = amount;
        }
    }

    private static final class Market {
        final List<Entry> orders = new ArrayList<>();
        final List<Entry> trades = new ArrayList<>();
    }

    private final Map<String, Market> markets = new HashMap<>();
    private volatile long slowMillis;

    private ExchangeServer() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
        System.setProperty(PORT_PROPERTY, Integer.toString(server.getAddress().getPort()));
        try {
            // Made before the factory is set, this URL keeps Java's own http handler.
            URL loopback = new URL("http", InetAddress.getLoopbackAddress().getHostAddress(), 0, "/");
            URL.setURLStreamHandlerFactory(protocol -> protocol.startsWith("http") ? new Forward(loopback) : null);
        } catch (Error alreadySet) {
            // An earlier class loader in this JVM set it; it reads the port from PORT_PROPERTY.
        }
    }

    /** The running server, started on first use. */
    public static synchronized ExchangeServer get() throws IOException {
        if (instance == null) {
            instance = new ExchangeServer();
        }
        return instance;
    }

    /** Adds an open order for a pair (as the app's URLs name it, e.g. "btc_usd" or "BTCUSD"). */
    public synchronized void order(String pair, String type, double price, double amount) {
        market(pair).orders.add(new Entry(type, price, amount));
    }

    /** Adds a trade for a pair; the last one given is the newest. */
    public synchronized void trade(String pair, String type, double price, double amount) {
        market(pair).trades.add(new Entry(type, price, amount));
    }

    /** Each answer waits this long first, as over a slow network. */
    public void slow(long millis) {
        slowMillis = millis;
    }

    /** Forgets every pair, and answers at once again. */
    public synchronized void clear() {
        markets.clear();
        slowMillis = 0;
    }

    private Market market(String pair) {
        return markets.computeIfAbsent(pair, p -> new Market());
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            Thread.sleep(slowMillis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        String body = answer(exchange.getRequestURI().getPath());
        byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private synchronized String answer(String path) {
        Matcher btce = BTCE_API.matcher(path);
        Matcher page = BTCE_PAGE.matcher(path);
        Matcher mtGox = MTGOX_API.matcher(path);
        Matcher matched = btce.matches() ? btce : page.matches() ? page : mtGox.matches() ? mtGox : null;
        Market market = matched == null ? null : markets.get(matched.group(1));
        if (market == null) {
            return null;
        }
        if (matched == page) {
            StringBuilder prices = new StringBuilder();
            for (Entry trade : market.trades) {
                prices.append(prices.length() == 0 ? "" : " ").append(number(trade.price));
            }
            return "<html><body><div id=\"chart_div\">" + prices + "</div></body></html>";
        }
        boolean isMtGox = matched == mtGox;
        switch (matched.group(2)) {
            case "ticker":
                List<Entry> trades = market.trades;
                if (trades.isEmpty()) {
                    return isMtGox ? "{\"result\":\"success\",\"data\":{}}" : "{\"ticker\":{}}";
                }
                double last = trades.get(trades.size() - 1).price;
                double low = trades.stream().mapToDouble(e -> e.price).min().getAsDouble();
                double high = trades.stream().mapToDouble(e -> e.price).max().getAsDouble();
                return isMtGox
                        ? "{\"result\":\"success\",\"data\":{\"last\":" + money(last) + ",\"low\":" + money(low) + ",\"high\":" + money(high) + "}}"
                        : "{\"ticker\":{\"last\":" + number(last) + ",\"low\":" + number(low) + ",\"high\":" + number(high) + "}}";
            case "depth":
                return "{\"asks\":" + pairs(side(market, "ask")) + ",\"bids\":" + pairs(side(market, "bid")) + "}";
            case "depth/fetch":
                return "{\"result\":\"success\",\"data\":{\"asks\":" + objects(side(market, "ask"), false)
                        + ",\"bids\":" + objects(side(market, "bid"), false) + "}}";
            case "trades":
                return objects(newestFirst(market), true);
            default:
                return "{\"result\":\"success\",\"data\":" + objects(newestFirst(market), true) + "}";
        }
    }

    /** One side of the book: asks cheapest first, bids dearest first. */
    private static List<Entry> side(Market market, String type) {
        List<Entry> side = new ArrayList<>();
        for (Entry entry : market.orders) {
            if (entry.type.equals(type)) {
                side.add(entry);
            }
        }
        side.sort(Comparator.comparingDouble(e -> type.equals("ask") ? e.price : -e.price));
        return side;
    }

    private static List<Entry> newestFirst(Market market) {
        List<Entry> trades = new ArrayList<>(market.trades);
        Collections.reverse(trades);
        return trades;
    }

    private static String number(double value) {
        return String.format(Locale.US, "%.8f", value);
    }

    /** MtGox's value object: the number and its display string. */
    private static String money(double value) {
        return "{\"value\":\"" + number(value) + "\",\"display\":\"" + String.format(Locale.US, "$%,.5f", value) + "\"}";
    }

    /** BTC-E's depth side: [price, amount] arrays. */
    private static String pairs(List<Entry> entries) {
        StringBuilder json = new StringBuilder("[");
        for (Entry entry : entries) {
            json.append(json.length() == 1 ? "" : ",").append('[').append(number(entry.price)).append(',').append(number(entry.amount)).append(']');
        }
        return json.append(']').toString();
    }

    /** Objects with price and amount, and with trade_type for trades. */
    private static String objects(List<Entry> entries, boolean withType) {
        StringBuilder json = new StringBuilder("[");
        for (Entry entry : entries) {
            json.append(json.length() == 1 ? "" : ",").append('{');
            if (withType) {
                json.append("\"trade_type\":\"").append(entry.type).append("\",");
            }
            json.append("\"price\":").append(number(entry.price)).append(",\"amount\":").append(number(entry.amount)).append('}');
        }
        return json.append(']').toString();
    }

    /** Sends the app's URLs for the two exchanges' hosts to this server, and no other anywhere. */
    private static final class Forward extends URLStreamHandler {
        private final URL loopback;

        Forward(URL loopback) {
            this.loopback = loopback;
        }

        @Override
        protected URLConnection openConnection(URL url) throws IOException {
            if (!HOSTS.contains(url.getHost())) {
                throw new IOException("No network here for " + url);
            }
            String port = System.getProperty(PORT_PROPERTY);
            return new URL(loopback, "//" + loopback.getHost() + ":" + port + "/" + url.getHost() + url.getFile()).openConnection();
        }
    }
}
