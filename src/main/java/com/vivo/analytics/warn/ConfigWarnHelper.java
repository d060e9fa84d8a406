/*
 * Builds warn reporters for configuration problems. When tracing is off, a do-nothing reporter is
 * returned. Otherwise a ConfigWarnRecord collects error strings grouped by exception type, plus
 * the byte size of the config JSON. The record serialises its state to a JSON string in
 * toJsonString, and toWarnEvents reads the same four keys back from each WarnEntity to build one
 * "00008|065" event per entry. The config size reaches the event only when it is above
 * MAX_CONFIG_SIZE, so small configs report just the app id, the time and the exception list.
 */
package com.vivo.analytics.warn;

import android.text.TextUtils;

import com.vivo.analytics.internal.log.Logger;
import com.vivo.analytics.internal.report.BaseWarn;
import com.vivo.analytics.internal.report.RetryPolicy;
import com.vivo.analytics.internal.report.Warn;
import com.vivo.analytics.internal.report.WarnEvent;
import com.vivo.analytics.core.event.Event;
import com.vivo.analytics.event.WarnEntity;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ConfigWarnHelper {
    private static final String TAG = "ConfigWarns";

    /**
     * Only needTrace picks the kind of reporter; appId and config are used only when tracing is
     * on.
     */
    public static ConfigWarnReporter create(final RetryPolicy retryPolicy,
                                    final String appId,
                                    final JSONObject config,
                                    final boolean needTrace) {
        if (!needTrace) {
            return new NoopConfigWarn();
        }
        return new ConfigWarnRecord(retryPolicy, appId, config);
    }

    /**
     * Builds a record with an empty app id and a null config, so its config size is 0 and
     * buildEvent never adds config_size_ex.
     */
    @Deprecated
    public static ConfigWarnReporter createLegacy(final RetryPolicy retryPolicy) {
        return new ConfigWarnRecord(retryPolicy, "", null);
    }

    public interface ConfigWarnReporter extends Warn {
         /**
          * Returns the reporter itself so calls can be chained, e.g. addException(1, "k",
          * "e1").addException(2, "k", "e2").
          */
         ConfigWarnReporter addException(final int exType, final String key, final String error);
    }

    public static class NoopConfigWarn implements ConfigWarnReporter {
        @Override
        public ConfigWarnReporter addException(final int exType, final String key, final String error) {
            return this;
        }

        @Override
        public boolean report() {
            // Unlike the other no-op reporters in these files, report returns false here.
            return false;
        }

        @Override
        public List<Event> drainEvents(boolean isMerge) {
            return Collections.emptyList();
        }
    }

    public static class ConfigWarnRecord extends BaseWarn implements ConfigWarnReporter {
        // 配置大小超过1M时才上报
        private static final int MAX_CONFIG_SIZE = 1024 * 1024;
        public static final int TYPE_ONE = 1;
        public static final int TYPE_TWO = 2;
        public static final int TYPE_THREE = 3;


        private String appId;
        /**
         * Set once at construction, so every serialised record carries the creation time, not the
         * time of the last addException.
         */
        private long updateTime;
        /**
         * Maps each exception type to its own key-to-error map; a later addException with the same
         * type and key replaces the earlier error.
         */
        private final Map<Integer, Map<String, String>> exceptionsByType;
        private int configSize;

        public ConfigWarnRecord(final RetryPolicy retryPolicy,
                                final String appId,
                                final JSONObject config) {
            super(retryPolicy, false, appId, "00008|065");
            this.exceptionsByType = new HashMap<>();
            this.appId = appId;
            this.updateTime = System.currentTimeMillis();
            // Stays 0 when config is null, its text is empty or encoding throws; e.g. the config
            // {"a":1} serialises to 7 ASCII characters and counts as 7 bytes.
            int configSize = 0;
            if (config != null) {
                String configJson = config.toString();
                if (!TextUtils.isEmpty(configJson)) {
                    try {
                        // 上报配置的大小,单位是byte
                        byte[] bytes = configJson.getBytes(Charset.defaultCharset());
                        configSize = bytes.length;
                    } catch (Exception e) {
                        Logger.e(TAG, "getBytes Exception!");
                    }
                }
            }
            this.configSize = configSize;
        }

        @Override
        public ConfigWarnReporter addException(int exType, String key, String error) {
            Map<String, String> ex = exceptionsByType.get(exType);
            if (ex == null) {
                ex = new HashMap<>();
                exceptionsByType.put(exType, ex);
            }
            ex.put(key, error);
            return this;
        }

        @Override
        protected String toJsonString() {
            JSONArray exceptionArray = new JSONArray();
            for (Map.Entry<Integer, Map<String, String>> entry : exceptionsByType.entrySet()) {
                int exType = entry.getKey();
                Map<String, String> exceptions = entry.getValue();
                try {
                    // Each type becomes one object of its key/error pairs plus ex_type; e.g. type
                    // 2 with {"timeout":"bad"} gives {"timeout":"bad","ex_type":2}, and a key
                    // literally named ex_type would be overwritten.
                    JSONObject o = new JSONObject(exceptions);
                    o.put("ex_type", exType);
                    exceptionArray.put(o);
                } catch (Throwable t) {
                    Logger.e(TAG, "toJsonString Exception 1!");
                }
            }
            // The array is stored as a string, not a nested array, so the event param later
            // carries it as text; with no exceptions it is "[]".
            String exceptionArrayStr = exceptionArray.toString();
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("appId", appId);
                jsonObject.put("update_time", updateTime);
                jsonObject.put("exception", exceptionArrayStr);
                jsonObject.put("config_size_ex", configSize);
            } catch (Throwable t) {
                Logger.e(TAG, "toJsonString Exception 2!");
            }
            return jsonObject.toString();
        }

        @Override
        protected List<Event> toWarnEvents(List<WarnEntity> entities) {
            int size = entities.size();
            List<Event> outs = new ArrayList<>(size);
            for (WarnEntity entity : entities) {
                try {
                    // Missing keys fall back to app id "0", time 0, an empty exception string and
                    // size 0; an entity whose params do not parse is logged and skipped, so the
                    // result can be shorter than the input.
                    JSONObject jsonObject = new JSONObject(entity.getWarnParams());
                    String wrnAppId = jsonObject.optString("appId", "0");
                    long wrnUpdateTime = jsonObject.optLong("update_time", 0);
                    String wrnExceptionArrayStr = jsonObject.optString("exception", "");
                    int wrnConfigSize = jsonObject.optInt("config_size_ex", 0);
                    outs.add(buildEvent(wrnAppId, wrnUpdateTime, wrnExceptionArrayStr, wrnConfigSize));
                } catch (Throwable t) {
                    Logger.e(TAG, "toWarnEvent Exception!");
                }
            }
            return outs;
        }

        private WarnEvent buildEvent(final String appId,
                                     final long updateTime,
                                     final String exception,
                                     final int configSize) {
            Map<String, String> params = new HashMap<>(4);
            params.put("appId", appId);
            params.put("update_time", String.valueOf(updateTime));
            // An exception string of "[]" is not empty, so a record with no added exceptions still
            // sends the key.
            if (!TextUtils.isEmpty(exception)) {
                params.put("exception", exception);
            }
            // E.g. 2,000,000 bytes is sent, while 500,000 bytes or exactly 1,048,576 bytes is left
            // out.
            if (configSize > MAX_CONFIG_SIZE) {
                params.put("config_size_ex", String.valueOf(configSize));
            }
            return WarnEvent.create("00008|065", params);
        }
    }
}
