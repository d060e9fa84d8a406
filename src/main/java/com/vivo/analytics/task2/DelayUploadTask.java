/*
 * Uploads one segment of delayed events and records the outcome. process collects the ids of
 * entities with origin type 10 and builds one JSON body from all entities. It sends that body
 * through the configured HTTP client with the app's network timeout and passes the response to
 * handleResponse, which sets the segment's ready flag and reports a result code. A null segment
 * instead decrements the shared delay counter and reports 211, and a null JSON body marks the
 * segment not ready and also reports 211. The segment passed in is returned.
 */
package com.vivo.analytics.task2;

import android.text.TextUtils;

import com.vivo.analytics.internal.log.Logger;
import com.vivo.analytics.event.EventEntity;
import com.vivo.analytics.event.EventSegment;
import com.vivo.analytics.http.HttpRequest;
import com.vivo.analytics.http.HttpResponse;
import com.vivo.analytics.core.utils.ObjectPool;
import com.vivo.analytics.lifecycle.dispatch.Result;
import com.vivo.analytics.settings.AnalyticsConfig;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class DelayUploadTask extends BaseTask<EventSegment, EventSegment>{

    DelayUploadTask(ObjectPool<BaseTask<EventSegment, EventSegment>> pool) {
        super(pool, "v-delay-upload", "DelayUploadTask");
    }

    @Override
    protected EventSegment process(EventSegment input) {
        if (Logger.DEBUG) {
            Logger.debug(logTag, getLogPrefix() + "apply:" + input + ", " + env.getEventType());
        }
        if (input != null) {
            List<EventEntity> entities = input.entities;
            // Only ids of origin type 10 go into this set; it is passed to buildRequest alongside
            // the full payload of all entities.
            Set<String> delayUploadEvents = new HashSet<String>();
            for (EventEntity entity : entities) {
                if (entity.getOriginType() == 10) {
                    delayUploadEvents.add(entity.getEventId());
                }
            }
            AnalyticsConfig config = env.getAppConfig();
            int type = env.getEventType();
            // The local config is the app config and shadows the field; this.config still refers
            // to the inherited holder that supplies event settings and the HTTP client.
            JSONObject dataJson = env.getCacheDb().buildEventsJson(entities, input.session, this.config.getEventSettings(), config);
            if (dataJson != null) {
                String json = dataJson.toString();
                HttpRequest request = this.config.getHttpClient().buildRequest(json, input.count, type,
                        false, delayUploadEvents, this.config, env.getAppConfig(),
                        env.getTrafficStats(), false);
                handleResponse((HttpResponse) this.config.getHttpClient().newCall(request,
                        env.getAppConfig().getNetTimeout()).execute(), type, json, entities, input);
            } else {
                // The segment is not ready because nothing was sent; the message is only built in
                // debug builds, so release reports carry a null message.
                input.setReady(false);
                String msg = null;
                if (Logger.DEBUG) {
                    msg = "null json data! eventType:" + type;
                }
                reporter.report(Result.obtain().fillWithAction(identifier, 211, requestId, msg));
            }
        } else {
            interrupt("segment is null");
            // Decrements the shared delay counter although no request is made; the new value is
            // only logged.
            int sendingCount = env.getDelayCounter().decrementAndGet();
            if (Logger.DEBUG) {
                Logger.info(logTag, getLogPrefix() + "segment is null ," + "Decrement one sending delay " + ", current : " + sendingCount);
            }
            reporter.report(Result.obtain().fillWithAction(identifier, 211, requestId, "null json data!"));
        }
        return input;
    }

    /**
     * Maps the response to a ready flag and a result code. A retryable response also reports 400
     * before the other checks run. A transport error reports its error code plus 200, so code 5
     * gives 205. A response without error that is not successful reports 209. Success reports 200
     * and adds the entity count to the success statistics.
     */
    private void handleResponse(HttpResponse response, int type, String dataJson, List<EventEntity> entityList, EventSegment segment) {
        if (response.isRetryable()) {
            reporter.report(Result.obtain().fillWithAction(identifier, 400, requestId, "needUpdateConfig!"));
        }
        if (!response.hasNoError()) {
            segment.setReady(false);
            String message = buildMsgJson("has occurred a network exception! ", type, dataJson);
            reporter.report(Result.obtain().fillWithAction(identifier, response.error.getCode() + 200, requestId, message));
        } else {
            if (Logger.DEBUG) {
                Logger.debug(logTag, getLogPrefix() + response.toString());
            }
            if (response.isSuccess()) {
                segment.setReady(true);
                String message = buildMsgJson("upload data successfully!!", type, dataJson);
                reporter.report(Result.obtain().fillWithAction(identifier, 200, requestId, message));
                dataCenter.addSuccess(entityList.size(), 0).report();
                // Data cost is added only when resultCode is 0 or 2 and above; 1 and negative
                // codes skip it.
                if (response.resultCode != 1 && response.resultCode > -1) {
                    dataCenter.addDataCost((long) response.getTotalBytes(), 0).report();
                }
            } else {
                segment.setReady(false);
                String message = buildMsgJson("server return exception! ", type, dataJson);
                reporter.report(Result.obtain().fillWithAction(identifier, 209, requestId, message));
            }
        }
    }

    /**
     * Returns msg unchanged unless verbose logging is on and the payload is non-empty; in that
     * case it wraps msg, the event type and the raw payload in a JSON object. A JSONException
     * falls back to the plain msg.
     */
    private String buildMsgJson(String msg, int eventType, String dataJson) {
        if (Logger.VERBOSE && !TextUtils.isEmpty(dataJson)) {
            try {
                JSONObject json = new JSONObject();
                json.put("msg", msg);
                json.put("eventType", eventType);
                json.put("data", dataJson);
                return json.toString();
            } catch (JSONException e) {
                if (Logger.DEBUG) {
                    Logger.error(logTag, getLogPrefix() + "buildMsgJson Exception:", e);
                } else {
                    Logger.error(logTag, "buildMsgJson Exception:" + e.getMessage());
                }
            }
        }
        return msg;
    }
}
