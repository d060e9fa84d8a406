/*
 * Pops one segment of events from the delay queue (event queue 11, non-whitelist) for a later
 * upload step. When that queue holds nothing, it returns a new empty list instead of calling
 * popSegment.
 */
package com.vivo.analytics.task2;

import com.vivo.analytics.internal.log.Logger;
import com.vivo.analytics.core.event.Event;
import com.vivo.analytics.core.utils.ObjectPool;
import com.vivo.analytics.event.EventCache;

import java.util.ArrayList;
import java.util.List;

public class DelayPopTask extends BaseTask<Integer, List<Event>>{

    DelayPopTask(ObjectPool<BaseTask<Integer, List<Event>>> pool) {
        super(pool, "v-delay-pop", "DelayEventPopTask");
    }

    @Override
    protected List<Event> process(Integer input) {
        EventCache delayCache = env.getEventQueue(11, false);
        if (Logger.DEBUG) {
            Logger.debug(logTag, getLogPrefix() + "apply: delayCache size = " + delayCache.getCount());
        }
        if (delayCache.getCount() <= 0) {
            return new ArrayList<>(0);
        }
        return delayCache.popSegment();
    }
}
