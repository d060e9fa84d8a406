/*
 * Decides whether a delayed upload may run and, if so, reads up to 50 stored events for the app
 * from the cache store. It first checks a shared delay counter against the thread pool size. It
 * then checks a chain of gates: invalid identifier, blocked reporting, network-type limits and
 * traffic limits. Each gate interrupts and reports its own code. When events pass, it bumps both
 * counters, reports the segment with code 1004 and, if more remain, reports a 1001 continue
 * action. Segments that overlap a pending merge or retry upload are released back to the cache
 * store instead.
 */
package com.vivo.analytics.task2;

import com.vivo.analytics.core.utils.CommonUtils2;
import com.vivo.analytics.core.utils.NetworkUtils;
import com.vivo.analytics.core.utils.ObjectPool;
import com.vivo.analytics.event.EventSegment;
import com.vivo.analytics.lifecycle.dispatch.Result;
import com.vivo.analytics.internal.log.Logger;

import java.util.concurrent.atomic.AtomicInteger;

public class QueryTask extends BaseTask<Integer, EventSegment> {

    public QueryTask(ObjectPool<BaseTask<Integer, EventSegment>> pool) {
        super(pool, "v-query", "QueryTask");
    }

    @Override
    protected EventSegment process(Integer upSize) {

        int eventType = env.getEventType();
        String logPrefix = getLogPrefix();

        // Counter 11 from env is shared across runs. It is reset to 0 once it reaches the pool
        // size, and it is incremented for each segment handed out below.
        AtomicInteger uploadDelayCount = env.getCounter(11);

        // 判断当前上报可线程是否可继续执行
        if (uploadDelayCount.get() >= CommonUtils2.THREAD_POOL_SIZE) {
            uploadDelayCount.set(0);
            // Once the limit is reached, the run stops only if delayed sends are still counted as
            // in flight or this run is itself a continuation. Otherwise it proceeds with the
            // counter already back at zero.
            boolean canSendDelay = env.getDelayCounter().get() != 0 || "uploadDelayContinue".equals(requestId);
            if (Logger.debugEnabled) {
                Logger.info(logTag, logPrefix + "no delay connection can use, " + " appId: " + identifier
                        + ", eventType: " + eventType + " , action" + requestId
                        + ", still sending delay count : " + env.getDelayCounter().get()
                        + (canSendDelay ? " can not send " : ""));
            }
            if (canSendDelay) {
                interrupt("no delay connection can use");
                return null;
            }
        }

        if (Logger.debugEnabled) {
            Logger.debug(logTag, logPrefix + "apply upSize:50, appId: " + identifier + ", eventType: " + eventType);
        }

        int networkType = NetworkUtils.getNetWorkType(config.getContext()).type;
        // 判断数据是否需要发送
        EventSegment segment = null;
        // The gates are exclusive and are checked in this order, so the first match decides the
        // code: 404, 406, 401 or 407.
        if (config.getEventSettings().isInvalidIdentifier(env.getAppConfig().getIdentifierKey(), env.getAppConfig().getIdentifierValue())) {
            String msg = "intercept upload data for invalid identifier: ";
            reportError(identifier, eventType, msg, 404);
        } else if (env.getAppConfig().isReportBlocked()) {
            String msg = "intercept upload data for disable report: " + identifier + "," + eventType;
            interrupt(msg);
            reporter.report(Result.obtain().fillWithAction(identifier,
                    406, requestId, msg));
        } else if (env.getAppConfig().isWifiOnlyReport(networkType) || env.getAppConfig().isNetTypeWifiOnly(networkType)) {
            String msg = "limit by netType:" + networkType + "," + identifier + "," + eventType;
            interrupt(msg);
            reporter.report(Result.obtain().fillWithAction(identifier, 401,
                    requestId, msg));
        } else if (env.getTrafficStats().isFlowExceeded(0, env.getAppConfig(), networkType)) {
            String msg = "upload failed for traffic status limit !";
            interrupt(msg);
            reporter.report(Result.obtain().fillWithAction(identifier, 407,
                    requestId, msg));
        } else {
            // A trace task is started for every run that passes the gates, before the stored event
            // count is known.
            TaskRunner traceTask = listener.create(env, callback, requestId);
            traceTask.setInput(Integer.valueOf(50));
            traceTask.start();
            int remainder;
            int currEventNum = env.getCacheStore().getEventCount(identifier);
            // A count of zero or less reports 210 without querying the store.
            if (currEventNum <= 0) {
                reportNullData(identifier, eventType);
            } else {
                segment = env.getCacheStore().queryEventsToReport2(identifier, 50, logPrefix);

                // 若查询出数据为空
                if (segment == null || segment.entities == null
                        || segment.entities.isEmpty()) {
                    reportNullData(identifier, eventType);
                } else {
                    // Proceeds only when the segment matches neither pending merge events nor
                    // pending retry events.
                    if (!env.getFlowController().matchesMergeEvents(segment.entities) && !env.getFlowController().matchesRetryEvents(segment.entities)) {
                        if (segment.session != null) {
                            // 存储最后数据的session信息
                            env.getFlowController().removeQueried(segment.session.getId(), segment.entities);
                        }
                        // Both counters rise together: the delay counter counts sends under way,
                        // and the shared counter feeds the pool-size check at the top.
                        int sending = env.getDelayCounter().incrementAndGet();
                        uploadDelayCount.getAndIncrement();
                        // Remainder is the count of events left after this page. For example, 120
                        // stored and 50 queried give 70, which triggers a continue action.
                        remainder = currEventNum - segment.entities.size();
                        if (Logger.debugEnabled) {
                            Logger.info(logTag, logPrefix + "query appId: " + identifier
                                    + ", eventType: " + eventType + " add delay connection: "
                                    + uploadDelayCount.get() + " , " + sending + " is sending, events:"
                                    + segment.entities.size()
                                    + ", remainder:" + remainder);
                        }
                        // The segment is attached to this 1004 result and is also returned.
                        Result result = Result.obtain().fillBasic(identifier, 1004, "");
                        result.setData(segment);
                        reporter.report(result);

                        // 仍有剩余数据时，继续分发上报任务
                        if (remainder > 0) {
                            reporter.report(Result.obtain().fillWithAction(identifier,
                                    1001, "uploadDelayContinue", ""));
                        }
                    } else {
                        interrupt(" delayUpload interrupt for imm merge or retry task");
                        // A null segment is returned after the release, so nothing downstream
                        // handles these rows in this run.
                        env.getCacheStore().releaseSegment(identifier, segment);
                        if (Logger.debugEnabled) {
                            Logger.info(logTag, logPrefix + " appId: " + identifier
                                    + ", eventType: " + eventType + " delayUpload interrupt for imm merge or retry task");
                        }
                    }
                }
            }
        }
        return segment;
    }

    private void reportNullData(String appId, int eventType) {
        String msg = "null data: " + appId + "," + eventType;
        reportError(appId, eventType, msg, 210);
    }

    /**
     * Interrupts through the base class, then reports with this run's requestId as the action.
     */
    private void reportError(String appId, int eventType, String msg, int resultCode) {
        super.interrupt(msg);
        reporter.report(Result.obtain().fillWithAction(appId, resultCode, requestId, msg));
    }
}
