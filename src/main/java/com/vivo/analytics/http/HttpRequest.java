/*
 * Holds everything needed to send one HTTP request: method, URL, an internal request type,
 * headers, query and form parameters, a string body with its event count, timeouts, transport
 * flags, and the config, traffic-statistics and retry objects passed in. A constructor builds the
 * request, and chained setters that return this configure it. The sender reads it back through the
 * getters, where getQueryString and getBodyBytes turn the maps and body into wire form. Each
 * instance takes its sequence number from a counter shared by the whole class.
 */
package com.vivo.analytics.http;

import android.net.Uri;
import android.text.TextUtils;

import com.vivo.analytics.settings.AnalyticsConfig;
import com.vivo.analytics.internal.log.Logger;
import com.vivo.analytics.internal.report.RetryPolicy;
import com.vivo.analytics.data.dispatch.TrafficStats;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * HTTP request to encapsulate.
 * @hide
 */
public final class HttpRequest {

    /**
     * INTERNAL request types
     */
    public static final int REQUEST_TYPE_EVENT = 101;
    public static final int REQUEST_TYPE_REPORT = 102;
    public static final int REQUEST_TYPE_CONFIG = 103;
    public static final int REQUEST_TYPE_ERROR = 104;

    public interface Mode {
        int NORMAL = 0;
        int FALLBACK = 1;
    }

    /**
     * Convenience constructor that passes a fixed method value of 1 to the full constructor, so it
     * also draws a sequence number.
     */
    public HttpRequest(String url, int requestType, AnalyticsConfig callback, 
            TrafficStats statsHandler, RetryPolicy retryPolicy) {
        this(1, url, requestType, callback, statsHandler, retryPolicy);
    }

    /********************* HTTP Headers ********************/

    public final static String HEADER_CONTENT_TYPE = "Content-Type";

    private final static String TAG = "Request";
    private final static String CHARSET_NAME = "UTF-8";

    public final static String CONTENT_TYPE_OCTET_STREAM = "application/octet-stream";
    /**
     * Formatted once at class load, giving for example "application/json; charset=UTF-8".
     */
    public final static String CONTENT_TYPE_JSON = String.format("application/json; charset=%s", CHARSET_NAME);
    public final static String CONTENT_TYPE_FORM = String.format("application/x-www-form-urlencoded; charset=%s", CHARSET_NAME);

    /** Maximum body size. */
    public final static int MAX_CONTENT_LENGTH = 1000000;

    /**
     * Shared by all instances; incrementAndGet in the constructor hands out 1 to the first
     * request, 2 to the next, and so on, with no two threads getting the same value until the int
     * wraps past Integer.MAX_VALUE.
     */
    private final static AtomicInteger SEQUENCE_GENERATOR = new AtomicInteger(0);

