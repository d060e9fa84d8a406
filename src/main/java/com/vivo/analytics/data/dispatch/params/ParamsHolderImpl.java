package com.vivo.analytics.data.dispatch.params;

import com.vivo.analytics.core.event.Event;
import com.vivo.analytics.core.event.EventHelper;
import com.vivo.analytics.trace.TraceEvent;

import java.util.UUID;

/**
 * The holder of trace events: each trace event that does not intercept the pierce gets the cached
 * pierce params as ext params, and every trace event is tagged (log id) with the current trace id.
 */
public class ParamsHolderImpl extends ParamsHolderLegacy {
    /**
     * Null until the first trace event or getTraceId(true). Never reset here, so every trace event
     * of this holder gets the same id.
     */
    private String traceId;

    @Override
    public String getTraceId(boolean create) {
        if (traceId == null && create) {
            traceId = UUID.randomUUID().toString();
        }
        return traceId;
    }

    @Override
    public void add(Event event) {
        if (!(event instanceof TraceEvent)) {
            return;
        }
        // An event that intercepts the pierce gets no pierce params but still joins the trace
        // below.
        if (!((TraceEvent) event).isInterceptPierce() && !pierceParams.isEmpty()) {
            event.addExtParams(pierceParams);
        }
        // Replaces any log id the event already had.
        EventHelper.setLogId(event, getTraceId(true));
    }
}
