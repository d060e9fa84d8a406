/*
 * Captures one HTTP problem per request as a warn record. create returns the shared no-op reporter
 * when tracing is off; otherwise it returns an HttpWarnRecord seeded with the request's retry
 * policy, app id, url and event count. Each setter marks which kind of problem was seen and fills
 * the fields for it, so the last setter called decides what toJsonString writes. toJsonString
 * always writes the common fields and then only the fields of the current type. toWarnEvents reads
 * stored entities back and packs them into "00009|065" events of up to fifty records each.
 */
package com.vivo.analytics.warn;

import com.vivo.analytics.internal.log.Logger;
import com.vivo.analytics.internal.report.BaseWarn;
import com.vivo.analytics.internal.report.RetryPolicy;
import com.vivo.analytics.internal.report.Warn;
import com.vivo.analytics.internal.report.WarnEvent;
import com.vivo.analytics.core.event.Event;
import com.vivo.security.SecurityCipher;
import com.vivo.analytics.event.WarnEntity;
import com.vivo.analytics.http.HttpRequest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class HttpWarnHelper {
    private static final HttpWarnReporter NOOP = new NoopHttpWarn();

    public static HttpWarnReporter create(HttpRequest request, final boolean needTrace) {
        if (!needTrace) {
            return NOOP;
        }
        // Reads the request four times, so request must be non-null whenever needTrace is true.
        return new HttpWarnRecord(request.getRetryPolicy(),
                                  request.getAppId(), request.getUrl(), request.getEventCount());
    }

    /**
     * Uses the single-argument constructor, so app id is "0" and url, count and timestamp stay at
     * their defaults.
     */
    @Deprecated
    public static HttpWarnReporter createLegacy(RetryPolicy retryPolicy) {
        return new HttpWarnRecord(retryPolicy);
    }

    public interface HttpWarnReporter extends Warn {
        /**
         * The first int is named type here, but the record stores it as the network type.
         */
        HttpWarnReporter setResponse(final int type,
                                     final int httpCode,
                                     final String message);

        HttpWarnReporter setHttpError(final int type,
                                      final int httpCode,
                                      final Throwable t,
                                      long startTime,
                                      long useTime);

        HttpWarnReporter setTimeout(final int type,
                                    final Throwable t,
                                    long startTime,
                                    long useTime);

        HttpWarnReporter setSize(long size);

        HttpWarnReporter setSizeChange(long before, long after);

        HttpWarnReporter setException(final Throwable t);
    }

    public static class NoopHttpWarn implements HttpWarnReporter {

        @Override
        public HttpWarnReporter setResponse(final int type,
                                            final int httpCode,
                                            final String message) {
            return this;
        }

        @Override
        public HttpWarnReporter setHttpError(final int type,
                                             final int httpCode,
                                             final Throwable t,
                                             long startTime,
                                             long useTime) {
            return this;
        }

        @Override
        public HttpWarnReporter setTimeout(final int type,
                                           final Throwable t,
                                           long startTime,
                                           long useTime) {
            return this;
        }

        @Override
        public HttpWarnReporter setSize(long size) {
            return this;
        }

        @Override
        public HttpWarnReporter setSizeChange(long before, long after) {
            return this;
        }

        @Override
        public HttpWarnReporter setException(final Throwable t) {
            return this;
        }

        @Override
        public boolean report() {
            return true;
        }

        @Override
        public List<Event> drainEvents(boolean isMerge) {
            return Collections.emptyList();
        }
    }

    public static class HttpWarnRecord extends BaseWarn implements HttpWarnReporter {
        private final static String TAG = "HttpWarn";

        static final int TYPE_NONE = -1;
        static final int TYPE_SIZE_CHANGE = 1;
        static final int TYPE_EXCEPTION = 2;
        static final int TYPE_SIZE = 3;
        static final int TYPE_HTTP_ERROR = 4;
        static final int TYPE_TIMEOUT = 5;
        static final int TYPE_RESPONSE = 6;

        private String appId;

        /**
         * Stays TYPE_NONE until a setter runs; with TYPE_NONE only the common fields are written.
         */
        private int type = TYPE_NONE;
        private String url;
        private int count;

        private long size = 0L;

        private long beforeSize = 0L;
        private long afterSize = 0L;

        private int httpCode = 0;
        private int netType = -1;
        private long startTime = 0L;
        private long useTime = 0L;
        private String exception;
        private String response;
        private long currentTime = 0L;
        private String securitySdk;

        private HttpWarnRecord(RetryPolicy retryPolicy,
                               String appId,
                               String url,
                               int count) {
            super(retryPolicy, true, appId, "00009|065");

            this.appId = appId;
            this.url = url;
            this.count = count;
            // Taken at construction and written as "current", so it marks when the record was
            // made, not when the problem was set.
            this.currentTime = System.currentTimeMillis();
            // Any Throwable is caught, so building a record never fails over the cipher version;
            // the field falls back to "".
            try {
                this.securitySdk = SecurityCipher.getVersion();
            } catch (Throwable t) {
                this.securitySdk = "";
                Logger.e(TAG, "VivoSecurityCipher version is null!!");
            }
        }

        @Override
        public HttpWarnReporter setSizeChange(final long before, final long after) {
            this.type = TYPE_SIZE_CHANGE;
            this.beforeSize = before;
            this.afterSize = after;
            return this;
        }

        @Override
        public HttpWarnReporter setException(final Throwable t) {
            this.type = TYPE_EXCEPTION;
            // Replaces any exception text left by an earlier setter; fields from earlier setters
            // stay set but are no longer written once type changes.
            this.exception = ExceptionText.format(t);
            return this;
        }

        @Override
        public HttpWarnReporter setSize(long size) {
            this.type = TYPE_SIZE;
            this.size = size;
            return this;
        }

        /**
         * startTime and useTime are stored as given, with no check or conversion here.
         */
        @Override
        public HttpWarnReporter setHttpError(final int netType,
                                             final int httpCode,
                                             final Throwable t,
                                             long startTime,
                                             long useTime) {
            this.type = TYPE_HTTP_ERROR;
            this.netType = netType;
            this.httpCode = httpCode;
            this.exception = ExceptionText.format(t);
            this.startTime = startTime;
            this.useTime = useTime;
            return this;
        }

        @Override
        public HttpWarnReporter setTimeout(final int netType,
                                           final Throwable t,
                                           long startTime,
                                           long useTime) {
            this.type = TYPE_TIMEOUT;
            this.netType = netType;
            this.startTime = startTime;
            this.useTime = useTime;
            this.exception = ExceptionText.format(t);
            return this;
        }

        /**
         * Unlike the timeout and error setters, this one takes a response body instead of a
         * Throwable and leaves exception untouched.
         */
        @Override
        public HttpWarnReporter setResponse(final int netType,
                                            final int httpCode,
                                            final String response) {
            this.type = TYPE_RESPONSE;
            this.netType = netType;
            // Keeps at most the first 30 characters, e.g. a 45-character body is cut to its first
            // 30; null passes through as null.
            String tmp = response != null && response.length() > 30 ? response.substring(0, 30) : response;
            this.httpCode = httpCode;
            this.response = tmp;
            return this;
        }

        @Override
        protected String toJsonString() {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("appId", appId);
                // Numbers are written as strings, e.g. type 4 becomes "4", so readers see every
                // value as text.
                jsonObject.put("type", String.valueOf(type));
                jsonObject.put("url", url);
                jsonObject.put("count", String.valueOf(count));
                jsonObject.put("current", String.valueOf(currentTime));
                // A null appId, url or securitySdk leaves its key out, since Android's JSONObject
                // drops a key put with a null value.
                jsonObject.put("securitySdk", securitySdk);

                switch (type) {
                    case TYPE_SIZE_CHANGE:
                        jsonObject.put("beforeSize", String.valueOf(beforeSize));
                        jsonObject.put("afterSize", String.valueOf(afterSize));
                        break;
                    case TYPE_EXCEPTION:
                        // Put directly, so a null exception text leaves the key out, whereas the
                        // cases below use String.valueOf and write "null".
                        jsonObject.put("exception", exception);
                        break;
                    case TYPE_SIZE:
                        jsonObject.put("size", String.valueOf(size));
                        break;
                    case TYPE_HTTP_ERROR:
                        jsonObject.put("netType", String.valueOf(netType));
                        jsonObject.put("httpCode", String.valueOf(httpCode));
                        jsonObject.put("exception", String.valueOf(exception));
                        jsonObject.put("startTime", String.valueOf(startTime));
                        jsonObject.put("useTime", String.valueOf(useTime));
                        break;
                    case TYPE_TIMEOUT:
                        jsonObject.put("netType", String.valueOf(netType));
                        jsonObject.put("exception", String.valueOf(exception));
                        jsonObject.put("startTime", String.valueOf(startTime));
                        // Timeout duration is divided by 1000 with integer division, e.g. 2500
                        // becomes "2", while the HTTP error case writes useTime unchanged.
                        jsonObject.put("useTime", String.valueOf(useTime / 1000));
                        break;
                    case TYPE_RESPONSE:
                        jsonObject.put("netType", String.valueOf(netType));
                        jsonObject.put("httpCode", String.valueOf(httpCode));
                        jsonObject.put("response", response);
                        break;
                    // TYPE_NONE and any other value add nothing beyond the common fields.
                    default:
                        break;
                }

            } catch (Exception e) {
                // A failed put is logged and the partly filled object is still returned.
                if (Logger.DEBUG) {
                    Logger.e(TAG, "toJsonString Exception", e);
                } else {
                    Logger.e(TAG, "toJsonString Exception:" + e.getMessage());
                }
            }

            return jsonObject.toString();
        }

        @Override
        protected List<Event> toWarnEvents(List<WarnEntity> entities) {
            int size = entities.size();
            List<Event> outs = new ArrayList<>(size % 50 + 1);

            // Walks entities in order, opening a new array at every index divisible by 50 and
            // flushing the previous one first. E.g. 120 entities flush at 50, at 100 and once more
            // after the loop, giving three events with error_count 50, 50 and 20.
            int count = 0;
            JSONArray array = null;
            // 每50条记录合并为一个上报事件
            while (count < size) {
                if (count % 50 == 0) {
                    if (array != null) {
                        outs.add(buildEvent(array));
                    }

                    array = new JSONArray();
                }
                // An entity whose params do not parse is logged and skipped, so its batch holds
                // fewer records and its error_count drops to match.
                try {
                    WarnEntity entity = entities.get(count);
                    JSONObject jsonObject = new JSONObject(entity.getWarnParams());
                    array.put(jsonObject);
                } catch (Exception e) {
                    if (Logger.DEBUG) {
                        Logger.e(TAG, "toWarnEvent exception", e);
                    } else {
                        Logger.e(TAG, "toWarnEvent exception: " + e.getMessage());
                    }
                }
                ++count;
            }

            // The last batch is sent only when it holds at least one record; an empty entity list
            // yields no events.
            if (array != null) {
                if (array.length() > 0) {
                    outs.add(buildEvent(array));
                }
            }
            return outs;
        }

        /**
         * error_params holds the batch as one JSON array string and error_count holds its length,
         * e.g. three records give error_count "3".
         */
        private static WarnEvent buildEvent(JSONArray array) {
            Map<String, String> params = new HashMap<>(2);
            params.put("error_params", array.toString());
            params.put("error_count", String.valueOf(array.length()));
            return WarnEvent.create("00009|065", params);
        }

        public String getAppId() {
            return appId;
        }

        /**
         * Leaves url, count, currentTime and securitySdk at their defaults, so such a record
         * writes current "0" and no securitySdk key.
         */
        private HttpWarnRecord(RetryPolicy retryPolicy) {
            super(retryPolicy, true, "0", "00009|065");
        }
    }

}
