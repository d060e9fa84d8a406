/*
 * A single shared instance holds per-appId maps (configs, traffic stats, callbacks, reporters, and
 * configs set too early) plus one Dispatch per event type, and public entry points map "@none@" to
 * the default appId through resolve. Until init has published holder, ensureApp returns null, so
 * events are dropped and configs set meanwhile wait in pendingConfigs. Each Dispatch is passed
 * into its DataDispatcher calls, so the dispatcher reaches configs, traffic stats, reporters and
 * delayed reports through it. Delayed reports and the network callback run on a handler built on
 * the holder's looper, and config queries run on one daemon thread, so they never overlap.
 */
package com.vivo.analytics.internal.tracker;

import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;

import com.vivo.analytics.Callback;
import com.vivo.analytics.Interceptor;
import com.vivo.analytics.config.Config;
import com.vivo.analytics.core.event.Event;
import com.vivo.analytics.core.event.EventHelper;
import com.vivo.analytics.core.params.identifier.ExternalIdentifier;
import com.vivo.analytics.core.utils.DeviceStateObserver;
import com.vivo.analytics.core.utils.ImeiUtils;
import com.vivo.analytics.core.utils.ProcessInfo;
import com.vivo.analytics.data.dispatch.DataDispatcher;
import com.vivo.analytics.data.dispatch.TrafficStats;
import com.vivo.analytics.internal.AppConfigHolder;
import com.vivo.analytics.internal.log.Logger;
import com.vivo.analytics.internal.report.BaseWarn;
import com.vivo.analytics.lifecycle.ProcessLifecycle;
import com.vivo.analytics.lifecycle.dispatch.CallbackWrapper;
import com.vivo.analytics.lifecycle.dispatch.Result;
import com.vivo.analytics.listener.PierceParamsCallback;
import com.vivo.analytics.listener.TraceIdCallback;
import com.vivo.analytics.settings.AnalyticsConfig;
import com.vivo.analytics.settings.ConfigQueryTask;
import com.vivo.analytics.settings.ManifestParser;
import com.vivo.analytics.settings.UrlBuilder;
import com.vivo.analytics.visual.GBC;
import com.vivo.analytics.visual.Reporter;
import com.vivo.analytics.visual.VisualTransmit;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The hub of the analytics SDK. init sets up the shared parts once (see {@link AppConfigHolder})
 * and registers each appId with its config and traffic stats; "@none@" stands for the app's own
 * appId (the one given to a non-SDK init, else the manifest's). Events get their origin (10
 * immediate, 11 delayed), identifiers and foreground state and go to the dispatcher of their type
 * (trace 101, single 102, monitor 103, warn 104). The dispatchers' results reach the appId's
 * callbacks; a failed immediate upload (213) or retry (212) has the stored events reported after
 * the delay. Each appId's server config is fetched at init when it is due, and when a reply asks
 * for new config (400), one query at a time (see {@link ConfigQueryTask}). Turning reporting
 * back on reports what was stored meanwhile, going to the background stores what is cached and
 * records the SDK's own warn events (appId "65"), and a new network reports the delayed events.
 */
public final class TrackerManager {
    private static final String TAG = "TrackerManager";
    private static final String NONE = "@none@";
    /**
     * The appId under which onBackground records the holder's drained warn events; ensureApp
     * creates its config the first time.
     */
    private static final String WARN_APP_ID = "65";
    /**
     * The order of this array fixes the iteration order of dispatchers, so flush, manualReport and
     * onBackground visit trace, single, monitor, then warn.
     */
    private static final int[] EVENT_TYPES = {Event.EVENT_TYPE_TRACE, Event.EVENT_TYPE_SINGLE,
            Event.EVENT_TYPE_MONITOR, Event.EVENT_TYPE_WARN};

    private static final TrackerManager INSTANCE = new TrackerManager();

