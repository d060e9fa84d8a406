/*
 * Buffers items in memory as a deque of segments. Each segment holds up to 20 items and, once it
 * is non-empty, no more than memoryLimit units of caller-reported size. add and addAll append to
 * the newest segment and open a new one when it refuses an item; popSegment removes the oldest
 * segment, and drainAll empties the whole cache. The queue updates its total count and memory on
 * every add and removal, so getCount and getMemory need no scan.
 */
package com.vivo.analytics.event;

import com.vivo.analytics.internal.log.Logger;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

public class EventCache<T> {
    /** 每段缓存事件条数限制 */
    private static final int DEFAULT_SEGMENT_CAPACITY = 20;
    /** 单段缓存内存限制 */
    private static final int DEFAULT_MEMORY_LIMIT = 500000;
    private static final String TAG_PREFIX = "EventCache-";
    private EventSegmentQueue segmentQueue = null;
    // 单段可缓存的最大内存
    private int memoryLimit = DEFAULT_MEMORY_LIMIT;
    private String logTag = TAG_PREFIX;
    private String appId = "";

    public EventCache(String appId, String uploadTag) {
        this.appId = appId;
        this.logTag = uploadTag;
        segmentQueue = new EventSegmentQueue();
    }

    public int getCount() {
        return segmentQueue.count;
    }

    public void  add(T data, int size) {
        segmentQueue.add(data, size);
    }

    public List<T> drainAll() {
        return segmentQueue.drainAll();
    }

    public List<T> popSegment() {
        return segmentQueue.popSegment();
    }

    public void addAll(List<T> list, int size) {
        segmentQueue.addAll(list, size);
    }

    public int getMemory() {
        return segmentQueue.getMemory();
    }

    // 缓存队列
    private class EventSegmentQueue {
        private ArrayDeque<CacheSegment> segments;
        private int memory;
        private int count;

        private EventSegmentQueue() {
            memory = 0;
            count = 0;
            segments = new ArrayDeque<>();
        }

        protected int getCount() {
            return count;
        }

        protected int getMemory() {
            return memory;
        }

        protected List<T> drainAll() {
            List<T> result = new ArrayList<T>(DEFAULT_SEGMENT_CAPACITY);

            if (!segments.isEmpty()) {

                // Items come out oldest segment first, in insertion order.
                for (CacheSegment segment : segments) {
                    result.addAll(segment.items);
                }
                if (Logger.debugEnabled) {
                    Logger.debug(logTag, "pop " + count + " cache from app:" + appId + " release mem:" + memory);
                }
                segments.clear();
                count = memory = 0;
            }

            return result;
        }

        // 取第一段
        protected List<T> popSegment() {
            // An empty cache yields a new empty list, never null.
            if (count == 0) {
                return new ArrayList<T>(0);
            }
            CacheSegment segment = segments.pop();
            count -= segment.items.size();
            memory -= segment.memory;
            // The segment's own list is returned, and the totals drop by that segment's share.
            return segment.items;
        }

        protected String getAppId() {return appId;}

        public void add(T data, int size) {
            // A new segment always accepts its first item, because the limit check is skipped
            // while its memory is 0.
            if (segments.isEmpty() || !segments.getLast().add(data, size)) {
                CacheSegment segment = new CacheSegment(true,
                    DEFAULT_SEGMENT_CAPACITY);
                segment.add(data, size);
                segments.addLast(segment);
            }
            ++count; memory += size;
            if (Logger.debugEnabled) {
                Logger.debug(logTag, "add event in app : " + appId + ", current count:" + count + " , current mem:" + memory);
            }
        }

        /**
         * The same size is charged for every item in the list. For example, 25 items into an empty
         * cache fill one segment with 20 and start a second with 5.
         */
        public void addAll(List<T> list, int size) {
            if (segments.isEmpty()) {
                CacheSegment segment = new CacheSegment(true,
                    DEFAULT_SEGMENT_CAPACITY);
                segments.addLast(segment);
            }
            for (T data : list) {
                if (!segments.getLast().add(data, size)) {
                    CacheSegment segment = new CacheSegment(true, DEFAULT_SEGMENT_CAPACITY);
                    segment.add(data, size);
                    segments.addLast(segment);
                    if (Logger.debugEnabled) {
                        Logger.debug(logTag, appId + " , insert new list, current has  " + segments.size() + " list ");
                    }
                }
                ++count;
                memory      += size;
            }
            if (Logger.debugEnabled) {
                Logger.debug(logTag, "add events in app : " + appId + " , current count : " + count + " , current mem : " + memory);
            }
        }
    }

    private class CacheSegment {
        private final boolean limited;
        private int memory = 0;
        private final int capacity;
        private final List<T> items;

        protected CacheSegment(boolean limitation, int capacity) {
            this.limited = limitation;
            this.capacity = capacity;
            // The initial list capacity is capped at 32 whatever the capacity passed in.
            this.items = new ArrayList<T>(capacity >= 32 ? 32 : capacity);
        }

        public boolean add(T data, int size) {
            if (items.size() < capacity) {
                // The memory != 0 condition lets a single item larger than the limit into an empty
                // segment. With a limit of 500000, a first item of 600000 is accepted and the next
                // item is refused.
                if (limited && (memory != 0 && memory + size > memoryLimit)) {
                    return false;
                }
                items.add(data);
                memory += size;
                return true;
            }
            return false;
        }
    }

    private EventCache() {

    }
}
