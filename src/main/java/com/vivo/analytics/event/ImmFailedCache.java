/*
 * Keeps event entities whose immediate upload failed and hands them out again in batches.
 * cacheFailedEvents puts an entity into a retry cache of at most 50 entries when its event config
 * has retry switched on, or else into a merge cache of at most 20; both caches are keyed and
 * ordered by entity id. getRetryEvents and getMergeEvents copy a cache into a batch, set
 * retryState or mergeState and remember the batch. After that, onRetryUploaded,
 * onRetryUploadFailed, onMergeUploaded or onMergeUploadFailed must follow to clear the state,
 * because no new batch of that kind starts while it is set. Every cache change happens under the
 * write lock.
 */
package com.vivo.analytics.event;

import android.os.SystemClock;

import com.vivo.analytics.internal.log.Logger;
import com.vivo.analytics.settings.AnalyticsConfig;
import com.vivo.analytics.settings.EventConfig;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.TreeMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.annotation.Nullable;

public class  ImmFailedCache {

    private static final String TAG = "ImmFailedCache";

    /**
     * Minimum gap between the start of one merge batch and the next: 10 s of elapsedRealtime.
     */
    private final static long MIN_INTERVAL_MS = 10 * 1000;

    // Maximum number of cached data
    private static final int MERGE_IMM_CACHE_MAX_SIZE = 20;
    /**
     * When a cache is full, adding to it evicts the smallest id first. For example, with 50 retry
     * entries keyed 3..52, adding id 60 drops 3.
     */
    private static final int RETRY_IMM_CACHE_MAX_SIZE = 50;

    private final Lock writeLock;
    private final Lock readLock;
    private ReentrantReadWriteLock rwLock;

    private final AnalyticsConfig config;

    /**
     * Both maps compare keys in ascending order, so values() lists entities from the lowest id to
     * the highest.
     */
    private final TreeMap<Integer, EventEntity> mergeCache;
    private final TreeMap<Integer, EventEntity> retryCache;

    /**
     * The batches now in flight. The match methods read only their first and last ids, and the
     * upload callbacks clear them.
     */
    private final LinkedList<EventEntity> mergingEvents;
    private final LinkedList<EventEntity> retryingEvents;

    /**
     * Compared against the first argument of removeQueried; setQueryId is its only writer.
     */
    private int queryId;
    private long lastUpdateTime = 0;
    private volatile boolean mergeState = false;
    private volatile boolean retryState = false;
    /**
     * Set by matchesRetryEvents or matchesMergeEvents when a queried range overlaps a batch in
     * flight. It is passed to the next upload callback and then cleared.
     */
    private volatile boolean retryMatched = false;

    public ImmFailedCache(AnalyticsConfig config) {
        rwLock = new ReentrantReadWriteLock();
        readLock = rwLock.readLock();
        writeLock = rwLock.writeLock();
        this.config = config;

        mergingEvents = new LinkedList<>();
        retryingEvents = new LinkedList<>();

        mergeCache = new TreeMap<>(new Comparator<Integer>() {
            @Override
            public int compare(Integer lhs, Integer rhs) {
                return lhs - rhs;
            }
        });

        retryCache = new TreeMap<>(new Comparator<Integer>() {
            @Override
            public int compare(Integer lhs, Integer rhs) {
                return lhs - rhs;
            }
        });
    }

    public void setQueryId(int queryId) {
        this.queryId = queryId;
    }

