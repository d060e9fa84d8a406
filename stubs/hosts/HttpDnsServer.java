package hosts;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the HTTP-DNS server that the com.vivo.httpdns SDK asks, on 127.0.0.1 and a free
 * port. It answers the SDK's two GET requests (each with the query parameters pkg and id):
 * <ul>
 * <li>{@code /config}: the SDK config for the package, as a JSON object of the config's stored
 * keys: an account id derived from the package name, this server's secret, HTTP-DNS enabled and
 * this server as the server list;</li>
 * <li>{@code /resolve?host=}: {@code {"host":..., "ips":[...]}} from the name-to-IP table it is
 * given (no ips for an unknown name); 403 for an account id this server did not issue.</li>
 * </ul>
 * The app finds it through its manifest meta-data {@code com.vivo.httpdns.ServerIps} set to
 * {@link #address()}.
 */
public final class HttpDnsServer implements Closeable {

    private final Map<String, List<String>> table;
    private final String secret = UUID.randomUUID().toString();
    private final HttpServer server;

    public HttpDnsServer(Map<String, List<String>> table) throws IOException {
        this.table = new HashMap<>(table);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/config", this::config);
        server.createContext("/resolve", this::resolve);
        server.start();
    }

    /** "127.0.0.1:port". */
    public String address() {
        return "127.0.0.1:" + server.getAddress().getPort();
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private static String accountId(String pkg) {
        return String.valueOf(10000 + Math.floorMod(pkg.hashCode(), 90000));
    }

    private void config(HttpExchange exchange) throws IOException {
        Map<String, String> query = query(exchange);
        Map<String, Object> config = new LinkedHashMap<>();
        config.put("accountId", accountId(query.getOrDefault("pkg", "")));
        config.put("secret", secret);
        config.put("scheme", 1);
        config.put("forbiden", 1);
        config.put("cacheTime", 1);
        config.put("expireTime", 60);
        config.put("httpServerIps", address());
        answer(exchange, 200, new Gson().toJson(config));
    }

    private void resolve(HttpExchange exchange) throws IOException {
        Map<String, String> query = query(exchange);
        if (!accountId(query.getOrDefault("pkg", "")).equals(query.get("id"))) {
            answer(exchange, 403, "{}");
            return;
        }
        String host = query.getOrDefault("host", "");
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("host", host);
        result.put("ips", new ArrayList<>(table.getOrDefault(host, Collections.emptyList())));
        answer(exchange, 200, new Gson().toJson(result));
    }

    private static Map<String, String> query(HttpExchange exchange) throws UnsupportedEncodingException {
        return decodeForm(exchange.getRequestURI().getRawQuery());
    }

    /** Name-value pairs of a URL query or a form body. */
    static Map<String, String> decodeForm(String raw) throws UnsupportedEncodingException {
        Map<String, String> query = new HashMap<>();
        if (raw != null && !raw.isEmpty()) {
            for (String pair : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                query.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
            }
        }
        return query;
    }

    static void answer(HttpExchange exchange, int code, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
