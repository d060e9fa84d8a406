/*
 * Keeps a standalone event's start time and duration as given strings, beside the id, params and
 * type held by Event; the public constructor always uses EVENT_TYPE_SINGLE.
 */
package com.vivo.analytics.single;

import com.vivo.analytics.ApiMarker;
import com.vivo.analytics.core.event.Event;

import java.util.Map;

/**
 * A standalone event: something that happened at a start time and lasted a duration.
 */
@ApiMarker
public class SingleEvent extends Event {
    private final String startTime;
    private final String duration;

    public SingleEvent(String eventId, String startTime, String duration, Map<String, String> params) {
        this(eventId, startTime, duration, params, EVENT_TYPE_SINGLE);
    }

    /**
     * Lets subclasses reuse the start time and duration fields while passing their own event type
     * to Event.
     */
    protected SingleEvent(String eventId, String startTime, String duration, Map<String, String> params, int eventType) {
        super(eventId, params, eventType);
        this.startTime = startTime;
        this.duration = duration;
    }

    public String getStartTime() {
        return startTime;
    }

    public String getDuration() {
        return duration;
    }
}