    @Nullable
    public List<EventEntity> getMergeEvents(){
        if (Logger.DEBUG && mergeState) {
            Logger.d(TAG, "isMergeState:" + mergeState);
        }

        List<EventEntity> mergeEvents = null;
        // mergeState is checked again and set to true under the write lock, so only one caller
        // starts a merge batch.
        if (!mergeState && config.isImdMergeEnabled()
                && (SystemClock.elapsedRealtime() - lastUpdateTime) > MIN_INTERVAL_MS) {
            // The check before locking only avoids needless locking. The throttle is tested again
            // here because another thread may have started and stamped a batch in between.
            writeLock.lock();
            try {
                if (mergeState || (SystemClock.elapsedRealtime() - lastUpdateTime) <= MIN_INTERVAL_MS) {
                    return null;
                }
                // The batch is claimed before the caches are read. The claim is dropped again
                // below if nothing is found, so an empty call leaves no batch pending.
                mergeState = true;

                // 重试状态，只取合并即时事件缓存
                if (retryState) {
                    if (!mergeCache.isEmpty()) {
                        mergeEvents = new ArrayList<>(mergeCache.values());
                        if (Logger.DEBUG) {
                            Logger.d(TAG, "retry status :only add merge events data");
                        }
                    }
                }else {

                    if (Logger.DEBUG) {
                        Logger.d(TAG, "not retry status : add retry and merge events data");
                    }
                    // 不是重试状态， 优先取重试即时cache
                    if (!retryCache.isEmpty()){
                        // Retry entries come first, then merge entries, each part in ascending id.
                        // For example, retry ids 4, 9 and merge ids 2, 7 give 4, 9, 2, 7, so
                        // getFirst and getLast of mergingEvents are 4 and 7.
                        mergeEvents = new ArrayList<>(retryCache.values());
                        if (Logger.DEBUG) {
                            Logger.d(TAG, "01:add retry events");
                        }
                        if (!mergeCache.isEmpty()) {
                            mergeEvents.addAll(mergeCache.values());
                            if (Logger.DEBUG) {
                                Logger.d(TAG, "02:add merge events");
                            }
                        }
                    }else if (!mergeCache.isEmpty()){
                        if (Logger.DEBUG) {
                            Logger.d(TAG, "only add merge events");
                        }
                        mergeEvents = new ArrayList<>(mergeCache.values());
                    }
                }

                // With nothing to send, the claim is undone and lastUpdateTime stays as it was, so
                // the next call may try again at once.
                if (null == mergeEvents) {
                    mergeState = false;
                } else {
                    mergingEvents.addAll(mergeEvents);
                    lastUpdateTime = SystemClock.elapsedRealtime();
                }
            } finally {
                writeLock.unlock();
            }
        }
        if (Logger.DEBUG) {
            Logger.d(TAG, "mergeEvents:" + mergeEvents);
        }
        return mergeEvents;
    }

    @Nullable
    public List<EventEntity> getRetryEvents(){
        if (Logger.DEBUG) {
            Logger.d(TAG, "mMergeState:" + mergeState + ",mIsRetryState:" + retryState);
        }

        List<EventEntity> retryEvents = null;
        // Unlike merging, retrying has no time throttle, but no retry batch starts while either
        // kind of batch is in flight. The check under the lock stops two callers from both
        // starting one.
        if (!mergeState && !retryState && config.isRetryEnabled()) {
            writeLock.lock();
            try {
                if (mergeState || retryState) {
                    return null;
                }
                retryState = true;
                if (!retryCache.isEmpty()){
                    retryEvents = new ArrayList<>(retryCache.values());
                }
                if (retryEvents == null) {
                    retryState = false;
                } else {
                    retryingEvents.addAll(retryEvents); //add to wait for response.
                }
            } finally {
                writeLock.unlock();
            }
        }
        if (Logger.DEBUG) {
            Logger.d(TAG, "get retryEvents:" + retryEvents);
        }
        return retryEvents;
    }

