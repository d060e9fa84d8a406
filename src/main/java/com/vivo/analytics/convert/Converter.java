package com.vivo.analytics.convert;

import com.vivo.analytics.core.event.Event;
import com.vivo.analytics.event.EventEntity;
import com.vivo.analytics.impl.settings.EntityConverter;
import com.vivo.analytics.internal.params.EventSettings;
import com.vivo.analytics.settings.AnalyticsConfig;

import org.json.JSONObject;

import java.util.List;

/**
 * Builds the JSON of one event, and the upload bodies: {"type", "common", "events": [...]}.
 */
public interface Converter extends EntityConverter {
    /** The JSON of one event, or null when it cannot be built. */
    JSONObject buildEventJson(Event event, EventSettings settings, AnalyticsConfig config);

    /** The body of an immediate upload: the events and the stored rows merged into it. */
    JSONObject buildEventJson(List<Event> events, List<EventEntity> merged, EventSettings settings, AnalyticsConfig config);

    /** The body of an upload of stored rows under their session row. */
    JSONObject buildEventsJson(List<EventEntity> entities, EventEntity session, EventSettings settings, AnalyticsConfig config);
}
