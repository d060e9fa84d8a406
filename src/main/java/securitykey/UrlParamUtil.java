package securitykey;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Query strings of request parameters: building, copying and reading them. */
public final class UrlParamUtil {
    private UrlParamUtil() {
    }

    /**
     * "k1=v1&k2=v2". sort orders the keys; forServer URL-encodes keys and values (UTF-8), so the
     * server can split the text again whatever the values hold.
     */
    public static String buildQuery(Map<String, String> params, boolean sort, boolean forServer) throws UnsupportedEncodingException {
        // The keys are copied, so sorting leaves the caller's map as it is.
        List<String> keys = new ArrayList<>(params.keySet());
        if (sort) {
            Collections.sort(keys);
        }
        StringBuilder sb = new StringBuilder();
        for (String key : keys) {
            // A null value is written as "k=".
            String value = params.get(key) == null ? "" : params.get(key);
            // '&' goes only between pairs. An empty map gives "".
            if (sb.length() > 0) {
                sb.append('&');
            }
            // URLEncoder uses form encoding, so "a b&c" becomes "a+b%26c". Without forServer, an
            // '&' or '=' in a value splits it when the text is read back.
            sb.append(forServer ? URLEncoder.encode(key, "UTF-8") : key).append('=')
                    .append(forServer ? URLEncoder.encode(value, "UTF-8") : value);
        }
        return sb.toString();
    }

    public static Map<String, String> copyParams(Map<String, String> params) {
        // A HashMap copy: changes to it do not reach the caller's map, and key order is not kept.
        return new HashMap<>(params);
    }

    /** The part of the url before '?', or "" when it has no query. */
    public static String extractBaseUrl(String url) {
        int index = url.indexOf('?');
        return index < 0 ? "" : url.substring(0, index);
    }

    /** The url's query parameters, URL-decoded. */
    public static Map<String, String> parseQuery(String url) {
        Map<String, String> params = new HashMap<>();
        int index = url.indexOf('?');
        if (index < 0) {
            return params;
        }
        // Empty pieces, as in "a=1&&b=2" or after a trailing '&', are skipped.
        for (String pair : url.substring(index + 1).split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            // The split is at the first '=', so a value may hold '='. A pair without '=' maps to
            // "". A repeated key keeps its last value. A malformed %-escape throws
            // IllegalArgumentException out of this method.
            int eq = pair.indexOf('=');
            params.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return params;
    }
}
