/*
 * Forwards analytics events to a companion visual-configuration app through a content provider,
 * but only when that app is installed or a device property switches forwarding on. init registers
 * this singleton as a tracker callback and starts a background handler thread. onCallback handles
 * native events and onJSEvent handles web-page events; both filter by app id and queue messages.
 * The handler thread does all provider I/O: it loads the list of allowed app ids and inserts each
 * payload encrypted and Base64-encoded. A shared common-data payload is queued ahead of events and
 * is re-armed by onAppPause.
 */
package com.vivo.analytics.visual;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;

import androidx.annotation.NonNull;

import com.vivo.analytics.VivoSDKTracker;
import com.vivo.analytics.internal.log.Logger;
import com.vivo.analytics.core.event.Event;
import com.vivo.analytics.lifecycle.dispatch.Result;
import com.vivo.analytics.core.utils.CommonUtils2;
import com.vivo.analytics.core.utils.SecurityUtil;
import com.vivo.analytics.core.utils.DeviceProperties;
import com.vivo.analytics.core.utils.VersionUtil;
import com.vivo.analytics.trace.TraceEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 全埋点事件回传
 * @hide
 */
public class VisualTransmit implements GBC {
    private static final String TAG = "VisualTransmit";
    // 可视化配置的application id
    private static List<String> targetAppIds = new ArrayList<>();
    private static final int MSG_QUERY_APP_IDS = 100;
    private static final int MSG_ANDROID_EVENT = 101;
    private static final int MSG_H5_EVENT = 102;
    private static final int MSG_COMMON_EVENT = 103;
    private static final String VISUAL_APP_PACKAGE = "com.vivo.nebula.visual";
    private static final String SDK_APP_ID = "20000";
    private TransmitHandler transmitHandler;
    /**
     * Last supportIssue seen for each app id, so that onIdsChange reports only real changes.
     */
    private final Map<String, Integer> idsChangeMap = new ConcurrentHashMap<>();
    /**
     * First non-empty common-log message taken from a 1003 callback; it is kept afterwards and
     * sent again after each pause.
     */
    private String commonData = "";
    /**
     * Set when the common data is queued and cleared by onAppPause, so later calls skip it until
     * the app has been paused.
     */
    private volatile boolean commonDataSent = false;
    /**
     * Fixed by init; while false, onCallback drops every packet.
     */
    private boolean enabled = false;

    /**
     * Forwarding is enabled when the companion package is installed or when a device property
     * turns it on.
     */
    private boolean isVisualAppAvailable(Context context) {
        return VersionUtil.isPackageInstalled(context, VISUAL_APP_PACKAGE) || DeviceProperties.isVisualEnabled();
    }

    private static class InstanceHolder {
        private static final VisualTransmit INSTANCE = new VisualTransmit();
    }

    public static VisualTransmit getInstance() {
        return InstanceHolder.INSTANCE;
    }

    private VisualTransmit() {
    }

    /**
     * Requires both the bbk log switch and an available visual app before it creates the handler
     * thread, registers the callback and queues the first app id load. Otherwise transmitHandler
     * stays null, and onJSEvent treats that as not initialised.
     */
    public void init(Context context) {
        enabled = isVisualAppAvailable(context);
        if (Logger.bbkEnabled && enabled) {
            HandlerThread thread = new HandlerThread("Transmit");
            thread.start();
            transmitHandler = new TransmitHandler(thread.getLooper(), context);
            // 注册事件回调
            VivoSDKTracker.registerCallback(SDK_APP_ID, this);
            // Reuses the resume path to queue the initial app id query.
            onAppResume();
            Logger.debug(TAG, "init success");
        } else if (Logger.warnEnabled) {
            Logger.warn(TAG, "not init, check bbk enable or VisualApp is installed");
        }
    }

    public void onAppResume() {
        Logger.debug(TAG, "onAppResume: ");
        requestAppIds();
    }

    public void onAppPause() {
        Logger.debug(TAG, "onAppPause: ");
        // Re-arms sendCommonData, so the next event after the app returns to the foreground
        // carries the common payload again.
        commonDataSent = false;
    }

