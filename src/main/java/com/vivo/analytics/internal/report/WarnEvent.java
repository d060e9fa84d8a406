package com.vivo.analytics.internal.report;

import com.vivo.analytics.core.event.Event;

import java.util.Map;

/**
 * An event of the SDK's own telemetry (ids "000xx|065"), uploaded on the warn channel.
 */
public class WarnEvent extends Event {
    public WarnEvent(String eventId, Map<String, String> params) {
        super(eventId, params, EVENT_TYPE_WARN);
    }

    /**
     * Same as the constructor: every event made here has the warn type.
     */
    public static WarnEvent create(String eventId, Map<String, String> params) {
        return new WarnEvent(eventId, params);
    }
}
