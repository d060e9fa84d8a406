/*
 * Starts a retry round by taking the flow controller's retry entities and wrapping them as merge
 * entities in a new UploadBatch. When there are none, it interrupts and returns null.
 */
package com.vivo.analytics.task2;

import com.vivo.analytics.core.utils.ObjectPool;
import com.vivo.analytics.event.EventEntity;
import com.vivo.analytics.event.UploadBatch;
import com.vivo.analytics.internal.log.Logger;

import java.util.List;

public class ImmRetryTask extends BaseTask<String, UploadBatch> {

    public ImmRetryTask(ObjectPool<BaseTask<String, UploadBatch>> pool) {
        super(pool, "v-retry-imme", "ImmRetryTask");
    }

    @Override
    protected UploadBatch process(String appId) {
        return loadRetryEvents(appId);
    }

    /**
     * The appId argument is not consulted; the retry list comes from the flow controller alone. A
     * null or empty list interrupts the task and yields a null batch.
     */
    protected UploadBatch loadRetryEvents(String appId) {
        UploadBatch batch = null;
        List<EventEntity> retryCache = env.getFlowController().getRetryEvents();
        if (retryCache == null || retryCache.size() == 0) {
            interrupt("retry events is empty!");
            if (Logger.debugEnabled) {
                Logger.info(logTag, getLogPrefix() + "retry events is empty!!!!");
            }
        } else {
            if (Logger.debugEnabled) {
                Logger.info(logTag, getLogPrefix() + "retry events size = " + retryCache.size());
            }
            batch = new UploadBatch();
            batch.setMergeEntities(retryCache);
        }
        return batch;
    }
}
