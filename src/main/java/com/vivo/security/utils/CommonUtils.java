package com.vivo.security.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Request parameter text of the security SDK. */
public final class CommonUtils {
    private CommonUtils() {
    }

    /** "k1=v1&k2=v2" split into a map; values are taken as they stand (no URL decoding). */
    public static Map<String, String> parseRequestParams(String query) {
        // A null query gives an empty map; a repeated key keeps its last value.
        Map<String, String> params = new HashMap<>();
        if (query == null) {
            return params;
        }
        for (String pair : query.split("&")) {
            // Only the first '=' splits, so "a=b=c" gives key a with value "b=c".
            int eq = pair.indexOf('=');
            // A pair starting with '=' is kept whole as a key with an empty value, e.g. "=v"
            // becomes key "=v". The empty pieces of "&&" are skipped.
            if (eq > 0) {
                params.put(pair.substring(0, eq), pair.substring(eq + 1));
            } else if (!pair.isEmpty()) {
                params.put(pair, "");
            }
        }
        return params;
    }

    /** "k1=v1&k2=v2", the values URL-encoded once when urlEncode is set (jvq_urlencode_count 1 or 0). */
    public static String joinMapString_old(Map<String, String> params, boolean sort, boolean urlEncode) throws UnsupportedEncodingException {
        return join(params, sort, urlEncode ? 1 : 0);
    }

    /** "k1=v1&k2=v2", the values URL-encoded twice when urlEncode is set, else once (count 2 or 1). */
    public static String joinMapString_new(Map<String, String> params, boolean sort, boolean urlEncode) throws UnsupportedEncodingException {
        return join(params, sort, urlEncode ? 2 : 1);
    }

    /**
     * Only values are encoded; keys go in as they stand. Without sort the order is the map's own
     * iteration order.
     */
    private static String join(Map<String, String> params, boolean sort, int encodeCount) throws UnsupportedEncodingException {
        List<String> keys = new ArrayList<>(params.keySet());
        if (sort) {
            Collections.sort(keys);
        }
        StringBuilder sb = new StringBuilder();
        for (String key : keys) {
            // A null value is written as "k=", the same as an empty one.
            String value = params.get(key) == null ? "" : params.get(key);
            for (int i = 0; i < encodeCount; i++) {
                // Each pass encodes the previous output: "a b" becomes "a+b" after one pass and
                // "a%2Bb" after two.
                value = URLEncoder.encode(value, "UTF-8");
            }
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(key).append('=').append(value);
        }
        return sb.toString();
    }

    /** The url without its query. */
    public static String getBaseUrl(String url) {
        // A url without '?' comes back whole; a null url throws NullPointerException.
        int index = url.indexOf('?');
        return index < 0 ? url : url.substring(0, index);
    }

    /** The url's query text; with a charset, each value is URL-encoded in it. */
    public static String encodeParameters(String url, String charset) throws UnsupportedEncodingException {
        int index = url.indexOf('?');
        String query = index < 0 ? "" : url.substring(index + 1);
        // Without a charset the query comes back exactly as it stands in the url.
        if (charset == null || query.isEmpty()) {
            return query;
        }
        StringBuilder sb = new StringBuilder();
        // Entries come out in HashMap order, not the url's, and repeated keys collapse to the
        // last. A value that is already percent-encoded is encoded again, so "%20" becomes
        // "%2520".
        for (Map.Entry<String, String> entry : parseRequestParams(query).entrySet()) {
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(entry.getKey()).append('=').append(URLEncoder.encode(entry.getValue(), charset));
        }
        return sb.toString();
    }
}
