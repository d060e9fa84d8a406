package com.vivo.analytics.data.dispatch;

import com.vivo.analytics.convert.Converter;
import com.vivo.analytics.core.event.Event;
import com.vivo.analytics.data.dispatch.executor.TaskDispatcher;
import com.vivo.analytics.data.dispatch.params.ParamsHolder;
import com.vivo.analytics.data.event.EventAdapter;
import com.vivo.analytics.event.EventCache;
import com.vivo.analytics.event.ImmFailedCache;
import com.vivo.analytics.settings.AnalyticsConfig;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * What the steps of a task chain see of the processor of one appId and event type: its config,
 * caches, store, converter, counters and flow control.
 */
public interface ResultDispatcher {
    /**
     * The event type this processor serves. Its caches, store and converter are all of this type.
     */
    int getEventType();

    AnalyticsConfig getAppConfig();

    /** The immediate (10) or delay (11) cache, or the whitelist cache when allowed. */
    EventCache<Event> getEventQueue(int type, boolean isAllowed);

    /** The immediate (10) or delay (11) connection counter. */
    AtomicInteger getCounter(int type);

    /** The number of delay segments being sent. */
    AtomicInteger getDelayCounter();

    int getCachedCount(int type);

    /**
     * The flow control used after immediate uploads fail.
     */
    ImmFailedCache getFlowController();

    TaskDispatcher getDataExecutor();

    /**
     * The converter that builds this event type's upload bodies.
     */
    Converter getCacheDb();

    /**
     * The stored events of this event type, paged out for delayed uploads.
     */
    EventAdapter getCacheStore();

    TrafficStats getTrafficStats();

    /**
     * The pierce params and trace of the appId. Only touched on the default dispatcher.
     */
    ParamsHolder getCacheHandler();

    void scheduleFlush(String action);
}
