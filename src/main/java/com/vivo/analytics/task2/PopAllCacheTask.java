/*
 * Drains in-memory event queues for one app into a single list. The queue obtained with 11 is
 * always drained. Both queues obtained with 10 are drained only when the network is unavailable or
 * forceUpload is set. An empty result interrupts, but the empty list is still returned.
 */
package com.vivo.analytics.task2;

import com.vivo.analytics.core.event.Event;
import com.vivo.analytics.core.utils.NetworkUtils;
import com.vivo.analytics.core.utils.ObjectPool;
import com.vivo.analytics.event.EventCache;

import java.util.ArrayList;
import java.util.List;

public class PopAllCacheTask extends BaseTask<String, List<Event>> {

    /**
     * Set by whoever holds the pooled task before it runs, and cleared again in reset.
     */
    boolean forceUpload = false;

    PopAllCacheTask(ObjectPool<BaseTask<String, List<Event>>> pool) {
        super(pool, "v-pop-all", "PopAllCacheTask");
    }

    @Override
    protected List<Event> process(String appId) {
        return popCachedEvents(appId);
    }

    @Override
    protected void reset() {
        super.reset();
        // Cleared so that a pooled task does not carry the flag into its next use.
        forceUpload = false;
    }

    protected List<Event> popCachedEvents(String appId) {
        List<Event> ret = new ArrayList<>(20);
        EventCache<Event> cacheTcMax = env.getEventQueue(10, false);
        EventCache<Event> cacheDvMax = env.getEventQueue(10, true);
        EventCache<Event> cacheUeMax = env.getEventQueue(11, false);
        // Skips draining when the count is zero, so an idle queue adds nothing.
        if (cacheUeMax.getCount() != 0) {
            List<Event> ueDrainCache = cacheUeMax.drainAll();
            ret.addAll(ueDrainCache);
        }
        if (!NetworkUtils.isAvailable(env.getAppConfig().getNetType()) || forceUpload) {
            List<Event> tcDrainCache = cacheTcMax.drainAll();
            ret.addAll(tcDrainCache);
            List<Event> dvDrainCache = cacheDvMax.drainAll();
            ret.addAll(dvDrainCache);
        }
        if (ret.size() == 0) {
            interrupt("Pop cache data is empty");
        }
        return ret;
    }
}
