package com.vivo.analytics.data.dispatch.params;

import com.vivo.analytics.core.event.Event;

import java.util.Map;

/**
 * The pierce params cached for an appId (key/values that are carried on to its later trace
 * events) and the trace it is in. Used only from the processor's default dispatcher.
 */
public interface ParamsHolder {
    /**
     * Not thread-safe; every call must come from the processor's default dispatcher.
     */
    void put(String key, String value);

    void remove(String key);

    Map<String, String> getPierceParams();

    /** The id of the current trace, started when create is true and there is none. */
    String getTraceId(boolean create);

    /** An event being recorded; a trace event takes the pierce params and joins the trace. */
    void add(Event event);

    /** An event that was dropped after add; nothing of it is kept, so nothing is undone. */
    void remove(Event event);
}
