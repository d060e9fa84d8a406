/*
 * Gets the trace id that requestTraceId asks the trace dispatcher for.
 */
package com.vivo.analytics.listener;

import com.vivo.analytics.ApiMarker;

@ApiMarker
public interface TraceIdCallback {
    void onTraceId(String traceId);
}
