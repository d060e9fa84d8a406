/*
 * Uploads one batch of immediate events together with any cached entities attached to it. It
 * collects the ids of both, builds a single JSON body through the cache database, sends it with
 * the HTTP client, and stores the response and the JSON text on the batch. Empty event lists
 * report 210 and return null. A null JSON body reports 211 and interrupts, leaving the batch
 * without a response, which ImmResultHandleTask then treats as a null response.
 */
package com.vivo.analytics.task2;

import com.vivo.analytics.core.event.Event;
import com.vivo.analytics.core.event.EventHelper;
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

public class ImmUploadTask extends BaseTask<UploadBatch, UploadBatch> {

    public ImmUploadTask(ObjectPool<BaseTask<UploadBatch, UploadBatch>> pool) {
        super(pool, "v-imm-upload", "ImmUploadTask");
    }

    @Override
    protected UploadBatch process(UploadBatch batch) {
        // 内部缓存数据
        List<EventEntity> entities = batch.getEntities();
        // 传递过来的实时上报数据
        List<Event> immEvents = batch.getEvents();

        // Only the immediate events decide emptiness; cached entities alone never trigger an
        // upload here.
        if (immEvents == null || immEvents.size() == 0) {
            interrupt("event data is null");
            reporter.report(Result.obtain().fillWithEvents(identifier, immEvents, 210, "event data is null"));
            return null;
        }

        if (Logger.debugEnabled) {
            Logger.debug(logTag, getLogPrefix() + "apply:" + EventHelper.describeEvents(immEvents));
        }

        // The id set merges event ids and cached entity ids, but the count passed to buildRequest
        // is only the immediate events. For example, 3 events plus 2 entities give up to 5 ids and
        // a count of 3.
        Set<String> eventIdSet = new HashSet<>();
        for (Event event : immEvents) {
            eventIdSet.add(event.getEventId());
        }
        if (entities != null) {
            for (EventEntity entity : entities) {
                eventIdSet.add(entity.getEventId());
            }
        }

        // Only the first event decides activation for the whole batch.
        boolean activate = EventHelper.isConfigActive(immEvents.get(0));
        int eventType = env.getEventType();

        JSONObject requestData = env.getCacheDb().buildEventJson(
                immEvents, entities, config.getEventSettings(), env.getAppConfig());
        if (requestData == null) {
            String msg = "upload failed ! eventType: " + eventType + ", data is null!!!";
            reporter.report(Result.obtain().fillWithEvents(identifier, immEvents, 211, msg));
            interrupt(msg);
        } else {
            //trace模式下打印本次要上报的json数据
            String requestParams = requestData.toString();
            if (Logger.traceEnabled) {
                Logger.info(logTag, getLogPrefix() + "getEventJson: " + requestData);
            }
            HttpRequest request = config.getHttpClient().buildRequest(requestParams, immEvents.size(), eventType, activate,
                    eventIdSet, config, env.getAppConfig(), env.getTrafficStats(), true);
            final HttpResponse response = (HttpResponse) config.getHttpClient().newCall(request, env.getAppConfig().getNetTimeout()).execute();
            // Set only after the call returns, so the next step reads the response and the exact
            // JSON text that was sent.
            batch.setState(response);
            batch.setTag(requestParams);
        }
        return batch;
    }
}