    /**
     * Ends a retry batch that succeeded: the given ids leave the retry cache only. The callback
     * runs while the write lock is held, so other threads entering this cache wait until it
     * returns; it receives retryMatched as it was before the reset.
     */
    public void onRetryUploaded(final List<EventEntity> eventEntities, UploadCallback callback, String pkg) {
        writeLock.lock();
        try {
            // remove success retryEvents
            if (null != eventEntities) {
                for (EventEntity entity : eventEntities) {
                    retryCache.remove(entity.getId());
                }
                if (Logger.DEBUG) {
                    Logger.d(TAG, "retry-upload success\uff0c remove retryCache:" + eventEntities);
                }
            }
            retryingEvents.clear();
            callback.onUploaded(retryMatched, eventEntities, pkg);
            retryMatched = false;
            retryState = false;
        } finally {
            writeLock.unlock();
        }
    }

    public void cacheFailedEvents(List<EventEntity> eventEntities) {
        // Entities with a negative id or with no event id are skipped, and an id already cached
        // replaces its earlier entity. An entity goes to retryCache when retry is enabled and on
        // for its event, else to mergeCache when merging is enabled, else it is not kept.
        if (eventEntities != null && eventEntities.size() > 0 && (config.isImdMergeEnabled() || config.isRetryEnabled())) {
            EventConfig eventConfig;
            Iterator<EventEntity> itr = eventEntities.iterator();
            writeLock.lock();
            try {
                while (itr.hasNext()) {
                    EventEntity entity = itr.next();
                    if (entity == null) {
                        continue;
                    }
                    int id = entity.getId();
                    if (id < 0) {
                        continue;
                    }
                    String eventId = entity.getEventId();
                    if (eventId == null || eventId.isEmpty()) {
                        continue;
                    }
                    eventConfig = config.getEventConfig(eventId);

                    //分别缓存重试和合并事件
                    if (config.isRetryEnabled() && eventConfig != null && eventConfig.isRetrySwitchOn()) {
                        if (retryCache.size() >= RETRY_IMM_CACHE_MAX_SIZE) {
                            retryCache.pollFirstEntry();
                        }
                        retryCache.put(id, entity);
                        if (Logger.DEBUG) {
                            Logger.d(TAG, "add retry cache:,cache size:" + retryCache.size());
                        }
                    } else if (config.isImdMergeEnabled()) {
                        if (mergeCache.size() >= MERGE_IMM_CACHE_MAX_SIZE) {
                            mergeCache.pollFirstEntry();
                        }
                        mergeCache.put(id, entity);
                        if (Logger.DEBUG) {
                            Logger.d(TAG, "add merged cache:" + entity.toString());
                        }
                    }
                }
            } finally {
                writeLock.unlock();
            }
        }
    }

