/*
 * Handles the response of a retry upload. On success it counts the retried merge entities as
 * uploaded, adds data cost for qualifying result codes, and passes the entities to the flow
 * controller's retry-uploaded path. On failure it reports code 212 and calls the retry-failed path
 * instead. A pooled RetryCallback, obtained before the response is checked and released at the
 * end, lets the flow controller delete entities and schedule a flush. The input batch is returned
 * unchanged in every branch.
 */
package com.vivo.analytics.task2;

import com.vivo.analytics.core.utils.ObjectPool;
import com.vivo.analytics.data.dispatch.ResultDispatcher;
import com.vivo.analytics.event.EventEntity;
import com.vivo.analytics.event.ImmFailedCache;
import com.vivo.analytics.event.UploadBatch;
import com.vivo.analytics.http.HttpResponse;
import com.vivo.analytics.lifecycle.dispatch.Result;
import com.vivo.analytics.internal.log.Logger;

import java.util.List;

public class ImmRetryResultHandleTask extends BaseTask<UploadBatch, UploadBatch> {

    ImmRetryResultHandleTask(ObjectPool<BaseTask<UploadBatch, UploadBatch>> pool) {
        super(pool, "v-retry-imme", "ImmRetryResultHandleTask");
    }

    @Override
    protected UploadBatch process(UploadBatch input) {
        HttpResponse response = input.getState();
        List<EventEntity> entities = input.getMergeEntities();
        input.getTag();
        env.getEventType();

        // Obtained before the null check so that the single recycle below covers every branch,
        // including the null-response one.
        RetryCallback callback = RetryCallback.obtain(identifier, env);
        String logPrefix = getLogPrefix();
        if (response == null) {
            if (Logger.debugEnabled) {
                Logger.info(logTag, logPrefix + "response is exception!!!,interrupt");
            }
            interrupt("retry response is null");
        } else if (response.isSuccess()) {
            // Success is counted by merge entities because a retry batch carries only those, not
            // events.
            dataCenter.addSuccess(entities.size(), 1).report();
            // As in the immediate path, bytes are added only for result codes 0 or 2 and above.
            if (response.resultCode != 1 &&
                    response.resultCode > -1) {
                dataCenter.addDataCost((long) response.getTotalBytes(), 10).report();
            }
            env.getFlowController().onRetryUploaded(entities, callback, logPrefix);
            if (Logger.debugEnabled) {
                Logger.info(logTag, logPrefix + "retry events upload success!");
            }
        } else {
            reporter.report(Result.obtain().fillBasic(identifier, 212, "重试上报失败"));
            env.getFlowController().onRetryUploadFailed(entities, callback, logPrefix);
            if (Logger.debugEnabled) {
                Logger.info(logTag, logPrefix + "retry events upload failure!!!");
            }
        }

        callback.recycle();
        return input;
    }

    /**
     * Same pooled shape as the immediate-upload callback, but onUploaded schedules the flush
     * before deleting entities rather than after.
     */
    private static class RetryCallback extends ObjectPool.PooledObject<RetryCallback>
            implements ImmFailedCache.UploadCallback {

        private static final ObjectPool<RetryCallback> pool =
                new ObjectPool<>(2, "CacheAssistCallback", new ObjectPool.Factory<RetryCallback>() {
                    @Override
                    public RetryCallback create() {
                        return new RetryCallback();
                    }
                });

        private String appId;
        private ResultDispatcher handler;

        public static RetryCallback obtain(String appId, ResultDispatcher handler) {
            RetryCallback ret = pool.acquire();
            if (ret != null) {
                ret.handler = handler;
                ret.appId = appId;
            }
            return ret;
        }

        @Override
        protected void reset() {
            this.handler = null;
            this.appId = null;
        }

        public void recycle() {
            pool.release(this);
        }

        RetryCallback() {
            super();
        }

        @Override
        public void onUploaded(boolean dispatch, List<EventEntity> entities, String tag) {
            if (dispatch) {
                handler.scheduleFlush("uploadDelaySchedule");
            }
            if (entities != null) {
                handler.getCacheStore().deleteEvents(appId, entities, tag);
            }
        }
    }
}
