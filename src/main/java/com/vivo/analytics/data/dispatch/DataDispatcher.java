/*
 * Routes each analytics call for an app id to a per-app DataProcessor, which is created on first
 * use and kept in a concurrent map for later calls. Every processor shares the event adapter,
 * converter and task dispatchers built in the constructor, so one DataDispatcher serves all app
 * ids of one event type. Results from a processor are fanned out. Codes 212, 213 and 400 call back
 * into the DispatchHost, and code 2000 starts a memory check across all processors. Every result
 * is then forwarded to the host's per-app Reporter.
 */
package com.vivo.analytics.data.dispatch;

import android.content.Context;

import androidx.annotation.NonNull;

import com.vivo.analytics.core.event.Event;
import com.vivo.analytics.internal.AppConfigHolder;
import com.vivo.analytics.convert.Converter;
import com.vivo.analytics.data.dispatch.convert.ConverterFactory;
import com.vivo.analytics.data.dispatch.executor.TaskDispatcher;
import com.vivo.analytics.data.dispatch.executor.TaskDispatcherFactory;
import com.vivo.analytics.data.event.EventAdapter;
import com.vivo.analytics.event.EventAdapterImpl;
import com.vivo.analytics.event.ImmFailedCache;
import com.vivo.analytics.lifecycle.dispatch.Result;
import com.vivo.analytics.settings.AnalyticsConfig;
import com.vivo.analytics.listener.PierceParamsCallback;
import com.vivo.analytics.listener.TraceIdCallback;
import com.vivo.analytics.visual.Reporter;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Forwards data to {@link DataProcessor} for caching reasons.<br>
 */
public final class DataDispatcher {
    private static final String TAG = "DataDispatcher";

    /**
     * Threshold for the summed memory of all processors' immediate and white caches; 3 * 1024 *
     * 1024 = 3,145,728.
     */
    private static final int MAX_CACHE_SIZE = 3 * 1024 * 1024;
    /**
     * Shared by every instance and handed to each processor, which stores it as its data executor.
     */
    private static final TaskDispatcher defaultStrategy = TaskDispatcherFactory.defaultDispatcher();
    /**
     * Keyed by the string app id; each entry is created once by getOrCreateProcessor and is never
     * removed in this class.
     */
    private Map<String, DataProcessor> processors = new ConcurrentHashMap<>(8);
    private int cacheLimit = MAX_CACHE_SIZE;
    private EventAdapter reporter;
    private Converter scheduler;
    private TaskDispatcher strategy;
    private AppConfigHolder config;
    private int eventType;

    /**
     * The int appId chooses the converter and the task dispatcher, and is also stored as
     * eventType, which every processor built here receives.
     */
    public DataDispatcher(@NonNull Context context, AppConfigHolder holder, int appId) {
        this.config = holder;
        reporter = new EventAdapterImpl(context, holder, appId);
        scheduler = ConverterFactory.create(1, appId);
        strategy = TaskDispatcherFactory.dispatcherFor(appId);
        eventType = appId;
    }

    /**
     * Returns the cached processor for appId or builds one. The result callback built here
     * captures the host of the first call, so later calls that pass another host still report
     * through the first one.
     */
    private DataProcessor getOrCreateProcessor(@NonNull String appId, DispatchHost host) {
        DataProcessor processor = processors.get(appId);
        if (processor == null) {
            Reporter reportCallback = new Reporter() {
                @Override
                public void onReport(Result result) {
                    // Codes 212, 213 and 400 notify the host and code 2000 runs releaseMemory;
                    // other codes only reach the forwarding below.
                    switch (result.getCode()) {
                        case 212:
                            host.onCodeRetry(appId);
                            break;

                        case 213:
                            host.onCodeDelay(appId);
                            break;

                        case 400:
                            host.onFlushed(appId);
                            break;

                        case 2000:
                            releaseMemory();
                            break;

                        default:
                            break;
                    }
                    // Runs after the switch for every code, so the host's reporter also sees the
                    // results handled above.
                    host.getReporter(appId).onReport(result);
                }
            };
            processor = new DataProcessor(config, defaultStrategy, host.getAppConfig(appId), reporter,
                    scheduler, host.getTrafficStats(appId), eventType, reportCallback, strategy);
            processors.put(appId, processor);
        }
        return processor;
    }

