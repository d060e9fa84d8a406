package com.vivo.analytics.task2;

import com.vivo.analytics.data.dispatch.ResultDispatcher;
import com.vivo.analytics.data.event.EventAdapter;
import com.vivo.analytics.event.EventEntity;
import com.vivo.analytics.internal.AppConfigHolder;
import com.vivo.analytics.internal.log.Logger;
import com.vivo.analytics.lifecycle.dispatch.Result;
import com.vivo.analytics.settings.AnalyticsConfig;
import com.vivo.analytics.visual.Reporter;

/**
 * Prepares the store of an appId the first time a step stores its events or reads them: it
 * writes the session row that holds the common data (the new events' parent), cleans up the old
 * rows, tells the failed-event cache the session id and reports the common data (1003). Runs on
 * the caller's thread, the event type's dispatcher.
 */
public final class TaskRunner {
    private static final String TAG = "TaskRunner";

    private final AppConfigHolder holder;
    private final ResultDispatcher env;
    private final Reporter reporter;
    private final String requestId;
    /**
     * Used only in the debug log.
     */
    private Object input;

    TaskRunner(AppConfigHolder holder, ResultDispatcher env, Reporter reporter, String requestId) {
        this.holder = holder;
        this.env = env;
        this.reporter = reporter;
        this.requestId = requestId;
    }

    /** What the step is about to store or query, for the log. */
    public void setInput(Object input) {
        this.input = input;
    }

    public void start() {
        AnalyticsConfig config = env.getAppConfig();
        String appId = config.getAppId();
        EventAdapter adapter = env.getCacheStore();
        // Returns at once, with no write or report, when the store already counts the appId as
        // prepared.
        if (adapter.isPrepared(appId)) {
            return;
        }
        EventEntity session = env.getCacheDb().buildSessionEntity(holder.getEventSettings(), config);
        String common = session.getData();
        // The prefix tags the store's log lines with this requestId. The returned session id then
        // becomes the flow controller's query id.
        int id = adapter.prepare2(appId, session, config, "prepare-" + requestId + ": ");
        env.getFlowController().setQueryId(id);
        if (Logger.DEBUG) {
            Logger.debug(TAG, "prepared appId " + appId + ", session " + id + " before " + input);
        }
        // Reported last, after the session row exists. report() recycles the Result, so nothing
        // here touches it afterwards.
        reporter.report(Result.obtain().fillBasic(appId, 1003, common));
    }
}
