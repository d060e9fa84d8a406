/*
 * Handles the HTTP response of an immediate upload batch. It reads the response, events, entities
 * and tag that the upload step stored on the UploadBatch, records success counters, and tells the
 * flow controller whether the merged entities were uploaded or failed. It then reports result
 * codes through the reporter. A pooled UploadCallback carries the app id and dispatcher into the
 * flow controller so that uploaded entities can be deleted from the cache store and a flush
 * scheduled. The event list is returned in every branch.
 */
package com.vivo.analytics.task2;

import android.text.TextUtils;

import com.vivo.analytics.core.event.Event;
import com.vivo.analytics.core.utils.ObjectPool;
import com.vivo.analytics.data.dispatch.ResultDispatcher;
import com.vivo.analytics.event.EventEntity;
import com.vivo.analytics.event.ImmFailedCache;
import com.vivo.analytics.event.UploadBatch;
import com.vivo.analytics.http.HttpResponse;
import com.vivo.analytics.lifecycle.dispatch.Result;
import com.vivo.analytics.internal.log.Logger;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ImmResultHandleTask extends BaseTask<UploadBatch, List<Event>> {

    ImmResultHandleTask(ObjectPool<BaseTask<UploadBatch, List<Event>>> pool) {
        super(pool, "v-imm-result", "ImmResultHandleTask");
    }

    @Override
    protected List<Event> process(UploadBatch input) {
        HttpResponse response = input.getState();
        List<Event> events = input.getEvents();
        List<EventEntity> entities = input.getEntities();
        String tag = input.getTag();
        int eventType = env.getEventType();
        // A missing response interrupts at once; no callback is obtained and no result is
        // reported.
        if (response == null) {
            interrupt("response is null");
        } else {
            UploadCallback callback = UploadCallback.obtain(identifier, env);
            if (Logger.debugEnabled) {
                Logger.info(logTag, "AppId:" + identifier + " response.result:" + response.response);
            }
            // A retryable response is reported with code 400 in addition to the final result
            // reported below, so such a batch produces two results.
            if (response.isRetryable()) {
                reporter.report(Result.obtain().fillWithEvents(identifier, events, 400, "needUpdateConfig!"));
            }

            int errorCode;
            String msg;
            if (response.isSuccess()) {
                // Only the success path interrupts; on failure the events are returned without an
                // interrupt.
                interrupt("upload successfully! interrupt storage");
                dataCenter.addSuccess(events.size(), 1).report();
                // Data cost is added only for result codes 0 or 2 and above. For example,
                // resultCode 0 adds the total bytes, while 1 or -1 adds nothing.
                if (response.resultCode != 1
                        && response.resultCode > -1) {
                    dataCenter.addDataCost((long) response.getTotalBytes(), 10).report();
                }
                errorCode = 200;
                msg = buildMsgJson("upload successfully! ", eventType, tag);
                env.getFlowController().onMergeUploaded(entities, callback, getLogPrefix());
            } else {
                if (!response.hasNoError()) {
                    // Network errors map to 200 plus the error's own code, so an error code of 5
                    // yields 205. An error-free but unsuccessful response gets the fixed code 209.
                    errorCode = 200 + response.error.getCode();
                    msg = buildMsgJson("has occurred a network exception! ", eventType, tag);
                } else {
                    errorCode = 209;
                    msg = buildMsgJson("server return exception! ", eventType, tag);
                }
                env.getFlowController().onMergeUploadFailed(entities, callback, getLogPrefix());
                // A failure is reported twice: a basic result with code 213 here, and the
                // event-level result below.
                reporter.report(Result.obtain().fillBasic(identifier, 213, "实时埋点上报失败"));
            }

            int finalResultCode = errorCode;
            String finalMsg = msg;
            reporter.report(Result.obtain().fillWithEvents(identifier, events, finalResultCode, finalMsg));
            // Released only after the flow-controller call that received it has returned.
            callback.recycle();
        }
        return events;
    }

    /**
     * Returns the plain message unless trace logging is on and the tag is non-empty. In that case
     * it wraps the message, event type and tag into a JSON string, and falls back to the plain
     * message if building the JSON throws.
     */
    private String buildMsgJson(String msg, int eventType, String data) {
        if (!Logger.traceEnabled || TextUtils.isEmpty(data)) {
            return msg;
        }
        try {
            JSONObject dataJson = new JSONObject();
            dataJson.put("msg", msg);
            dataJson.put("eventType", eventType);
            dataJson.put("data", data);
            return dataJson.toString();
        } catch (JSONException e) {
            if (Logger.debugEnabled) {
                Logger.error(logTag, getLogPrefix() + "buildMsgJson Exception:", e);
            } else {
                Logger.error(logTag, "buildMsgJson Exception:" + e.getMessage());
            }
            return msg;
        }
    }

    /**
     * Pooled callback that binds an app id and dispatcher to one upload. obtain fills both fields,
     * recycle returns the object to a shared static pool, and reset clears both fields so a reused
     * instance keeps no stale references.
     */
    private static class UploadCallback extends ObjectPool.PooledObject<UploadCallback>
            implements ImmFailedCache.UploadCallback {

        private static final ObjectPool<UploadCallback> pool =
                new ObjectPool<>(2, "CacheAssistCallback", new ObjectPool.Factory<UploadCallback>() {
                    @Override
                    public UploadCallback create() {
                        return new UploadCallback();
                    }
                });

        private String appId;
        private ResultDispatcher handler;

        public static UploadCallback obtain(String appId, ResultDispatcher handler) {
            UploadCallback ret = pool.acquire();
            // acquire may yield null, in which case null is returned without any fields set.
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

        UploadCallback() {
            super();
        }

        @Override
        public void onUploaded(boolean dispatch, List<EventEntity> entities, String tag) {
            if (entities != null) {
                handler.getCacheStore().deleteEvents(appId, entities, tag);
            }
            if (dispatch) {
                handler.scheduleFlush("uploadDelaySchedule");
            }
        }
    }
}
