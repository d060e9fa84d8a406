package com.vivo.analytics;

import com.vivo.analytics.internal.tracker.TrackerManager;
import com.vivo.analytics.listener.PierceParamsCallback;
import com.vivo.analytics.listener.TraceIdCallback;

/**
 * The pierce params and trace of the app's trace events: cached key/values are carried on to the
 * later trace events, and the current trace id and params can be asked for.
 */
final class VivoTraceStash {
    private VivoTraceStash() {
    }

    static void cacheTraceEvent(String key, String value) {
        // All four methods pass the same "@none@" key. Changing it in one place would separate
        // caching, popping and the trace requests.
        TrackerManager.getInstance().putPierceParam("@none@", key, value);
    }

    static void popTraceEvent(String key) {
        TrackerManager.getInstance().removePierceParam("@none@", key);
    }

    static void requestCurrentTraceId(TraceIdCallback callback) {
        TrackerManager.getInstance().requestTraceId("@none@", callback);
    }

    static void requestCurrentPierceParams(PierceParamsCallback callback) {
        TrackerManager.getInstance().requestPierceParams("@none@", callback);
    }
}