    private final Map<String, AnalyticsConfig> configs = new ConcurrentHashMap<>();
    private final Map<String, TrafficStats> trafficStats = new ConcurrentHashMap<>();
    private final Map<String, Config> pendingConfigs = new ConcurrentHashMap<>();
    private final Map<String, CallbackWrapper> callbacks = new ConcurrentHashMap<>();
    /**
     * One Reporter per appId, made on the first getReporter call and kept.
     */
    private final Map<String, Reporter> reporters = new ConcurrentHashMap<>();
    private final List<GBC> globalCallbacks = new CopyOnWriteArrayList<>();
    /**
     * Filled once in init before holder is published and only read afterwards; its insertion order
     * follows EVENT_TYPES.
     */
    private final Map<Integer, Dispatch> dispatchers = new LinkedHashMap<>();

    /**
     * Non-null once init has set up the shared parts; other methods check it directly or through
     * ensureApp.
     */
    private volatile AppConfigHolder holder;
    private Context context;
    private UrlBuilder urlBuilder;
    private ProcessInfo processInfo;
    private ProcessLifecycle lifecycle;
    private Handler handler;
    private ExecutorService configQueries;
    private String defaultAppId = NONE;
    /**
     * SDK-wide switches merged by setGlobalConfig; each AnalyticsConfig gets them at creation, and
     * all existing ones get them again on change.
     */
    private Config globalConfig;

    private TrackerManager() {
    }

    public static TrackerManager getInstance() {
        return INSTANCE;
    }

    public void init(Context context, String appId, String appKey, boolean sdk) {
        init(context, appId, appKey, sdk, null);
    }

    /**
     * @param appKey the appId's key: events flagged for the user id are encrypted when it has one
     * @param sdk    whether an SDK reports under its own appId
     * @param region the region the app reports for, sent with its common data
     */
    public synchronized void init(Context context, String appId, String appKey, boolean sdk, String region) {
        // A missing context or appId aborts before any state is touched, including the shared
        // setup.
        if (context == null || TextUtils.isEmpty(appId)) {
            Logger.error(TAG, "init without context or appId");
            return;
        }
        // Shared setup runs only on the first valid call; because init is synchronized, two
        // concurrent first calls cannot both build it.
        if (holder == null) {
            // The application context is kept when there is one, so the long-lived singleton does
            // not hold a shorter-lived context; the given context is the fallback.
            Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
            this.context = app;
            ManifestParser manifest = ManifestParser.getInstance(app);
            processInfo = new ProcessInfo(app);
            AppConfigHolder shared = new AppConfigHolder(app, processInfo, manifest.getAppId());
            handler = new Handler(shared.getLooper());
            // One daemon thread named "v-config" runs the queued ConfigQueryTasks strictly one
            // after another.
            configQueries = Executors.newSingleThreadExecutor(task -> {
                Thread thread = new Thread(task, "v-config");
                thread.setDaemon(true);
                return thread;
            });
            urlBuilder = new UrlBuilder(app);
            // BaseWarn's database is opened here, before any dispatcher exists, so persistent warn
            // records made after init go to its table.
            BaseWarn.init(app);
            for (int type : EVENT_TYPES) {
                dispatchers.put(type, new Dispatch(type, new DataDispatcher(app, shared, type)));
            }
            startObservers(app);
            // holder is written last. Because it is volatile, a thread that reads it as non-null
            // also sees the dispatchers, handler and other fields set above.
            holder = shared;
            VisualTransmit.getInstance().init(app);
        }
        // Only a non-SDK init moves the default appId; an SDK init registers its own appId and
        // leaves defaultAppId alone.
        if (!sdk) {
            // For example, init(ctx, "@none@", key, false) with a manifest appId of "A1" sets
            // defaultAppId to "A1", and later calls passing "@none@" resolve to "A1".
            defaultAppId = NONE.equals(appId) ? ManifestParser.getInstance(context).getAppId() : appId;
            appId = defaultAppId;
            // Configs set under "@none@" before this point move to the real appId; if that appId
            // already had a pending config, the early one is merged into it with Config.merge.
            Config early = pendingConfigs.remove(NONE);
            if (early != null) {
                pendingConfigs.merge(appId, early, (pending, later) -> {
                    pending.merge(later);
                    return pending;
                });
            }
        }
        // The event settings learn the appId before ensureApp builds its config from those same
        // settings.
        holder.getEventSettings().setApp(appId, appKey, sdk, region);
        AnalyticsConfig config = ensureApp(appId);
        // Only the appId equal to the manifest's appId gets the manifest's config merged in; other
        // appIds do not.
        if (config != null && appId.equals(ManifestParser.getInstance(context).getAppId())) {
            config.mergeConfig(ManifestParser.getInstance(context).getConfig());
        }
        if (config != null) {
            // The server did not ask for this query, so ConfigQueryTask sends it only when the
            // config is due.
            queryConfig(config, false);
        }
        Logger.info(TAG, "init appId " + appId + (sdk ? " (sdk)" : ""));
    }