    /**
     * Android/ H5事件回传的appId校验（targetAppIds列表为空就请求）
     */
    private boolean isTargetAppId(String appId) {
        // The request is only queued on the handler thread, so this call still checks the old,
        // possibly empty, list. An event that arrives before the load finishes is therefore not
        // forwarded.
        if (targetAppIds == null || targetAppIds.isEmpty()) {
            requestAppIds();
        }
        boolean result = targetAppIds != null && targetAppIds.contains(appId);
        if (Logger.debugEnabled && !result) {
            Logger.debug(TAG, "isTargetAppId, targetAppIds:" + targetAppIds + ",appId:" + appId);
        }
        return result;
    }

    private void requestAppIds() {
        if (transmitHandler != null) {
            Message msg = transmitHandler.obtainMessage();
            msg.what = MSG_QUERY_APP_IDS;
            msg.sendToTarget();
        }
    }

    /**
     * 回传全埋点要求的公共日志
     */
    private void sendCommonData() {
        // Needs a captured common payload. The flag is set before posting, so later calls skip the
        // send until onAppPause clears it.
        if (!commonDataSent && !TextUtils.isEmpty(commonData)) {
            commonDataSent = true;
            Message msg = transmitHandler.obtainMessage();
            msg.what = MSG_COMMON_EVENT;
            msg.obj = commonData;
            msg.sendToTarget();
        }
    }

    @Override
    public void onRespond(int cmdCode, String appId, List<Event> list, String msg) {
        // do nothing
    }

    @Override
    public boolean onIdsChange(String appId, int supportIssue) {
        // Example: the first call for appId "a" with 1 stores 1 and returns true. A repeat call
        // with 1 returns false, and a later call with 2 stores 2 and returns true.
        Integer localSupport = idsChangeMap.containsKey(appId) ? idsChangeMap.get(appId) : null;
        boolean optIssueChanged = localSupport == null || localSupport != supportIssue;
        if (optIssueChanged) {
            idsChangeMap.put(appId, supportIssue);
        }
        return optIssueChanged;
    }

    /**
     * Android采集事件回传
     */
    @Override
    public void onCallback(Result packet) {
        if (!enabled) {
            return; // 不满足VisualApp 安装条件，即便有回调也不要回传
        }
        int code = packet.getCode();
        switch (code) {
            // Only the first non-empty message is kept as common data; later 1003 messages just
            // trigger sendCommonData.
            case 1003: // 公共日志
                if (isTargetAppId(packet.getAppId())) {
                    if (TextUtils.isEmpty(commonData)) {
                        commonData = packet.getMsg();
                    }
                    sendCommonData();
                }
                break;
            case 1002: // 采集事件
                if (isTargetAppId(packet.getAppId())) {
                    // The common payload is queued before the event, and the handler processes
                    // messages in order, so the common payload reaches the provider first.
                    sendCommonData();
                    String eventJson = toEventJson(packet);
                    Message msg = transmitHandler.obtainMessage();
                    msg.what = MSG_ANDROID_EVENT;
                    msg.obj = eventJson;
                    msg.sendToTarget();
                }
                break;
        }
    }

    /**
     * Adds event metadata to the packet's JSON message, taken from the packet's first event. If
     * the message is not valid JSON, the error is logged and the original string is returned
     * unchanged.
     */
    private String toEventJson(Result packet) {
        String eventJson = packet.getMsg();
        Event event = packet.getEvents().get(0);
        try {
            JSONObject jsonObject = new JSONObject(eventJson);
            // TraceEvent类型
            if (packet.getEventType() == 101) {
                // Event type 101 marks a TraceEvent, which adds its creation time as a string plus
                // its jump and intercept flags.
                TraceEvent traceEvent = (TraceEvent) event;
                jsonObject.put("event_time", String.valueOf(event.getCreateTime()));
                jsonObject.put("isJump", traceEvent.isJump());
                jsonObject.put("isIntercept", traceEvent.isInterceptPierce());
            }
            jsonObject.put("eventType", event.getEventType());
            jsonObject.put("originType", event.getOriginType());
            eventJson = jsonObject.toString();
        } catch (JSONException e) {
            Logger.error(TAG, "parseToEventJson Exception:", e);
        }
        return eventJson;
    }