    /**
     * Encodes the given parameters as a URL query string via Android's `Uri.Builder`.
     * Entries with a null key or value are skipped.
     *
     * @param params request parameters
     * @param charsetName char set name (not used by the encoding)
     * @return encoded `String` representation of `params`
     */
    private static String encodeQuery(Map<String, String> params, String charsetName) {
        // The builder percent-encodes each appended key and value, so {"a": "x y"} yields
        // "a=x%20y"; pairs appear in the map's iteration order, which for the HashMaps used here
        // is not insertion order.
        Uri.Builder builder = new Uri.Builder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (entry.getKey() != null && entry.getValue() != null) {
                builder.appendQueryParameter(entry.getKey(), entry.getValue());
            }
        }
        // When no pair was appended the builder has no query and this can be null; encodeParams
        // tests it with TextUtils.isEmpty, so null and empty both make it return null.
        String query = builder.build().getEncodedQuery();
        return query;
    }

    /** Raw request body. */
    private String body = "";

    /** The count of events in request body. */
    private int eventCount;

    /**
     * Created in the constructor and filled only through the add methods, which drop empty names
     * or values; a repeated name replaces the earlier value.
     */
    private final Map<String, String> headers;
    private final Map<String, String> queryParams;
    private final Map<String, String> postForms;

    private final int method;
    private final String url;

    /** Internal request type. */
    private final int requestType;

    /** Optional network type the request should be sent over. */
    private int netType;

    /** Connection timeout in milliseconds. */
    private long connectTimeoutMs;

    /** Read timeout in milliseconds. */
    private long readTimeoutMs;

    /**
     * Start false (keepAlive by field default) and change only through their setters; toString
     * reports compressed and encrypted but not keepAlive.
     */
    private boolean compressed;
    private boolean encrypted;
    private boolean keepAlive;

    private boolean cacheable;

    /**
     * The config, traffic-statistics and retry objects are kept exactly as passed, with no null
     * check, and returned unchanged by their getters.
     */
    private final AnalyticsConfig callback;

    private final TrafficStats responseHandler;

    private final RetryPolicy retryPolicy;

    /** Sequence number of this request. */
    private final Integer sequence;

    /** Priority of this request. */
    private int priority;

    /**
     * Starts empty; setAppId stores whatever value it receives.
     */
    private String appId = "";

    /**
     * Always UTF-8; it selects the charset for query and form encoding and appears in the default
     * content type.
     */
    private String charsetName() {
        return CHARSET_NAME;
    }

    // BEGIN: Accessor methods
    public int getMethod() {
        return method;
    }

    public String getUrl() {
        return url;
    }

    public RetryPolicy getRetryPolicy() {
        return retryPolicy;
    }

    public int getRequestType() {
        return requestType;
    }

    public int getSequence() {
        // Unboxes the Integer assigned once in the constructor, which is never null.
        return sequence;
    }

    public int getNetType() {
        return netType;
    }

    public long getConnectTimeoutMs() {
        return connectTimeoutMs;
    }

    public long getReadTimeoutMs() {
        return readTimeoutMs;
    }

    public boolean isCompressed() {
        return compressed;
    }

    public boolean isEncrypted() {
        return encrypted;
    }

    public AnalyticsConfig getCallback() {
        return callback;
    }

    public boolean isKeepAlive() {
        return keepAlive;
    }

    /** @return returns if the `Request` instance is flagged as cacheable */
    public boolean isCacheable() {
        return cacheable;
    }

    public String getAppId() {
        return appId;
    }

    public String getBody() {
        return body;
    }

    public byte[] getBodyBytes() {
        // A non-empty body takes precedence: form parameters are encoded only when body is null or
        // empty, and with neither present the result is null.
        if (!TextUtils.isEmpty(body)) {
            try {
                return body.getBytes(CHARSET_NAME);
            } catch (Exception e) {
                // Reached only if UTF-8 encoding throws; the platform default charset is used
                // instead.
                return body.getBytes(Charset.defaultCharset());
            }
        } else if (postForms != null && postForms.size() > 0) {
            // Example: forms {k: "v"} with an empty body give the bytes of "k=v".
            return encodeParams(postForms, charsetName());
        }

        return null;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public String getQueryString() {
        return encodeQuery(queryParams, charsetName());
    }

    public String getContentType() {
        // Lookup is case-sensitive because headers is a HashMap, so only the exact key
        // "Content-Type" overrides the default.
        if (headers.containsKey(HEADER_CONTENT_TYPE)) {
            return headers.get(HEADER_CONTENT_TYPE);
        }

        // Produces the same text as CONTENT_TYPE_FORM.
        return "application/x-www-form-urlencoded; charset=" + charsetName();
    }

    public int getPriority() {
        return priority;
    }

    public TrafficStats getResponseHandler() {
        return responseHandler;
    }

    // END: Accessor methods

    // BEGIN: Mutator methods

    public HttpRequest setEncrypted(boolean encrypted) {
        this.encrypted = encrypted;
        return this;
    }

    public HttpRequest setKeepAlive(boolean keepAlive) {
        this.keepAlive = keepAlive;
        return this;
    }

    public HttpRequest setCompressed(boolean compressGzip) {
        this.compressed = compressGzip;
        return this;
    }

    public HttpRequest setNetType(int netType) {
        this.netType = netType;
        return this;
    }

    public HttpRequest setAppId(String appId) {
        this.appId = appId;
        return this;
    }

    public HttpRequest addHeader(String name, String value) {
        // Null or empty names and values are ignored silently rather than stored.
        if (!TextUtils.isEmpty(name) && !TextUtils.isEmpty(value)) {
            headers.put(name, value);
        }
        return this;
    }

    public HttpRequest addQueryParams(Map<String, String> queryParams) {
        // A null map throws NullPointerException here; each entry goes through addQueryParam and
        // so obeys its emptiness filter.
        for (Map.Entry<String, String> entry : queryParams.entrySet()) {
            addQueryParam(entry.getKey(), entry.getValue());
        }

        return this;
    }

    public HttpRequest addQueryParam(String name, String value) {
        if (!TextUtils.isEmpty(name) && !TextUtils.isEmpty(value)) {
            queryParams.put(name, value);
        }
        return this;
    }

    public HttpRequest addPostForms(Map<String, String> postForms) {
        // Same per-entry filtering as addQueryParams, through addPostForm.
        for (Map.Entry<String, String> entry : postForms.entrySet()) {
            addPostForm(entry.getKey(), entry.getValue());
        }

        return this;
    }

    public HttpRequest addPostForm(String name, String value) {
        if (!TextUtils.isEmpty(name) && !TextUtils.isEmpty(value)) {
            postForms.put(name, value);
        }
        return this;
    }

    /**
     * Set the request body and the number of events it holds.
     *
     * @param body body to send
     * @param eventCount number of events in the body
     * @return self for chaining
     */
    public HttpRequest setBody(String body, int eventCount) {
        // Body and count are stored together without cross-checking; the count is read back by
        // getEventCount and printed by toString.
        this.body = body;
        this.eventCount = eventCount;

        return this;
    }

    /** @return number of events serialized to `body` */
    public int getEventCount() {
        return eventCount;
    }

    /**
     * Sets whether the `Request` is cacheable. Disabled by default.
     *
     * @param cacheable request is cacheable
     * @return self
     */
    public HttpRequest setCacheable(boolean cacheable) {
        this.cacheable = cacheable;
        return this;
    }

    /** Set a custom priority for this request. */
    public HttpRequest setPriority(int priority) {
        this.priority = priority;
        return this;
    }

    // END: Mutator methods

    // BEGIN: Serialization Methods

    private byte[] encodeParams(Map<String, String> params, String charset) {
        String query = encodeQuery(params, charset);

        // The encoded parameters are written to the log only when verbose logging is on.
        if (Logger.VERBOSE) {
            Logger.debug(TAG, "post params: " + query);
        }

        if (!TextUtils.isEmpty(query)) {
            try {
                // getBytes with a charset name can throw UnsupportedEncodingException; that is
                // logged, and the method falls through to return null.
                return query.getBytes(charset);
            } catch (UnsupportedEncodingException e) {
                if (Logger.DEBUG) {
                    Logger.error(TAG, "encodeParameters", e);
                } else {
                    Logger.error(TAG, "encodeParameters exception: " + e.getMessage());
                }
            }
        }

        return null;
    }

    // END: Serialization Methods

    // BEGIN: Constructors

    public HttpRequest(int method, String url, int requestType, AnalyticsConfig callback,
                       TrafficStats responseHandler, RetryPolicy retryPolicy) {
        this.method = method;
        this.url = url;

        this.requestType = requestType;

        // Defaults: 20000 ms to connect and 10000 ms to read.
        this.connectTimeoutMs = TimeUnit.SECONDS.toMillis(20);
        this.readTimeoutMs = TimeUnit.SECONDS.toMillis(10);

        // Created here so the add methods and getters can rely on the maps being non-null.
        headers = new HashMap<>();
        queryParams = new HashMap<>();
        postForms = new HashMap<>();

        this.compressed = false;
        this.encrypted = false;
        this.cacheable = false;

        this.callback = callback;
        this.responseHandler = responseHandler;

        this.retryPolicy = retryPolicy;

        // Each construction, including through the short constructor, consumes the next value of
        // the shared counter.
        this.sequence = SEQUENCE_GENERATOR.incrementAndGet();

        this.body = "";
    }

    // END: Constructors

    // BEGIN: Miscellaneous methods

    @Override
    public String toString() {
        // Summarises the request for logs; the body text itself is left out and only its
        // eventCount appears.
        StringBuilder sb = new StringBuilder();
        sb.append("Request:").append("[sequence:").append(sequence).append("][appId:");
        sb.append(appId).append("]");
        sb.append("[method:").append(method).append("][url:").append(url);
        sb.append("][requestType:").append(requestType).append("][netType:").append(netType);
        sb.append("][compressed:").append(compressed).append("][encrypted:").append(encrypted);
        sb.append("][eventCount:").append(eventCount).append("]");
        sb.append("[headers:").append(headers).append("]");
        sb.append("[queryParams:").append(queryParams).append("]");
        sb.append("[postForms:").append(postForms).append("]");
        sb.append("[connectTimeoutMs:").append(connectTimeoutMs).append("]");
        sb.append("[readTimeoutMs:").append(readTimeoutMs).append("]");

        return sb.toString();
    }

    // END: Miscellaneous methods
}