    private void startObservers(Context app) {
        // Pause and resume are passed to VisualTransmit, stop counts as going to the background,
        // and start does nothing.
        lifecycle = new ProcessLifecycle().setListener(new ProcessLifecycle.Listener() {
            @Override
            public void onPause() {
                VisualTransmit.getInstance().onAppPause();
            }

            @Override
            public void onStop() {
                onBackground();
            }

            @Override
            public void onResume() {
                VisualTransmit.getInstance().onAppResume();
            }

            @Override
            public void onStart() {
            }
        }).register(app);
        DeviceStateObserver observer = new DeviceStateObserver(app);
        // Runs on the handler's thread. When a network becomes available, each appId whose config
        // enables reporting on network change gets a manual report; losing the network does
        // nothing.
        observer.registerNetworkCallback(available -> {
            if (available) {
                for (AnalyticsConfig config : configs.values()) {
                    if (config.isReportEnableOnNetChange()) {
                        manualReport(config.getAppId());
                    }
                }
            }
            return true;
        }, handler);
        observer.registerScreenReceiver(null);
        observer.registerBatteryReceiver(null);
    }

    private void onBackground() {
        // The caches of every dispatcher are stored first. Then the holder's warn events are
        // recorded as delayed events of appId "65" and go through record like app events. When
        // there are none, nothing is recorded.
        for (Dispatch dispatch : dispatchers.values()) {
            dispatch.dispatcher.flushAllCaches();
        }
        List<Event> warns = holder.drainWarnEvents();
        if (!warns.isEmpty()) {
            record(WARN_APP_ID, warns, Event.ORIGIN_TYPE_DELAY);
        }
    }

    private String resolve(String appId) {
        return NONE.equals(appId) ? defaultAppId : appId;
    }

    /**
     * The config of an appId, made (with its traffic stats) when first asked for; null before
     * init.
     */
    private AnalyticsConfig ensureApp(String appId) {
        // Returns null for "@none@", which arrives here when resolve ran before a non-SDK init set
        // defaultAppId.
        if (holder == null || NONE.equals(appId)) {
            return null;
        }
        AnalyticsConfig config = configs.get(appId);
        if (config == null) {
            // Double-checked: the lock-free get serves the common case, and the second get under
            // the lock keeps two threads from building two configs for one appId.
            synchronized (this) {
                config = configs.get(appId);
                if (config == null) {
                    // Built with the globalConfig of this moment; later global changes reach it
                    // through setGlobalConfig's applyConfig loop.
                    config = new AnalyticsConfig(context, appId, urlBuilder, globalConfig, processInfo,
                            holder.getEventSettings(), holder);
                    TrafficStats stats = new TrafficStats(context, holder, appId);
                    stats.resetIfExpired();
                    trafficStats.put(appId, stats);
                    // Configs set before this appId existed are merged now, before other threads
                    // can see the config.
                    Config pending = pendingConfigs.remove(appId);
                    if (pending != null) {
                        config.mergeConfig(pending);
                    }
                    // Put last, after trafficStats, so a thread that finds the config without
                    // locking also finds its traffic stats, which getTrafficStats relies on.
                    configs.put(appId, config);
                    // The new config may carry identifiers, so the shared flag is recomputed.
                    updateIdentifiers();
                }
            }
        }
        return config;
    }