    /**
     * H5采集事件回传
     */
    public void onJSEvent(String eventJson) {
        // A null handler means init did not enable forwarding.
        if (transmitHandler != null) {
            // Common data is queued before the app id check, so it goes out even when this event
            // is then filtered.
            sendCommonData();
            try {
                JSONObject jsonObject = new JSONObject(eventJson);
                // A missing common object or appId throws; the catch below logs it and the event
                // is dropped.
                JSONObject commonJson = jsonObject.getJSONObject("common");
                String appId = commonJson.getString("appId");
                if (isTargetAppId(appId)) {
                    if (Logger.debugEnabled) {
                        Logger.debug(TAG, "onJSEvent: " + eventJson);
                    }
                    Message msg = transmitHandler.obtainMessage();
                    msg.what = MSG_H5_EVENT;
                    msg.obj = eventJson;
                    msg.sendToTarget();
                }
            } catch (Exception e) {
                Logger.error(TAG, "onJSEvent parse failed1:", e);
            }
        } else {
            Logger.error(TAG, "error: js event before android SDK init!");
        }
    }

    /**
     * Runs on the Transmit thread. Every provider query and insert happens here, in the order the
     * messages were posted.
     */
    private static class TransmitHandler extends Handler {
        // provider uri解码前的字符串
        private static final String queryUriEncoded = "ADQAAAAATOesfwABJGpuaXNnbWFpbkBjb20udml2by5hbmFseXRpY3MuZXhhbXBsZQACBY5sWsBQT1iT" +
                "bbJSECKPkonYZS3xn2KbdtOSHmPdJy1yZfF0Fh3xymk0C44yRxZoAmf9zszUC8i_BF5lSChK0Hs";
        private static final String insertUriEncoded = "ADQAAAAATOesfwABJGpuaXNnbWFpbkBjb20udml2by5hbmFseXRpY3MuZXhhbXBsZQACBY5sWsBQT1iT" +
                "bbJSECKPkonYZS3xn2KbdtOSHmPdJy1yah9kGfLb6na0Dj5FIC1Gd1eLm7s8LpWoWnys0aMLQLQ";
        private Uri queryUri = null;
        private Uri insertUri = null;
        private final Context context;
        private static final String KEY_ANDROID = "data_android";
        private static final String KEY_H5 = "data_h5";
        private static final String KEY_COMMON = "data_common";

        /**
         * Decrypts both provider URIs once. If decryption fails, the error is logged and the URIs
         * stay null.
         */
        public TransmitHandler(@NonNull Looper looper, Context context) {
            super(looper);
            this.context = context;
            try {
                String k1 = SecurityUtil.aesDecrypt(context, queryUriEncoded);
                queryUri = Uri.parse(k1);
                String k2 = SecurityUtil.aesDecrypt(context, insertUriEncoded);
                insertUri = Uri.parse(k2);
            } catch (Exception e) {
                Logger.error(TAG, "init error:" + e.toString());
            }
        }

        @Override
        public void handleMessage(@NonNull Message msg) {
            switch (msg.what) {
                case MSG_QUERY_APP_IDS:
                    loadAppIds();
                    break;
                case MSG_ANDROID_EVENT:
                    insertData(KEY_ANDROID, (String)msg.obj);
                    break;
                case MSG_H5_EVENT:
                    insertData(KEY_H5, (String)msg.obj);
                    break;
                case MSG_COMMON_EVENT:
                    insertData(KEY_COMMON, (String)msg.obj);
                    break;
                default:
                    break;
            }
        }

        private void loadAppIds() {
            Cursor cursor = null;
            try {
                // Only the first column of the first row is read; an empty result passes null to
                // splitToList.
                cursor = context.getContentResolver().query(queryUri, null, null, null, null);
                String appId = null;
                if (cursor != null && cursor.moveToFirst()) {
                    appId = cursor.getString(0);
                }
                // Replaces the whole shared list rather than merging into it.
                targetAppIds = CommonUtils2.splitToList(appId);
            } catch (Exception e) {
                Logger.error(TAG, "queryAppId failed: " + e.toString());
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        private void insertData(String key, String value) {
            if (Logger.debugEnabled) {
                Logger.debug(TAG, "insertData: " + value);
            }
            try {
                // The text is encoded as UTF-8, encrypted with SecurityUtil, then Base64-encoded
                // without line wraps, so it fits in the single string column named by key.
                byte[] oriData = value.getBytes("UTF-8");
                byte[] encryptData = SecurityUtil.aesEncrypt(context, oriData);
                String postString = Base64.encodeToString(encryptData, Base64.NO_WRAP);
                ContentValues values = new ContentValues();
                values.put(key, postString);
                context.getContentResolver().insert(insertUri, values);
            } catch (Exception e) {
                Logger.error(TAG, "insert error:", e);
            }
        }
    }
}
