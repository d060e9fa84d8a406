package com.vivo.analytics.settings;

import android.content.Context;
import android.text.TextUtils;

import com.vivo.analytics.internal.params.EventSettings;

import java.util.Map;

/**
 * The appId's query for its server config: the body it sends, with the appId, the process and the
 * common device values. The body is built once and kept until flushed.
 */
final class Reporter {
    private final String processSuffix;
    private final String appId;
    private final EventSettings settings;
    /**
     * Null means the next query must rebuild the body.
     */
    private String body;

    Reporter(Context context, String processSuffix, String appId, EventSettings settings) {
        this.processSuffix = processSuffix;
        this.appId = appId;
        this.settings = settings;
    }

    /** The body of the next config query; with flush it is built from the current values. */
    synchronized String query(boolean flush) {
        // Built under the lock, so concurrent callers build the body at most once between flushes
        // and all get the same string.
        if (flush || body == null) {
            Map<String, String> params = settings.getCommonParamMap();
            settings.getJsonHelper().put(params, "appId", appId);
            // Without a process suffix the key is left out, not sent empty.
            if (!TextUtils.isEmpty(processSuffix)) {
                params.put("process", processSuffix);
            }
            body = settings.getJsonHelper().toJson(params).toString();
        }
        return body;
    }

    /** Drops the kept body, so that the next query is built from the current values. */
    synchronized void flush() {
        // Synchronized with query, so a query cannot return a body built before this flush.
        body = null;
    }
}