    /** Queues the appId's config query; requested when the server asked for new config. */
    private void queryConfig(AnalyticsConfig config, boolean requested) {
        // Queued on the single config thread; sourceAppId is always the manifest's appId,
        // whichever appId is queried.
        configQueries.execute(new ConfigQueryTask(holder.getHttpClient(), config,
                ManifestParser.getInstance(context).getAppId(), requested));
    }

    private void updateIdentifiers() {
        boolean set = false;
        for (AnalyticsConfig config : configs.values()) {
            // The flag is true when at least one appId's config has identifiers; for example,
            // configs with false and true give true.
            set |= config.hasIdentifiers();
        }
        holder.setIdentifiersSet(set);
    }

    public void refreshImei(String appId) {
        // The holder is read into a local, so the thread uses the same instance the null check
        // saw; each call starts a new thread, and only after init.
        AppConfigHolder h = holder;
        if (h != null) {
            new Thread(() -> ImeiUtils.getImei(h.getContext(), false), "v-imei").start();
        }
    }

    /**
     * Merges the SDK-wide switches into those set before and hands them to every appId. When
     * reporting becomes allowed again, what was stored meanwhile is reported.
     */
    public synchronized void setGlobalConfig(Config config) {
        if (config == null) {
            return;
        }
        // No earlier global config counts as enabled, so the first call never triggers the
        // catch-up report below.
        boolean wasEnabled = globalConfig == null || globalConfig.isReportEnable();
        if (globalConfig == null) {
            globalConfig = new Config.Builder(config).build();
        } else {
            globalConfig.merge(config);
        }
        // The merged switches go to every appId that already has a config; appIds created later
        // get them at creation.
        for (AnalyticsConfig appConfig : configs.values()) {
            appConfig.applyConfig(context, globalConfig);
        }
        // Only a change from disabled to enabled reports. For example, reporting off followed by a
        // config with it on reports every known appId once, while on followed by on reports
        // nothing.
        if (!wasEnabled && globalConfig.isReportEnable()) {
            for (String appId : configs.keySet()) {
                manualReport(appId);
            }
        }
    }

    public void setConfig(String appId, Config config) {
        appId = resolve(appId);
        if (config == null) {
            return;
        }
        AnalyticsConfig appConfig = ensureApp(appId);
        // With no config yet (before init, or an appId still "@none@"), the config is held in
        // pendingConfigs and merged into any held before, until ensureApp creates the appId.
        if (appConfig == null) {
            Config pending = pendingConfigs.get(appId);
            if (pending == null) {
                pendingConfigs.put(appId, new Config.Builder(config).build());
            } else {
                pending.merge(config);
            }
            return;
        }
        appConfig.mergeConfig(config);
        // The merged config may change identifiers, so the shared flag is recomputed and every GBC
        // gets the appId's new identifier mask.
        updateIdentifiers();
        for (GBC gbc : globalCallbacks) {
            gbc.onIdsChange(appId, appConfig.getIdentifiersMask());
        }
    }

    public void setAppIdConfig(String appId, Config config) {
        setConfig(appId, config);
    }

    public void setUserTag(String appId, String tag) {
        if (holder != null) {
            holder.getEventSettings().setUserId(resolve(appId), tag);
        }
    }

    public void setExternalIdentifier(ExternalIdentifier identifier) {
        if (holder != null) {
            holder.getEventSettings().setExternalIdentifier(identifier);
        }
    }

    public void addInterceptor(String appId, Interceptor interceptor) {
        if (holder != null) {
            holder.addInterceptor(resolve(appId), interceptor);
        }
    }

    public void removeInterceptor(String appId, Interceptor interceptor) {
        if (holder != null) {
            holder.removeInterceptor(resolve(appId), interceptor);
        }
    }