    /**
     * A failed retry keeps every entry in retryCache for a later batch, and the callback receives
     * null in place of the list.
     */
    public void onRetryUploadFailed(List<EventEntity> eventEntities, UploadCallback callback, String pkg) {
        if (Logger.DEBUG && eventEntities != null) {
            Logger.d(TAG, "Upload retryCache Failed:" + eventEntities);
        }
        writeLock.lock();
        try {
            retryingEvents.clear();
            callback.onUploaded(retryMatched, null, pkg);
            retryMatched = false;
            retryState = false;
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * Reports whether the queried list overlaps the retry batch in flight, judged by that batch's
     * first and last ids; a hit sets retryMatched. Returns false when no retry batch is pending.
     */
    public boolean matchesRetryEvents(List<EventEntity> queriedEvents) {
        readLock.lock();
        boolean result = false;
        try {
            if (retryState && !retryingEvents.isEmpty()) {
                result = containsCache(queriedEvents,retryingEvents.getFirst().getId(), retryingEvents.getLast().getId());
            }
            // retryMatched is set here and cleared once an upload callback has reported it.
            if (result && !retryMatched) {
                retryMatched = true;
            }
        } finally {
            readLock.unlock();
        }
        return result;
    }

    public boolean isRetryCacheEmpty(){
        readLock.lock();
        try {
            return retryCache.isEmpty();
        }finally {
            readLock.unlock();
        }
    }

    /**
     * Ends a merge batch that succeeded. Ids are removed from both caches because a batch taken
     * outside retry state also carries retry entries.
     */
    public void onMergeUploaded(final List<EventEntity> eventEntities, UploadCallback callback, String pkg) {
        writeLock.lock();
        try {
            if (eventEntities != null) {
                for (EventEntity entity : eventEntities) {
                    mergeCache.remove(entity.getId());
                    retryCache.remove(entity.getId());
                }
                if (Logger.DEBUG) {
                    Logger.d(TAG, "remove Uploaded :" + eventEntities);
                }
            }
            mergingEvents.clear();
            callback.onUploaded(retryMatched, eventEntities, pkg);
            retryMatched = false;
            mergeState = false;
        } finally {
            writeLock.unlock();
        }
    }

    public void onMergeUploadFailed(List<EventEntity> eventEntities, UploadCallback callback, String pkg) {
        if (null != eventEntities && Logger.DEBUG) {
            Logger.d(TAG, "remove Upload Failed:" + eventEntities);
        }
        writeLock.lock();
        try {
            // retryMatched is read before the reset so the callback still gets it; every cached
            // entry stays for another try.
            boolean matched = retryMatched;
            mergingEvents.clear();
            callback.onUploaded(matched, null, pkg);
            retryMatched = false;
            mergeState = false;
        } finally {
            writeLock.unlock();
        }
    }

    public void removeQueried(int id2, List<EventEntity> eventEntities) {
        // Acts only when id2 equals the value given to setQueryId and the list is non-empty. It
        // then drops those ids from both caches, whatever batch is in flight.
        if (id2 == this.queryId && eventEntities != null && !eventEntities.isEmpty()) {
            writeLock.lock();
            try {
                for (EventEntity entity : eventEntities) {
                    mergeCache.remove(entity.getId());
                    retryCache.remove(entity.getId());
                }
                if (Logger.DEBUG) {
                    Logger.d(TAG, "removeQueried:" + eventEntities.size());
                }
            } finally {
                writeLock.unlock();
            }
        }

    }

    public boolean matchesMergeEvents(List<EventEntity> queriedEvents) {
        readLock.lock();
        boolean result = false;
        try {
            // Same test as matchesRetryEvents, run against the merge batch; a hit also sets
            // retryMatched, which each of the four upload callbacks reports and clears.
            if (mergeState && !mergingEvents.isEmpty()) {
                result = containsCache(queriedEvents,
                        mergingEvents.getFirst().getId(), mergingEvents.getLast().getId());
            }
            if (result && !retryMatched) {
                retryMatched = true;
            }
        } finally {
            readLock.unlock();
        }
        return result;
    }

    private static boolean containsCache(List<EventEntity> queriedEvents, int cacheStart, int cacheEnd) {
        // queriedEvents must be non-empty, and its first and last ids are taken as the range ends.
        // The result is true when cacheStart or cacheEnd falls inside that range: queried ids
        // 10..30 with a batch of 25..40 give true, since 25 lies within.
        int queriedStart = queriedEvents.get(0).getId();
        int queriedEnd = queriedEvents.get(queriedEvents.size() - 1).getId();
        boolean startInclude = queriedStart <= cacheStart && queriedEnd >= cacheStart;
        boolean endInclude = queriedStart <= cacheEnd && queriedEnd >= cacheEnd;

        if (Logger.DEBUG) {
            Logger.d(TAG, "containsCache queriedStart:" + queriedStart + " queriedEnd:"
                    + queriedEnd + " cacheStart:" + cacheStart + "cacheEnd" + cacheEnd);
        }
        return startInclude || endInclude;
    }

    public interface UploadCallback {
        /**
         * eventEntities is the uploaded list on success and null on failure. retryMatched tells
         * whether a match method found an overlap since the flag was last cleared.
         */
        public void onUploaded(boolean retryMatched, List<EventEntity> eventEntities, String pkg);
    }
}
