/*
 * Base for commands that receive a JSON parameter string. parse turns the string into a
 * JSONObject, runs the subclass's execute on the calling thread, and then posts onFinished to the
 * main looper. Empty input skips execute but still posts onFinished. A JSON parse error is thrown
 * before any finish is scheduled. buildFlags turns boolean JSON fields into a bit mask for
 * subclasses.
 */
package com.vivo.analytics.web;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.vivo.analytics.ApiMarker;
import com.vivo.analytics.internal.log.Logger;
import com.vivo.analytics.core.utils.JsonUtils;

import org.json.JSONObject;

/**
 * @hide
 */
public abstract class BaseReportCommand {
    private static final String TAG = "BaseReportCommand";

    protected static final String PARAM_ENCRYPT = "encrypt";
    private final Handler handler;
    final OnCommandExcuteCallback callback;

    BaseReportCommand(Context context, OnCommandExcuteCallback callback) {
        this(context, callback, false);
    }

    BaseReportCommand(Context context, OnCommandExcuteCallback callback, boolean specialHandling) {
        // The handler is bound to the main looper, so onFinished always runs on the main thread.
        handler = new Handler(context.getMainLooper());
        this.callback = callback;
    }

    public void parse(String params) throws Exception {
        if (Logger.debugEnabled) {
            Logger.info(TAG, "parse: " + params);
        }
        if (TextUtils.isEmpty(params)) {
            scheduleFinish();
            Logger.info(TAG, "doParse, parameters is null");
            return;
        }
        // If execute throws, the exception propagates and onFinished is not posted.
        execute(new JSONObject(params));
        scheduleFinish();
    }

    private void scheduleFinish() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                onFinished();
            }
        });
    }

    protected abstract void onFinished();

    /**
     * Each true field sets one bit: imei 1, e 2, aaid 8, oaid 16, vaid 32, udid 64, gaid 128, guid
     * 256, dsn 512. Absent fields count as false. Example: {"imei":true,"oaid":true} gives 1 | 16
     * = 17.
     */
    protected final int buildFlags(JSONObject json) {
        int flags = JsonUtils.getBoolean(json,"imei",false) ? 1 : 0;
        if (JsonUtils.getBoolean(json,"e",false)) {
            flags = flags | 2;
        }

        if (JsonUtils.getBoolean(json,"aaid",false)) {
            flags = flags | 8;
        }

        if (JsonUtils.getBoolean(json,"oaid",false)) {
            flags = flags | 16;
        }

        if (JsonUtils.getBoolean(json,"vaid",false)) {
            flags = flags | 32;
        }

        if (JsonUtils.getBoolean(json,"udid",false)) {
            flags = flags | 64;
        }

        if (JsonUtils.getBoolean(json,"gaid",false)) {
            flags = flags | 128;
        }

        if (JsonUtils.getBoolean(json,"guid",false)) {
            flags = flags | 256;
        }

        if (JsonUtils.getBoolean(json,"dsn",false)) {
            flags = flags | 512;
        }
        return flags;
    }

    protected abstract void execute(JSONObject json);

    @ApiMarker
    public interface OnCommandExcuteCallback {

        void catchErrorByWeb(String params);

        void catchErrorByLocal();

        void showWebErrorMsg(String errorMsg);
    }
}