    public void registerCallback(String appId, Callback callback) {
        if (callback == null) {
            return;
        }
        // Wrappers are keyed by the resolved appId; a GBC callback also joins the global list,
        // which gets results of every appId.
        callbacks.computeIfAbsent(resolve(appId), id -> new CallbackWrapper()).register(callback);
        if (callback instanceof GBC) {
            globalCallbacks.add((GBC) callback);
        }
    }

    /**
     * Removes one callback of the appId, or all of them when callback is null.
     */
    public void unRegisterCallback(String appId, Callback callback) {
        appId = resolve(appId);
        // A null callback removes the appId's whole wrapper.
        if (callback == null) {
            callbacks.remove(appId);
            return;
        }
        CallbackWrapper wrapper = callbacks.get(appId);
        if (wrapper != null) {
            wrapper.unregister(callback);
        }
        globalCallbacks.remove(callback);
    }

    /** Stores what the appId has cached. */
    public void flush(String appId) {
        appId = resolve(appId);
        // Asks every dispatcher to store the appId's cached events; before init dispatchers is
        // empty, so this does nothing.
        for (Dispatch dispatch : dispatchers.values()) {
            dispatch.dispatcher.flushCache(appId);
        }
    }

    /** Reports the appId's stored events now. */
    public void manualReport(String appId) {
        String id = resolve(appId);
        // Stops before init and for an unresolved "@none@"; otherwise each dispatcher reports with
        // its Dispatch as host.
        if (ensureApp(id) == null) {
            return;
        }
        for (Dispatch dispatch : dispatchers.values()) {
            dispatch.dispatcher.manualReport(id, dispatch);
        }
    }

    public void onImmediateEvent(String appId, Event event) {
        record(appId, Collections.singletonList(event), Event.ORIGIN_TYPE_IMMEDIATE);
    }

    public void onImmediateEvent(String appId, List<Event> events) {
        record(appId, events, Event.ORIGIN_TYPE_IMMEDIATE);
    }

    public void onDelayEvent(String appId, Event event) {
        record(appId, Collections.singletonList(event), Event.ORIGIN_TYPE_DELAY);
    }

    public void onDelayEvent(String appId, List<Event> events) {
        record(appId, events, Event.ORIGIN_TYPE_DELAY);
    }

    private void record(String appId, List<Event> events, int originType) {
        appId = resolve(appId);
        // The appId is resolved and checked before any event is touched; a null list is dropped
        // with the same log as a missing config.
        AnalyticsConfig config = ensureApp(appId);
        if (config == null || events == null) {
            Logger.error(TAG, "events of " + appId + " dropped: the tracker is not initialised");
            return;
        }
        Map<Integer, List<Event>> byType = new LinkedHashMap<>();
        // Events are grouped by type in first-seen order. For example, trace, warn, trace gives
        // one trace batch of two and then one warn batch, each sent in a single processEvents
        // call.
        for (Event event : events) {
            // Null events, and events whose type has no dispatcher, are skipped unchanged.
            if (event == null || !dispatchers.containsKey(event.getEventType())) {
                continue;
            }
            EventHelper.setOriginType(event, originType);
            // Overseas apps mark identifiers with setOverseaIdentifiers and others with
            // setIdentifiers, both from the same mask.
            if (config.isOversea()) {
                event.setOverseaIdentifiers(config.getIdentifiersMask());
            } else {
                event.setIdentifiers(config.getIdentifiersMask());
            }
            // lifecycle is always set when a config exists, because init creates it before
            // publishing holder.
            EventHelper.setForeground(event, lifecycle.isForeground());
            byType.computeIfAbsent(event.getEventType(), type -> new ArrayList<>()).add(event);
        }
        for (Map.Entry<Integer, List<Event>> entry : byType.entrySet()) {
            Dispatch dispatch = dispatchers.get(entry.getKey());
            dispatch.dispatcher.processEvents(appId, dispatch, entry.getValue());
        }
    }

