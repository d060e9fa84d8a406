package server.analytics;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.SSLContext;

/**
 * Stand-in for the analytics collection server, on a free port of 127.0.0.1, over HTTPS with the
 * JVM's default key store (the build makes one for 127.0.0.1). It takes the uploads (POST, JSON
 * body, gzipped when the request says so), keeps each one with its path and query, and answers
 * with the integer the SDK reads: 1 success, 3 success and refresh config, 0 failure (set with
 * {@link #setAnswer}; 1 at first). A config query (/conf/query) is kept the same way, among the
 * config requests, and answered with the config JSON set with {@link #setConfig} ("{}" at first).
 */
public final class CollectionServer {
    private static final String CONF_QUERY = "/conf/query";

    private final HttpsServer server;
    private final List<Upload> uploads = new ArrayList<>();
    private final List<Upload> configRequests = new ArrayList<>();
    private volatile int answer = 1;
    private volatile String config = "{}";

    public CollectionServer() throws IOException {
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        try {
            server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
        server.createContext("/", this::handle);
        server.start();
    }

    /** The full URL of a path of this server. */
    public String url(String path) {
        return "https://" + host() + path;
    }

    /** The host and port, as the SDK's host settings take them. */
    public String host() {
        return "127.0.0.1:" + server.getAddress().getPort();
    }

    public void setAnswer(int answer) {
        this.answer = answer;
    }

    public void setConfig(String config) {
        this.config = config;
    }

    public synchronized List<Upload> uploads() {
        return new ArrayList<>(uploads);
    }

    public synchronized List<Upload> configRequests() {
        return new ArrayList<>(configRequests);
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        int code = 200;
        boolean configRequest = CONF_QUERY.equals(exchange.getRequestURI().getPath());
        String reply = configRequest ? config : String.valueOf(answer);
        try (InputStream in = exchange.getRequestBody()) {
            InputStream body = "gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))
                    ? new GZIPInputStream(in) : in;
            String text = new String(readAll(body), StandardCharsets.UTF_8);
            Upload upload = new Upload(exchange.getRequestURI().getPath(), exchange.getRequestURI().getQuery(),
                    new JSONObject(text));
            synchronized (this) {
                (configRequest ? configRequests : uploads).add(upload);
            }
        } catch (JSONException | IOException e) {
            code = 400;
            reply = String.valueOf(e.getMessage());
        }
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /** One upload or config request as the server received it. */
    public static final class Upload {
        public final String path;
        public final String query;
        public final JSONObject body;

        Upload(String path, String query, JSONObject body) {
            this.path = path;
            this.query = query;
            this.body = body;
        }
    }
}
