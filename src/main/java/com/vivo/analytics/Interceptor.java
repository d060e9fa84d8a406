package com.vivo.analytics;

import com.vivo.analytics.core.event.Event;

/**
 * Sees each event of an appId before it is recorded; returns the event to record, or null to drop
 * it.
 */
@ApiMarker
public interface Interceptor {
    Event intercept(Event event);
}