    public void putPierceParam(String appId, String key, String value) {
        // traceDispatch returns null before init or for an unresolved "@none@", and then this call
        // and the three below do nothing.
        Dispatch trace = traceDispatch(appId);
        if (trace != null) {
            trace.dispatcher.putPierceParam(resolve(appId), trace, key, value);
        }
    }

    public void removePierceParam(String appId, String key) {
        Dispatch trace = traceDispatch(appId);
        if (trace != null) {
            trace.dispatcher.removePierceParam(resolve(appId), trace, key);
        }
    }

    public void requestTraceId(String appId, TraceIdCallback callback) {
        Dispatch trace = traceDispatch(appId);
        if (trace != null) {
            trace.dispatcher.requestTraceId(resolve(appId), trace, callback);
        }
    }

    public void requestPierceParams(String appId, PierceParamsCallback callback) {
        Dispatch trace = traceDispatch(appId);
        if (trace != null) {
            trace.dispatcher.requestPierceParams(resolve(appId), trace, callback);
        }
    }

    private Dispatch traceDispatch(String appId) {
        return ensureApp(resolve(appId)) == null ? null : dispatchers.get(Event.EVENT_TYPE_TRACE);
    }

    /**
     * The dispatcher of one event type and the host its processors ask for their appId's parts.
     */
    private final class Dispatch implements DataDispatcher.DispatchHost {
        private final int eventType;
        private final DataDispatcher dispatcher;

        Dispatch(int eventType, DataDispatcher dispatcher) {
            this.eventType = eventType;
            this.dispatcher = dispatcher;
        }

        @Override
        public AnalyticsConfig getAppConfig(String appId) {
            // Creates the appId on first use, so a processor can reach any appId, including "65".
            return ensureApp(appId);
        }

        @Override
        public TrafficStats getTrafficStats(String appId) {
            // ensureApp makes the stats together with the config; the result is null when no
            // config can be made.
            ensureApp(appId);
            return trafficStats.get(appId);
        }

        @Override
        public Reporter getReporter(String appId) {
            // One Reporter per appId, kept. It looks up the callback wrapper at each report, so
            // callbacks registered later still get results, and every GBC sees the results of
            // every appId.
            return reporters.computeIfAbsent(appId, id -> new Reporter() {
                @Override
                public void onReport(Result result) {
                    CallbackWrapper wrapper = callbacks.get(id);
                    if (wrapper != null) {
                        wrapper.dispatch(result);
                    }
                    for (GBC gbc : globalCallbacks) {
                        gbc.onCallback(result);
                    }
                }
            });
        }

        @Override
        public void onCodeRetry(String appId) {
            // Both server codes lead to the same delayed retry and report.
            reportLater(appId);
        }

        @Override
        public void onCodeDelay(String appId) {
            reportLater(appId);
        }

        @Override
        public void onFlushed(String appId) {
            // Only a known appId's config is queried again, marked as requested, so
            // ConfigQueryTask checks only the refresh window and not whether the config is due.
            AnalyticsConfig config = configs.get(appId);
            if (config != null) {
                queryConfig(config, true);
            }
        }

        /**
         * After the appId's delay, retries its failed immediate events and reports what is
         * stored; one such report is pending at a time.
         */
        private void reportLater(String appId) {
            // The token is per event type and appId, for example "104-65" for warn events of appId
            // 65. intern makes equal strings the same object, which Handler needs because it
            // matches tokens by identity.
            String token = eventType + "-" + appId;
            AnalyticsConfig config = configs.get(appId);
            // With no config, or with a report already pending for this token, nothing is posted.
            if (config == null || handler.hasMessages(0, token.intern())) {
                return;
            }
            // Runs on the holder's looper after the appId's delay: the failed immediate events are
            // retried before the stored ones are reported.
            handler.postAtTime(() -> {
                dispatcher.retryImmediate(appId, this);
                dispatcher.manualReport(appId, this);
            }, token.intern(), SystemClock.uptimeMillis() + config.getDelayMillis());
        }
    }
}
