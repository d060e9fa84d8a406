package com.vivo.analytics.event;

import com.vivo.analytics.core.utils.SqlExecutor.Pending;

import java.util.List;

/**
 * The event table of each appId ("event_&lt;appId&gt;"): event rows (data type 1) and the session
 * rows (data type 2) whose ids they carry as parent id. Ranges and "after" ids are exclusive,
 * lists come in id order, and a negative limit means no limit. Every call runs on the store's SQL
 * thread and hands back its value through {@link Pending#get()}.
 */
public interface EventStore {
    /**
     * Sets up the appId's tables through the helper; false when that threw.
     */
    Pending<Boolean> prepare(String appId, String tag);

    /** All rows, sessions included. */
    Pending<Integer> queryCount(String appId, String tag);

    /** Event rows only. */
    Pending<Integer> queryEventCount(String appId, String tag);

    /**
     * Removes every row of the table, session rows included, and gives the number removed.
     */
    Pending<Integer> deleteAll(String appId, String tag);

    /**
     * Removes event rows created strictly before createdBefore; session rows stay.
     */
    Pending<Integer> deleteOverdueEvents(String appId, long createdBefore, String tag);

    /**
     * Removes rows whose data type is neither event nor session.
     */
    Pending<Integer> deleteUnknownType(String appId, String tag);

    /**
     * The row with the highest id, of either type; null when the table is empty.
     */
    Pending<EventEntity> queryLastEvent(String appId, String tag);

    /**
     * The row with the lowest id, of either type.
     */
    Pending<EventEntity> queryFirstEvent(String appId, String tag);

    Pending<Integer> deleteById(String appId, int id, String tag);

    /** The entity with its new id, or null when it was not stored. */
    Pending<EventEntity> insertEvent(String appId, EventEntity entity, String tag);

    /** The entities that were stored, with their new ids. */
    Pending<List<EventEntity>> insertEvents(String appId, List<EventEntity> entities, String tag);

    Pending<Integer> deleteEvent(String appId, EventEntity entity, String tag);

    Pending<Integer> deleteEvents(String appId, List<EventEntity> entities, String tag);

    /** Event rows with fromId &lt; id &lt; toId. */
    Pending<List<EventEntity>> queryRange(String appId, int fromId, int toId, int limit, String tag);

    /** Session rows with an id above afterId. */
    Pending<List<EventEntity>> querySessions(String appId, int afterId, int limit, String tag);

    /** Event rows of one session with an id above afterId. */
    Pending<List<EventEntity>> queryByParent(String appId, int parentId, int afterId, int limit, String tag);

    /** Event rows with minId &lt;= id &lt;= maxId. */
    Pending<Integer> deleteByRange(String appId, int minId, int maxId, String tag);
}
