/*
 * Turns a page's JSON report into a SingleEvent and records it through VivoTracker. execute
 * receives the report as a JSONObject, and onFinished does nothing here.
 */
package com.vivo.analytics.web;

import android.content.Context;

import com.vivo.analytics.VivoTracker;
import com.vivo.analytics.core.utils.JsonUtils;
import com.vivo.analytics.internal.log.Logger;
import com.vivo.analytics.single.SingleEvent;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/**
 * An event a page reports: {"eventId", "startTime", "duration", "params": {...}, "delay": bool}
 * plus the identifier flags ("imei", "oaid", ...). It is recorded as the app's single event,
 * immediate unless "delay" is set.
 */
final class H5ReportCommand extends BaseReportCommand {
    private static final String TAG = "H5ReportCommand";

    H5ReportCommand(Context context) {
        super(context, null);
    }

    @Override
    protected void execute(JSONObject json) {
        // A missing or empty eventId drops the whole report with only a warning, so nothing is
        // recorded.
        String eventId = JsonUtils.getString(json, "eventId", "");
        if (eventId.isEmpty()) {
            Logger.warn(TAG, "page event without eventId");
            return;
        }
        Map<String, String> params = new HashMap<>();
        JSONObject paramsJson = JsonUtils.getJSONObject(json, "params");
        if (paramsJson != null) {
            // Every value is read with optString, so numbers and booleans become their string
            // form; for example {"n":5} gives "5".
            for (Iterator<String> keys = paramsJson.keys(); keys.hasNext(); ) {
                String key = keys.next();
                params.put(key, paramsJson.optString(key));
            }
        }
        // An absent startTime defaults to the current time in milliseconds, and an absent duration
        // to "0".
        SingleEvent event = new SingleEvent(eventId, JsonUtils.getString(json, "startTime", String.valueOf(System.currentTimeMillis())),
                JsonUtils.getString(json, "duration", "0"), params);
        event.setIdentifiers(buildFlags(json));
        if (JsonUtils.getBoolean(json, "delay", false)) {
            VivoTracker.onDelayEvent(event);
        } else {
            VivoTracker.onImmediateEvent(event);
        }
    }

    @Override
    protected void onFinished() {
    }
}
