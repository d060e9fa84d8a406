/*
 * Sends one retry upload. It takes the merge entities from the batch, builds a session entity and
 * a JSON body from them, and posts the body through the configured HTTP client. The response and
 * the JSON text are then stored as the batch's state and tag for the result handler. Empty input
 * reports 210 and returns null. A null JSON body reports 211 and interrupts, returning the batch
 * without a response.
 */
package com.vivo.analytics.task2;

import com.vivo.analytics.core.utils.ObjectPool;
import com.vivo.analytics.event.EventEntity;
import com.vivo.analytics.event.UploadBatch;
import com.vivo.analytics.http.HttpRequest;
import com.vivo.analytics.http.HttpResponse;
import com.vivo.analytics.lifecycle.dispatch.Result;
import com.vivo.analytics.internal.log.Logger;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

public class ImmRetryUploadTask extends BaseTask<UploadBatch, UploadBatch> {

    ImmRetryUploadTask(ObjectPool<BaseTask<UploadBatch, UploadBatch>> pool) {
        super(pool, "v-retry-imme", "ImmRetryUploadTask");
    }

    @Override
    protected UploadBatch process(UploadBatch input) {
        List<EventEntity> retryCache = input.getMergeEntities();
        if (retryCache == null || retryCache.size() == 0) {
            interrupt("retry cache data is null");
            reporter.report(Result.obtain()
                    .fillWithActionCode(identifier, 0, 210, "retry cache data is null"));
            if (Logger.debugEnabled) {
                Logger.info(logTag, getLogPrefix() + "retryCache is empty!!!!");
            }
            return null;
        }
        if (Logger.debugEnabled) {
            Logger.info(logTag, getLogPrefix() + "retryCache size = " + retryCache.size());
        }
        // Event ids are collected into a set, so duplicates collapse and the set can be smaller
        // than the entity count passed beside it.
        Set<String> eventIdSet = new HashSet<>();
        for (EventEntity entity : retryCache) {
            eventIdSet.add(entity.getEventId());
        }

        int eventType = env.getEventType();

        // The session entity is built fresh for each retry and passed into the JSON build together
        // with the retried entities.
        EventEntity immInfo = env.getCacheDb().buildSessionEntity(config.getEventSettings(), env.getAppConfig());

        JSONObject requestData = env.getCacheDb().buildEventsJson(retryCache, immInfo, config.getEventSettings(), env.getAppConfig());
        String tag = null;
        if (requestData == null) {
            reporter.report(Result.obtain()
                    .fillWithActionCode(identifier, 0, 211, "Retry upload failed !!!, Retry data is null!!!"));
            interrupt("Retry upload failed !!!, Retry data is null!!!");
        } else {
            String requestParams = requestData.toString();
            //仅在trace模式下打印本次要上报的json数据
            if (Logger.traceEnabled) {
                Logger.info(logTag, getLogPrefix() + "getEventJson: " + requestData);
            }
            // The activation flag is always false for retries, whereas the immediate upload
            // derives it from its first event.
            HttpRequest request = config.getHttpClient().buildRequest(requestParams, retryCache.size(), eventType, false,
                    eventIdSet, config, env.getAppConfig(), env.getTrafficStats(), true);
            // The call runs inline, using the app's network timeout, and its result is cast to
            // HttpResponse.
            HttpResponse response = (HttpResponse) config.getHttpClient().newCall(request, env.getAppConfig().getNetTimeout()).execute();
            tag = requestParams;
            // State and tag are set only when the JSON was built, so a null-data batch reaches the
            // result step with no response.
            input.setState(response);
            input.setTag(tag);
        }
        return input;
    }
}
