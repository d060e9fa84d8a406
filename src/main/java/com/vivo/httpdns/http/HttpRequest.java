package com.vivo.httpdns.http;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A GET to an HTTP-DNS server: the path and its query parameters. A new request asks for the
 * config; resolve requests set their own path.
 */
public class HttpRequest {

    public static final String CONFIG_PATH = "/config";

    /**
     * A request that never calls setPath asks for the config.
     */
    private String path = CONFIG_PATH;

    /**
     * Parameters keep insertion order in the query; adding a key again replaces its value in
     * place.
     */
    private final Map<String, String> params = new LinkedHashMap<>();

    public HttpRequest setPath(String path) {
        this.path = path;
        return this;
    }

    public HttpRequest addParam(String key, String value) {
        params.put(key, value);
        return this;
    }

    /**
     * The path and URL-encoded query, appended to scheme and server by the call.
     */
    String toPathAndQuery() throws UnsupportedEncodingException {
        StringBuilder sb = new StringBuilder(path);
        char separator = '?';
        for (Map.Entry<String, String> entry : params.entrySet()) {
            // Only values are URL-encoded, keys go in as given, and a null value gives "key=".
            // Example: path "/config" with pkg "a.b" and id "1" gives "/config?pkg=a.b&id=1".
            sb.append(separator).append(entry.getKey()).append('=')
                    .append(URLEncoder.encode(entry.getValue() == null ? "" : entry.getValue(), "UTF-8"));
            separator = '&';
        }
        return sb.toString();
    }
}
