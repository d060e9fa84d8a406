package com.vivo.analytics.monitor;

import com.vivo.analytics.ApiMarker;
import com.vivo.analytics.single.SingleEvent;

import java.util.Map;

/**
 * A monitoring event; it carries the fields of a single event and is uploaded on the monitor
 * channel.
 */
@ApiMarker
public class MonitorEvent extends SingleEvent {
    /**
     * Only the event type differs from a single event, and it routes the event to the monitor
     * channel.
     */
    public MonitorEvent(String eventId, String startTime, String duration, Map<String, String> params) {
        super(eventId, startTime, duration, params, EVENT_TYPE_MONITOR);
    }
}
