/*
 * Wraps one EventStore, chosen by event type, and keeps per-appId bookkeeping in memory: a cached
 * event count, a first-record flag, a queue of segments being reported, and the id of the row
 * inserted by prepare2. prepare2 must run for an appId before the segment methods, because
 * queryEventsToReport2, deleteEventsOfReportSuccess and releaseSegment read
 * segmentsByApp.get(appId) without a null check. A report cycle runs as follows:
 * queryEventsToReport2 hands out a segment and subtracts its size from the cached count. Then
 * deleteEventsOfReportSuccess removes its rows from the store, or releaseSegment puts it back and
 * restores the count. Every store call is awaited with get(), so each method blocks until the
 * store finishes.
 */
package com.vivo.analytics.event;

import android.content.Context;
import android.text.TextUtils;

import com.vivo.analytics.core.utils.SqlExecutor;
import com.vivo.analytics.data.event.EventAdapter;
import com.vivo.analytics.database.DatabaseManager;
import com.vivo.analytics.core.utils.ObjectPool;
import com.vivo.analytics.internal.AppConfigHolder;
import com.vivo.analytics.settings.AnalyticsConfig;
import com.vivo.analytics.internal.log.Logger;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class EventAdapterImpl implements EventAdapter {
    private static final String TAG = "EventAdapterImpl";
    /** 事件库 */
    private final EventStore eventStore;
    /** 上下文对象 */
    private final Context context;
    /** 缓存数据库类型 */
    private final int eventType;
    /** 应用事件数缓存 */
    private Map<String, Integer> eventCounts = new HashMap<>(8);
    /** 应用首条记录标记缓存 */
    private Map<String, Boolean> flagsByApp = new HashMap<>(8);
    /** 应用正在上报的事件段缓存 */
    private Map<String, SegmentQueue> segmentsByApp = new HashMap<>(8);
    /** 按appId缓存的prepare插入记录id */
    private Map<String, Integer> countsByApp = new HashMap<>(8);

    /**
     * The store is built once per adapter; its ObjectPool factory supplies EventEntity instances
     * through EventEntity.obtain().
     */
    public EventAdapterImpl(Context context, AppConfigHolder holder, int eventType) {
        this.context = context;
        this.eventType = eventType;
        DatabaseManager manager = holder.getDatabaseManager();
        eventStore = createEventStore(manager, holder.getSqlExecutor(), eventType, manager.getAppId(), new ObjectPool.Factory<EventEntity>() {
            @Override
            public EventEntity create() {
                return EventEntity.obtain();
            }
        });
    }

    @Override
    public int prepare2(String appId, EventEntity session, AnalyticsConfig config, String tag) {
        int actualCount = 0; int maxCount = 0; int deleteCount = 0; EventEntity firstOne = null;
        // The store's prepare step is awaited before any query, so every query below runs against
        // a prepared store.
        eventStore.prepare(appId, tag).get();

        actualCount = (Integer)eventStore.queryCount(appId, tag).get();
        maxCount    = config.getMaxSize();
        // A maxSize of 0 or less disables the overflow check. For example, maxSize 1000 with 1000
        // stored rows wipes the whole app table instead of trimming it.
        if (maxCount > 0 && actualCount >= maxCount) {
            deleteCount = (Integer)eventStore.deleteAll(appId, tag).get();
        }

        if (Logger.debugEnabled) {
            Logger.debug(TAG, tag + "deleteAllWhenOverflow() delete count: "
                + deleteCount + ", call count: " + actualCount + ", maxSize: " + maxCount);
        }

        // Cutoff is now minus the expiration, both in milliseconds; with an expiration of
        // 86400000, rows created more than a day ago are removed.
        actualCount = (int) eventStore.deleteOverdueEvents(appId, System.currentTimeMillis() - config.getDataExpiration(), tag).get();
        if (Logger.debugEnabled) {
            Logger.debug(TAG, "deleteOverdueEvents() count: " + actualCount);
        }

        actualCount =(int) eventStore.deleteUnknownType(appId, tag).get();
        if (Logger.debugEnabled) {
            Logger.debug(TAG, "deleteUnknownType() count: " + actualCount);
        }

        firstOne = (EventEntity)eventStore.queryLastEvent(appId, tag).get();
        if (firstOne != null && firstOne.getDataType() == 2) {
            // 数据类型为2的记录直接删除
            actualCount = (Integer)eventStore.deleteById(appId, firstOne.getId(), tag).get();
            if (Logger.debugEnabled) {
                Logger.debug(TAG, "deleteById() count: " + actualCount);
            }
        }

        // The config flag wipes everything after the targeted cleanups, so the count cached below
        // then reflects an empty table.
        if (config.isDeleteAllEvents()) {
            actualCount = (Integer)eventStore.deleteAll(appId, tag).get();
            if (Logger.debugEnabled) {
                Logger.debug(TAG, "deleteAll() of appId: " + appId + ", count: " + actualCount);
            }
        }

        // The count is read before the session row is inserted and is replaced, not added to.
        updateEventCount(appId, (Integer)eventStore.queryEventCount(appId, tag).get());
        EventEntity ev = (EventEntity)eventStore.insertEvent(appId, session, tag).get();
        // -1 marks a failed insert; getPreparedId returns this same value.
        int         id = ev != null ? ev.getId() : -1;

        firstOne = (EventEntity)eventStore.queryFirstEvent(appId, tag).get();
        // True only when the oldest record exists, is not of data type 2, and has an empty event
        // id; loadEventsPage uses this to read events stored ahead of the first session.
        boolean isEvent = firstOne != null
            && firstOne.getDataType() != 2
            && TextUtils.isEmpty(firstOne.getEventId());
        flagsByApp.put(appId, isEvent);
        // A fresh queue drops any segments left from an earlier prepare of this appId.
        segmentsByApp.put(appId, new SegmentQueue());
        countsByApp.put(appId, id);

        if (Logger.debugEnabled) {
            Logger.debug(TAG, "event adapter prepare() of appId: " + appId
                + ", eventType: " + eventType);
        }
        session.recycle();
        return id;
    }

    @Override
    public int getPreparedId(String appId) {
        // Returns -1 for an appId that prepare2 has not seen.
        return isPrepared(appId) ?  countsByApp.get(appId) : -1;
    }

    @Override
    public int getEventCount(String appId) {
        return eventCounts.containsKey(appId) ? eventCounts.get(appId) : 0;
    }

    @Override
    public int deleteEvent(String appId, EventEntity entity, String tag) {
        int delta = (Integer)eventStore.deleteEvent(appId, entity, tag).get();
        // The cached count changes only when rows were actually removed.
        if (delta > 0) {
            updateEventCountOfDelta(appId, -delta);
        }
        return delta;
    }

    @Override
    public int deleteEvents(String appId, List<EventEntity> list, String tag) {
        int delta = (Integer)eventStore.deleteEvents(appId, list, tag).get();
        if (delta > 0) {
            updateEventCountOfDelta(appId, -delta);
        }
        return delta;
    }

    /**
     * 刷新事件段，使缓存事件得以延期上报
     * @param appId 应用appId
     * @param target 目标事件段
     * @param tag 打印使用的TAG
     * @return 可用的事件段
     */
    private EventSegment refreshSegment(String appId, EventSegment target, String tag) {
        // Widens the segment's id range by one on each side and re-reads it. For firstId 10 and
        // lastId 19 the query is queryRange(9, 20, count), and Math.max keeps the start at no less
        // than -1.
        if (target != null && target.isValid()) {
            int start = Math.max(- 1, target.firstId - 1);
            int end = Math.min(target.lastId + 1, Integer.MAX_VALUE);
            List<EventEntity> list = (List<EventEntity>)eventStore.queryRange(appId, start,
                end, target.count, tag).get();

            // Keeps the old session and deleted flag; returns null when none of the rows remain,
            // which makes the caller load a new page.
            if (list.size() > 0) {
                return EventSegment.obtain(target.session, list, target.deleted);
            }
        }
        return null;
    }

    /**
     * Used for every incremental change; a missing appId starts from 0.
     */
    private int updateEventCountOfDelta(String appId, int delta) {
        int cur = eventCounts.containsKey(appId) ? eventCounts.get(appId) : 0;
        eventCounts.put(appId, (cur + delta));
        if (Logger.debugEnabled) {
            Logger.debug(TAG, "updateEventCountOfDelta appId:"+ appId +", delta:" + delta + ", count:" + (cur + delta));
        }
        return (cur + delta);
    }

    @Override
    public boolean isPrepared(String appId) {
        return countsByApp.containsKey(appId);
    }

    @Override
    public int recordEvent(String appId, EventEntity entity, String tag) {
        // The count grows only when the insert returns a record; otherwise the cached count is
        // returned unchanged.
        if ((EventEntity)eventStore.insertEvent(appId, entity, tag).get() != null) {
            return updateEventCountOfDelta(appId, 1);
        }
        return getEventCount(appId);
    }

    @Override
    public List<EventEntity> takeEvents(String appId, List<EventEntity> list, String tag) {
        // The list returned by the store replaces the argument, and the count grows by its size
        // rather than by the input size.
        list = (List<EventEntity>)eventStore.insertEvents(appId, list, tag).get();
        if (list != null) {
            updateEventCountOfDelta(appId, list.size());
        }
        return list;
    }

    @Override
    public EventSegment queryEventsToReport2(String appId, int count, String tag) {
        // The head of the queue is tried first, so segments put back by releaseSegment are
        // reported again before new rows are read.
        EventSegment segment = segmentsByApp.get(appId).pollFirst();

        if (segment != null) {
            segment = refreshSegment(appId, segment, tag);
            if (Logger.debugEnabled) {
                Logger.debug(TAG, tag + "queryEventsToReport() from cache, result: " + segment);
            }
        }

        if (segment == null) {
            // New rows are read after the newest queued segment, starting with a retry count of 0.
            segment = loadEventsPage(appId, segmentsByApp.get(appId).peekLast(), count, 0, tag);
        }

        if (segment != null && segment.hasEntities()) {
            boolean result = segmentsByApp.get(appId).addAscending(segment);
            if (Logger.debugEnabled) {
                Logger.debug(TAG, "addToUploadingSegments() result: " + result);
            }
            // Only a segment the queue accepted is subtracted from the cached count, so a segment
            // is not counted out twice.
            if (result) {
                updateEventCountOfDelta(appId, -segment.count);
            }
        }

        return segment;
    }
    /**
     * 从数据库加载事件段
     * @param appId 应用appId
     * @param last 尾段
     * @param count 事件条目数
     * @param recCount 已重试次数
     * @param tag 打印使用的TAG
     * @return 事件段，无可上报事件时为null
     */
    private EventSegment loadEventsPage(String appId, EventSegment last, int count, int recCount, String tag) {
        // beginId chooses where the session search starts: after the previous segment's last id
        // when its session was fully covered, otherwise at that segment's session id, or from the
        // start (-1) when there is no previous segment.
        int beginId = -1; EventEntity swtch = null; int next = count;
        if (last != null) {
            if (last.deleted) {
                beginId = last.lastId;
            } else if ((swtch = last.session) != null) {
                beginId = swtch.getId();
            }
        }

        int endId = last != null ? last.lastId : -1;
        List<EventEntity> sessions =  (List<EventEntity>)eventStore.querySessions(appId, beginId, 2, tag).get();
        // With no session record found, nothing is reported.
        if (sessions.size() <= 0) {
            return null;
        }

        boolean result = false; List<EventEntity> list;
        boolean firstIsEvent = flagsByApp.containsKey(appId) && flagsByApp.get(appId) != null && flagsByApp.get(appId);
        if (firstIsEvent) {
            swtch = sessions.get(0);
            // The assignment inside the call sets beginId to the first session's id and reads the
            // events stored before that session, starting from endId when it lies below. With
            // endId -1 and session id 5 this is queryRange(-1, 5, count); deleted is false so the
            // session is kept.
            list = (List<EventEntity>)eventStore.queryRange(appId, endId < (beginId = swtch.getId()) ?
                    endId : -1, beginId, count, tag).get();
            if (list.size() > 0) {
                return EventSegment.obtain(swtch, list, false);
            }
        }

        // With two sessions, the page holds events belonging to the first session, bounded by the
        // second.
        if (sessions.size() > 1) {
            swtch = sessions.get(0);
            // Asks for one extra row so the code can tell whether the session has more events than
            // fit in this page; a negative count is passed through unchanged.
            next = count >= 0 ? count + 1 : count;
            // A session with an event id is matched to its events by parent id; otherwise its
            // events are the rows between the two session ids.
            if (!TextUtils.isEmpty(swtch.getEventId())) {
                list = (List<EventEntity>)eventStore.queryByParent(appId, swtch.getId(), endId, next, tag).get();
            } else {
                beginId = swtch.getId(); int nextId = sessions.get(1).getId();
                list = (List<EventEntity>)eventStore.queryRange(appId, beginId > endId ? beginId : endId,
                        nextId, next, tag).get();
            }

            // Retries are capped at five; after that an empty list falls through and yields a
            // segment with no entities.
            if (list.size() <= 0 && recCount < 5) {
                // 未读到事件时删除该会话后重新预读
                int id = (int)eventStore.deleteById(appId, swtch.getId(), tag).get();
                if (Logger.debugEnabled) {
                    Logger.debug(TAG, "deleteById() count: " + id);
                }
                return loadEventsPage(appId, last, count, ++recCount, tag);
            }

            // deleted becomes true when the session's events fit in one page. For count 20 (next
            // 21): 15 rows gives deleted true; 21 rows drops the extra row and gives deleted
            // false, so the session survives for the next page.
            if (next == count || list.size() <= count) {
                result = true;
            } else {//预读一条，移除
                list.remove(list.size() - 1);
            }

            return EventSegment.obtain(swtch, list, result);
        }
        // With a single session, reading resumes after endId up to the highest id; deleted stays
        // false because more events may still arrive for this session.
        if (sessions.size() > 0) {//1条记录，断点续传，根据id范围查询
            if (!TextUtils.isEmpty((swtch = sessions.get(0)).getEventId())) {
                list = (List<EventEntity>)eventStore.queryByParent(appId, swtch.getId(), endId, count, tag).get();
            } else {//断点续传
                int start = swtch.getId();
                list = (List<EventEntity>)eventStore.queryRange(appId, start > endId ? start : endId,
                        Integer.MAX_VALUE, count, tag).get();
            }
            if (list.size() > 0) {
                return EventSegment.obtain(swtch, list, false);
            }
        }
        return null;
    }
    @Override
    public int deleteEventsOfReportSuccess(String appId, EventSegment segment, String tag) {
        // Returns only the number of event rows removed by range, not the session row.
        int count = 0;
        if (segment != null) {
            StringBuilder result = new StringBuilder("deleteEventsOfReportSuccess.");

            if (segment.isValid()) {
                int first = segment.firstId;
                int latest = segment.lastId;

                // min and max make the range independent of the order of firstId and lastId.
                count = (Integer)eventStore.deleteByRange(appId, Math.min(first, latest),
                    Math.max(first, latest), tag).get();

                result.append(" deleteByRange count:").append(count);
            }

            // The segment leaves the queue before the session check, so containsEntity only sees
            // other segments that still need the session.
            boolean popUploadingSegment = segmentsByApp.get(appId).removeSegment(segment);

            result.append(" removeUploadingSegment result:").append(popUploadingSegment);

            //会话未被其他上报段引用
            if (segment.deleted && !segmentsByApp.get(appId).containsEntity(segment.session)) {
                //删除会话记录
                int idCount = (Integer)eventStore.deleteById(appId, segment.session.getId(), tag).get();
                result.append(" deleteById count:").append(idCount);
            }

            if (Logger.debugEnabled) {
                Logger.debug(TAG, result.toString());
            }
            // The segment is recycled here; callers must not touch it afterwards.
            segment.recycle();
        }
        return count;
    }

    @Override
    public int releaseSegment(String appId, EventSegment segment) {
        // Null or invalid segments return 0 and leave the count unchanged.
        if (segment != null && segment.isValid()) {
            int deltaCount = segment.count;
            boolean result = segmentsByApp.get(appId).removeSegment(segment);
            if (Logger.debugEnabled) {
                Logger.debug(TAG, "removeUploadingSegment() result: " + result);
            }
            if (result) {
                // A removed segment is re-queued in descending order, where queryEventsToReport2
                // will pick it up again through pollFirst.
                result = segmentsByApp.get(appId).addDescending(segment);
                if (Logger.debugEnabled) {
                    Logger.debug(TAG, "addToCacheSegments() result: " + result);
                }
            }
            // The segment's count is added back even when the queue did not hold the segment.
            updateEventCountOfDelta(appId, deltaCount);
            return deltaCount;
        }

        return 0;
    }

    private EventStore createEventStore(DatabaseManager manager, SqlExecutor executor,
        final int eventType, String  appId, ObjectPool.Factory factory) {
        // One store variant per supported type, 101 to 104; any other type yields a null store.
        switch (eventType) {
            case 101:
                return manager.create(EventStore.class, new EventDbVariants.V101(context, appId, executor), factory);

            case 102:
                return manager.create(EventStore.class, new EventDbVariants.V102(context, appId, executor), factory);

            case 103:
                return manager.create(EventStore.class, new EventDbVariants.V103(context, appId, executor), factory);

            case 104:
                return manager.create(EventStore.class, new EventDbVariants.V104(context, appId, executor), factory);

                default:
                return null;
        }
    }

    private void updateEventCount(String appId, int count) {
        if (Logger.debugEnabled) {
            Logger.debug(TAG, "updateEventCount appId:"+ appId +", count:" + count);
        }
        eventCounts.put(appId, count);
    }

}
