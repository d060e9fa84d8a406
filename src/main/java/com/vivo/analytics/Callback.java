package com.vivo.analytics;

import com.vivo.analytics.core.event.Event;

import java.util.List;

/**
 * Receives the results of an appId's reports (registered through registerCallback).
 */
@ApiMarker
public interface Callback {
    void onRespond(int code, String msg, List<Event> events, String detail);
}
