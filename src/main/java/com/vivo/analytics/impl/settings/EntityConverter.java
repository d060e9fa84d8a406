package com.vivo.analytics.impl.settings;

import com.vivo.analytics.core.event.Event;
import com.vivo.analytics.event.EventEntity;
import com.vivo.analytics.internal.params.EventSettings;
import com.vivo.analytics.settings.AnalyticsConfig;

import java.util.List;

/**
 * Turns events into the rows that store them, and builds the session row that heads them.
 */
public interface EntityConverter {
    EventEntity convertEvent(Event event, int parentId, EventSettings settings, AnalyticsConfig config);

    List<EventEntity> convertEvents(List<Event> events, int parentId, EventSettings settings, AnalyticsConfig config);

    /**
     * The session row, whose id the converted events then carry as parent id.
     */
    EventEntity buildSessionEntity(EventSettings settings, AnalyticsConfig config);
}