    public void retryImmediate(@NonNull String appId, DispatchHost host) {
        getOrCreateProcessor(appId, host).retryImmediate();
    }

    public boolean processEvents(@NonNull String appId, DispatchHost host, List<Event> events) {
        return getOrCreateProcessor(appId, host).processEvents(events);
    }

    /**
     * Returns false when no processor exists yet for appId or it has no flow controller. Unlike
     * the methods that take a host, it never creates a processor.
     */
    public boolean isReportAvailable(@NonNull String appId) {
        DataProcessor processor = processors.get(appId);
        if (null != processor) {
            ImmFailedCache controller = processor.getFlowController();
            if (null != controller) {
                return controller.isRetryCacheEmpty();
            }
        }
        return false;
    }

    /**
     * Triggers a manual report of the delayed events of the given app.
     */
    public boolean manualReport(@NonNull String appId, DispatchHost host) {
        return getOrCreateProcessor(appId, host).manualReport();
    }

    /**
     * Sums getCachedCount(10) over all processors, and only when the total reaches cacheLimit does
     * it ask each of them to release memory. For example, totals of 2,000,000 and 1,200,000 give
     * 3,200,000, which is at least 3,145,728, so both processors release.
     */
    private void releaseMemory() {
        DataProcessor temp;
        int total = 0;
        for (Map.Entry<String, DataProcessor> entry : processors.entrySet()) {
            temp = entry.getValue();
            total += temp.getCachedCount(10);
        }
        if (total >= cacheLimit) {
            for (Map.Entry<String, DataProcessor> entry : processors.entrySet()) {
                temp = entry.getValue();
                temp.releaseMemory();
            }
        }
    }

    public void requestPierceParams(@NonNull String appId, DispatchHost host, @NonNull PierceParamsCallback callback) {
        getOrCreateProcessor(appId, host).requestPierceParams(callback);
    }

    public void requestTraceId(@NonNull String appId, DispatchHost host, @NonNull TraceIdCallback callback) {
        getOrCreateProcessor(appId, host).requestTraceId(callback);
    }

    public void putPierceParam(@NonNull String appId, DispatchHost host, String key, String value) {
        getOrCreateProcessor(appId, host).putPierceParam(key, value);
    }

    public void removePierceParam(@NonNull String appId, DispatchHost host, String key) {
        getOrCreateProcessor(appId, host).removePierceParam(key);
    }

    /**
     * Only processors already created are flushed; app ids that have not been used yet are
     * skipped.
     */
    public void flushAllCaches() {
        DataProcessor processor;
        for (Map.Entry<String, DataProcessor> entry : processors.entrySet()) {
            processor = entry.getValue();
            if (processor != null) {
                processor.flushAllCache();
            }
        }
    }

    /**
     * Does nothing for an app id without a processor, so it never creates one.
     */
    public void flushCache(@NonNull String appId) {
        DataProcessor processor = processors.get(appId);
        if (processor != null) {
            processor.flush();
        }
    }

    /**
     * Per-app callbacks for processors. getAppConfig and getTrafficStats are read when a processor
     * is built, getReporter on every result, and the last three for result codes 212, 213 and 400.
     */
    public interface DispatchHost {
        AnalyticsConfig getAppConfig(@NonNull String appId);

        TrafficStats getTrafficStats(@NonNull String appId);

        Reporter getReporter(@NonNull String appId);

        void onCodeRetry(@NonNull String appId);

        void onCodeDelay(@NonNull String appId);

        void onFlushed(@NonNull String appId);
    }
}
