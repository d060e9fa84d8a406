/*
 * Turns recorded events and stored event rows into upload bodies of the form {"type", "common",
 * "events"}, where "type" is the event type fixed at construction. A live event becomes JSON
 * through the single-event buildEventJson, unless it already carries a param JSON, which is used
 * as it is. Stored rows are read through getEntityJson, and this class overrides the two row hooks
 * of BaseConverter. The common part comes from settings for live events and from the session row
 * for stored ones. Identifiers come from settings.getFlagParams, with the third argument false for
 * event JSON and true for stored common data.
 */
package com.vivo.analytics.convert;

import android.text.TextUtils;

import com.vivo.analytics.core.event.Event;
import com.vivo.analytics.core.event.EventHelper;
import com.vivo.analytics.event.EventEntity;
import com.vivo.analytics.internal.log.Logger;
import com.vivo.analytics.internal.params.EventSettings;
import com.vivo.analytics.settings.AnalyticsConfig;
import com.vivo.analytics.single.SingleEvent;
import com.vivo.analytics.trace.TraceEvent;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The converter of protocol 1. An event's JSON holds its id, time, log id, origin and network,
 * user, params ("params", "ext_params"), the fields of its kind (start time and duration, or the
 * trace source) and the identifiers it asks for ("v_com"). A stored row keeps that JSON, a session
 * row {"common": ...}.
 */
public final class EventConverter extends BaseConverter {
    private static final String TAG = "EventConverter";

    /**
     * Written as the "type" of every body this converter builds.
     */
    private final int eventType;

    public EventConverter(int eventType) {
        this.eventType = eventType;
    }

    @Override
    public JSONObject buildEventJson(Event event, EventSettings settings, AnalyticsConfig config) {
        // Any JSONException discards the whole event: the caller gets null, never a partly filled
        // object.
        try {
            JSONObject json = new JSONObject();
            json.put("event_id", event.getEventId());
            // The time is written as a string, while start_time and duration keep their numeric
            // form.
            json.put("event_time", String.valueOf(event.getCreateTime()));
            json.put("log_id", event.getLogId());
            json.put("origin_type", event.getOriginType());
            json.put("net_type", event.getNetType());
            json.put("net_name", event.getNetName());
            json.put("foreground", event.isForeground());
            // An empty or null user id leaves the key out rather than writing an empty value.
            if (!TextUtils.isEmpty(event.getUserId())) {
                json.put("user_id", event.getUserId());
            }
            // "params" is always present, as {} when the event has none, whereas "ext_params" and
            // "v_com" are left out when empty.
            json.put("params", new JSONObject(EventHelper.getParams(event)));
            Map<String, String> ext = EventHelper.getExtParams(event);
            if (!ext.isEmpty()) {
                json.put("ext_params", new JSONObject(ext));
            }
            // Only single and trace events add fields of their kind; an event of any other class
            // gets neither group.
            if (event instanceof SingleEvent) {
                json.put("start_time", ((SingleEvent) event).getStartTime());
                json.put("duration", ((SingleEvent) event).getDuration());
            } else if (event instanceof TraceEvent) {
                json.put("source", ((TraceEvent) event).getSource());
            }
            // The flags for this one event are worked out from the event and config; if no
            // identifier results, "v_com" is not written.
            Map<String, String> ids = settings.getFlagParams(eventFlags(event, config), config.getFlagConfig(), false);
            if (!ids.isEmpty()) {
                json.put("v_com", new JSONObject(ids));
            }
            return json;
        } catch (JSONException e) {
            Logger.error(TAG, "buildEventJson failed: " + e.getMessage());
            return null;
        }
    }

    @Override
    public JSONObject buildEventJson(List<Event> events, List<EventEntity> merged, EventSettings settings, AnalyticsConfig config) {
        JSONArray array = new JSONArray();
        for (Event event : events) {
            // A prepared param JSON takes priority, so the event is only built here when it has
            // none.
            JSONObject json = EventHelper.getParamJson(event);
            array.put(json != null ? json : buildEventJson(event, settings, config));
        }
        // merged may be null; rows whose JSON comes back null are skipped.
        if (merged != null) {
            for (EventEntity entity : merged) {
                JSONObject json = getEntityJson(entity, null, settings, config);
                if (json != null) {
                    array.put(json);
                }
            }
        }
        // The common flags are taken from the first event only, so events must not be empty or
        // get(0) throws.
        return body(buildCommonParams(settings, config, eventFlags(events.get(0), config)), array);
    }

    @Override
    public JSONObject buildEventsJson(List<EventEntity> entities, EventEntity session, EventSettings settings, AnalyticsConfig config) {
        // With nothing to send there is no body at all, not a body with an empty "events" array.
        if (entities == null || entities.isEmpty()) {
            return null;
        }
        JSONArray array = new JSONArray();
        for (EventEntity entity : entities) {
            JSONObject json = getEntityJson(entity, session, settings, config);
            if (json != null) {
                array.put(json);
            }
        }
        // Flags are resolved from the session row together with the first stored row.
        JSONObject common = getCommonParams(session, settings, config, resolveFlags(session, entities.get(0), config));
        // Without common data the rows are not sent, even if some of them converted.
        return common == null ? null : body(common, array);
    }

    /**
     * Returns null when JSONObject.put fails, which the callers pass straight on.
     */
    private JSONObject body(JSONObject common, JSONArray events) {
        try {
            JSONObject body = new JSONObject();
            body.put("type", eventType);
            body.put("common", common);
            body.put("events", events);
            return body;
        } catch (JSONException e) {
            Logger.error(TAG, "body failed: " + e.getMessage());
            return null;
        }
    }

    /** The stored common data, with the identifiers of the session's flags as they are now. */
    @Override
    protected JSONObject buildEntityJson(JSONObject commonJson, EventEntity decryptedEntity, EventSettings settings, AnalyticsConfig config) {
        // Each identifier replaces any stored key of the same name; if a put fails partway, the
        // keys already written stay and commonJson is still returned.
        Map<String, String> ids = settings.getFlagParams(decryptedEntity.getMarks(), config.getFlagConfig(), true);
        try {
            for (Map.Entry<String, String> id : ids.entrySet()) {
                commonJson.put(id.getKey(), id.getValue());
            }
        } catch (JSONException e) {
            Logger.error(TAG, "buildEntityJson failed: " + e.getMessage());
        }
        return commonJson;
    }

    /** A stored event row already holds its upload JSON. */
    @Override
    protected JSONObject buildEntityJsonWithOld(JSONObject commonJson, EventEntity decryptedEntity, EventEntity oldDecryptedEntity,
            EventSettings settings, AnalyticsConfig config) {
        return commonJson;
    }
}
