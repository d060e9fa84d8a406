/*
 * Pops one segment of events for immediate upload, preferring the whitelist cache over the plain
 * immediate cache. Taking a segment requires a slot from the shared counter for type 10 unless
 * holdsSlot is already set. When both caches are empty, the task interrupts and gives back the
 * slot if it holds one.
 */
package com.vivo.analytics.task2;

import com.vivo.analytics.internal.log.Logger;
import com.vivo.analytics.core.event.Event;
import com.vivo.analytics.core.utils.ObjectPool;
import com.vivo.analytics.event.EventCache;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class ImmEventPopTask extends BaseTask{

    ImmEventPopTask(ObjectPool<BaseTask<String, List<Event>>> pool) {
        super(pool, "v-imme-pop", "ImmEventPopTask");
    }

    @Override
    protected Object process(Object input) {
        return popEvents((String)input);
    }

    /**
     * Cleared on reset, so a pooled task starts out holding no slot.
     */
    boolean holdsSlot = false;

    @Override
    protected void reset() {
        super.reset();
        holdsSlot = false;
    }

    protected List<Event> popEvents(String app) {
        List<Event> targets = new ArrayList<>(20);
        EventCache<Event> immCache = env.getEventQueue(10, false);
        EventCache<Event> immWhiteCache = env.getEventQueue(10, true);
        AtomicInteger concurrentCount = env.getCounter(10);
        if (immCache.getCount() == 0 && immWhiteCache.getCount() == 0) {
            interrupt("imme and whitelist cache data is empty");
            if (holdsSlot) {
                concurrentCount.getAndIncrement();
                if (Logger.DEBUG) {
                    Logger.info(logTag, getLogPrefix() + "event type : " + env.getEventType() + " , appId : " + identifier + " release one immediate connection");
                }
            }
            return targets;
        }
        if (!holdsSlot) {
            // Claiming a slot is decrement-then-check. With 1 left, the count becomes 0 and the
            // pop goes ahead; with 0 left, it becomes -1, is restored to 0 and nothing is popped.
            int count = concurrentCount.decrementAndGet();
            if (count < 0) {// 如果对于及时上报相关的请求数的控制数小于0，回退这次请求数，并且不取数据
                concurrentCount.getAndIncrement();
                interrupt("concurrentCount 0");
                return targets;
            }
            if (Logger.DEBUG) {
                Logger.info(logTag, getLogPrefix() + "event type : " + env.getEventType() + " , appId : " + identifier + " decrement one immediate connection ; still has " + concurrentCount.get());
            }
        }
        // Only one cache is popped per call, so plain immediate events wait until the whitelist
        // cache is empty.
        if (immWhiteCache.getCount() != 0) {
            targets.addAll(immWhiteCache.popSegment());
        } else {
            targets.addAll(immCache.popSegment());
        }
        return targets;
    }
}
