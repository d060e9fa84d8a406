package com.vivo.analytics.data.event;

import com.vivo.analytics.event.EventEntity;
import com.vivo.analytics.event.EventSegment;
import com.vivo.analytics.settings.AnalyticsConfig;

import java.util.List;

/**
 * The stored events of one event type, per appId: prepared once with a session row, then stored,
 * paged out in segments for upload, and deleted or given back.
 */
public interface EventAdapter {
    /**
     * Must run for an appId before its events are recorded. Until then getPreparedId gives -1.
     */
    int prepare2(String appId, EventEntity session, AnalyticsConfig config, String tag);

    boolean isPrepared(String appId);

    /** The id of the session row the new events belong to; -1 before prepare. */
    int getPreparedId(String appId);

    int getEventCount(String appId);

    int recordEvent(String appId, EventEntity entity, String tag);

    List<EventEntity> takeEvents(String appId, List<EventEntity> list, String tag);

    EventSegment queryEventsToReport2(String appId, int count, String tag);

    /**
     * A sent segment is deleted when its upload succeeds.
     */
    int deleteEventsOfReportSuccess(String appId, EventSegment segment, String tag);

    /**
     * Otherwise the segment is given back, so its events can be paged out again.
     */
    int releaseSegment(String appId, EventSegment segment);

    int deleteEvent(String appId, EventEntity entity, String tag);

    int deleteEvents(String appId, List<EventEntity> list, String tag);
}
