/*
 * Records whether three device identifiers were present and reports that as a warn event. setFlags
 * stores the three booleans, toJsonString writes them under oaid, vaid and aaid, and toWarnEvents
 * reads each stored entity back into one "00010|065" event. In the event, a true flag appears as
 * its key with an empty value and a false flag is left out.
 */
package com.vivo.analytics.warn;

import com.vivo.analytics.internal.log.Logger;
import com.vivo.analytics.internal.report.BaseWarn;
import com.vivo.analytics.internal.report.RetryPolicy;
import com.vivo.analytics.internal.report.WarnEvent;
import com.vivo.analytics.core.event.Event;
import com.vivo.analytics.event.WarnEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 唯一标识符信息异常上报
 */
public class IdentifierWarnRecord extends BaseWarn {
    private static final String TAG = "IdentifierWarn";
    private static final String OAID_KEY = "oaid";
    private static final String VAID_KEY = "vaid";
    private static final String AAID_KEY = "aaid";

    private boolean hasOaid = false;
    private boolean hasVaid = false;
    private boolean hasAaid = false;

    private IdentifierWarnRecord(final RetryPolicy retryPolicy) {
        super(retryPolicy, true, "0", "00010|065");
    }

    /**
     * Uses the default retry policy and the app id "0".
     */
    public static IdentifierWarnRecord create() {
        return new IdentifierWarnRecord(RetryPolicy.createDefault());
    }

    /**
     * Overwrites all three flags at once and returns this record for chaining.
     */
    public IdentifierWarnRecord setFlags(boolean hasOaid, boolean hasVaid, boolean hasAaid) {
        this.hasOaid = hasOaid;
        this.hasVaid = hasVaid;
        this.hasAaid = hasAaid;
        return this;
    }

    @Override
    protected String toJsonString() {
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put(OAID_KEY, hasOaid);
            jsonObject.put(VAID_KEY, hasVaid);
            jsonObject.put(AAID_KEY, hasAaid);
        } catch (Exception e) {
            if (Logger.DEBUG) {
                Logger.e(TAG, "toJsonString Exception", e);
            } else {
                Logger.e(TAG, "toJsonString Exception: " + e.getMessage());
            }
        }
        return jsonObject.toString();
    }

    @Override
    protected List<Event> toWarnEvents(List<WarnEntity> entities) {
        int size = entities.size();
        List<Event> outs = new ArrayList<>(size);
        for (WarnEntity entity : entities) {
            try {
                // Missing keys count as false, and an entity that fails to parse is logged and
                // skipped, so the output can be shorter than the input.
                JSONObject jsonObject = new JSONObject(entity.getWarnParams());
                outs.add(buildEvent(jsonObject.optBoolean(OAID_KEY, false),
                                    jsonObject.optBoolean(VAID_KEY, false),
                                    jsonObject.optBoolean(AAID_KEY, false)));
            } catch (Exception e) {
                if (Logger.DEBUG) {
                    Logger.e(TAG, "toWarnEvent Exception:", e);
                } else {
                    Logger.e(TAG, "toWarnEvent Exception: " + e.getMessage());
                }
            }
        }
        return outs;
    }

    /**
     * E.g. oaid true, vaid false, aaid true gives params with keys oaid and aaid only; all false
     * gives an event with empty params.
     */
    private WarnEvent buildEvent(final boolean oaid, final boolean vaid, final boolean aaid) {
        Map<String, String> params = new HashMap<>(4);
        if (oaid) {
            params.put(OAID_KEY, "");
        }
        if (vaid) {
            params.put(VAID_KEY, "");
        }
        if (aaid) {
            params.put(AAID_KEY, "");
        }
        return WarnEvent.create("00010|065", params);
    }
}
