package com.vivo.analytics.internal;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.vivo.analytics.Interceptor;
import com.vivo.analytics.core.event.Event;
import com.vivo.analytics.core.http.HttpClient;
import com.vivo.analytics.core.utils.ProcessInfo;
import com.vivo.analytics.core.utils.SqlExecutor;
import com.vivo.analytics.core.utils.StoreConfig;
import com.vivo.analytics.core.utils.VersionUtil;
import com.vivo.analytics.database.DatabaseManager;
import com.vivo.analytics.internal.params.EventSettings;
import com.vivo.analytics.task2.TaskListener;
import com.vivo.analytics.warn.DataWarnHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * What the whole SDK shares: the context, the looper of its timers, the step factory, the
 * databases and their SQL thread, the HTTP client, the event parameters, the interceptors of each
 * appId and the warn reporters. Its persisted records are kept per process.
 */
public final class AppConfigHolder implements StoreConfig {
    private final Context context;
    private final ProcessInfo processInfo;
    private final Looper looper;
    private final TaskListener taskListener = new TaskListener();
    private final DatabaseManager databaseManager;
    private final SqlExecutor sqlExecutor = new SqlExecutor();
    private final HttpClient httpClient;
    private final EventSettings eventSettings;
    private final Map<String, List<Interceptor>> interceptors = new ConcurrentHashMap<>();
    private final Map<String, DataWarnHelper.DataWarnReporter> warnReporters = new ConcurrentHashMap<>();
    private volatile boolean identifiersSet = false;

    public AppConfigHolder(Context context, ProcessInfo processInfo, String mainAppId) {
        this.context = context;
        this.processInfo = processInfo;
        // The thread is started before getLooper, which gives null for a thread that is not
        // running. Nothing here quits it, so the looper lasts as long as this holder.
        HandlerThread thread = new HandlerThread("v-tracker");
        thread.start();
        this.looper = thread.getLooper();
        this.databaseManager = new DatabaseManager(mainAppId);
        this.httpClient = new HttpClient(context);
        this.eventSettings = new EventSettings(context);
    }

    public Context getContext() {
        return context;
    }

    public Looper getLooper() {
        return looper;
    }

    public TaskListener getTaskListener() {
        return taskListener;
    }

    public DatabaseManager getDatabaseManager() {
        return databaseManager;
    }

    public SqlExecutor getSqlExecutor() {
        return sqlExecutor;
    }

    public HttpClient getHttpClient() {
        return httpClient;
    }

    public EventSettings getEventSettings() {
        return eventSettings;
    }

    @Override
    public String getDatabase() {
        // The suffix of the current process, so each process keeps its own records.
        return processInfo.getProcessSuffix();
    }

    /**
     * -1 when the version code is not a number.
     */
    public int getVersionCode() {
        try {
            return Integer.parseInt(VersionUtil.getVersionCode(context));
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /** Whether the app has set its identifiers (setIdentifiers or setOverseaIdentifiers). */
    public boolean hasIdentifiers() {
        return identifiersSet;
    }

    public void setIdentifiersSet(boolean identifiersSet) {
        this.identifiersSet = identifiersSet;
    }

    /** 1 when the appId reports through the SDK entry, 0 as the app itself. */
    public int getModeOf(String appId) {
        return eventSettings.getMode(appId);
    }

    /**
     * Returns the live list, so later adds show in it. An appId with no interceptors gets an
     * immutable empty list.
     */
    public List<Interceptor> getInterceptors(String appId) {
        List<Interceptor> list = interceptors.get(appId);
        return list != null ? list : Collections.<Interceptor>emptyList();
    }

    public void addInterceptor(String appId, Interceptor interceptor) {
        if (interceptor != null) {
            // The list is copy-on-write, so a caller can iterate it while interceptors are added
            // or removed. A null interceptor is ignored.
            interceptors.computeIfAbsent(appId, id -> new CopyOnWriteArrayList<>()).add(interceptor);
        }
    }

    public void removeInterceptor(String appId, Interceptor interceptor) {
        List<Interceptor> list = interceptors.get(appId);
        if (list != null) {
            // An emptied list stays in the map.
            list.remove(interceptor);
        }
    }

    /**
     * The warn reporter of an appId's event type; one record each, kept for the SDK's life.
     */
    public DataWarnHelper.DataWarnReporter createWarnReporter(String appId, int eventType, boolean enabled) {
        // When disabled, the shared no-op is returned and no record is created.
        if (!enabled) {
            return DataWarnHelper.getNoop();
        }
        // One reporter per appId and event type. computeIfAbsent keeps it to one even when two
        // threads ask at once. Each reporter posts to the SDK looper.
        return warnReporters.computeIfAbsent(appId + "-" + eventType,
                key -> DataWarnHelper.create(context, this, appId, eventType, new Handler(looper)));
    }

    /** The warn events recorded so far, taken out of their records. */
    public List<Event> drainWarnEvents() {
        List<Event> events = new ArrayList<>();
        // Events come in the map's iteration order, not in the order the reporters were created.
        for (DataWarnHelper.DataWarnReporter reporter : warnReporters.values()) {
            events.addAll(reporter.drainEvents(true));
        }
        return events;
    }
}
