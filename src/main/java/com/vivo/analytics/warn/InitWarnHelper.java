/*
 * Tracks how many SDK initialisations succeeded and failed for an app and reports both counts as
 * one "00007|065" event. create returns the shared no-op reporter for app id "65" and otherwise an
 * InitWarnRecord, built on BaseConfig under the name warn-param-init with the app id. Counting
 * only changes fields, while report() calls persist straight away, unlike the delayed report of
 * the data counters. drainEvents emits the event when either count is positive and, when merging,
 * zeroes both counts and persists.
 */
package com.vivo.analytics.warn;

import android.content.Context;
import android.text.TextUtils;

import com.vivo.analytics.internal.report.Warn;
import com.vivo.analytics.internal.report.WarnEvent;
import com.vivo.analytics.core.event.Event;
import com.vivo.analytics.core.utils.StoreConfig;
import com.vivo.analytics.event.ConfigKey;
import com.vivo.analytics.event.BaseConfig;
import com.vivo.analytics.event.ConfigName;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class InitWarnHelper {
    private static final InitWarnReporter NOOP = new NoopInitWarn();

    public static InitWarnReporter create(Context context,
                                          final StoreConfig dbConfig,
                                          final String appId,
                                          final String version) {
        if("65".equals(appId)) {
            return NOOP;
        }
        return new InitWarnRecord(context, dbConfig, appId, version);
    }

    public interface InitWarnReporter extends Warn {
        /**
         * add init success event
         */
        InitWarnReporter countSuccess();

        /**
         * add init failed event
         */
        InitWarnReporter countFailure();

        /**
         * The no-op returns "" and the record returns its version field, which DataWarnRecord
         * sends as app_version.
         */
        String getVersion();
    }

    public static InitWarnReporter getNoop() {
        return NOOP;
    }

    private static class NoopInitWarn implements InitWarnReporter {
        @Override
        public InitWarnReporter countSuccess() {
            return this;
        }

        @Override
        public InitWarnReporter countFailure() {
            return this;
        }

        @Override
        public String getVersion() {
            return "";
        }

        @Override
        public boolean report() {
            return true;
        }

        @Override
        public List<Event> drainEvents(boolean isMerge) {
            return Collections.emptyList();
        }
    }

    @ConfigName("warn-param-init")
    private static class InitWarnRecord extends BaseConfig implements InitWarnReporter {
        @ConfigKey("appId")
        private String appId = "";

        @ConfigKey("success")
        private int successCount = 0;
        @ConfigKey("failed")
        private int failedCount = 0;

        @ConfigKey("version")
        private String version = "";

        /**
         * A null or empty version leaves the field at its current value instead of overwriting it.
         */
        private InitWarnRecord(Context context,
                               StoreConfig dbConfig,
                               String appId,
                               final String version) {
            super(context, dbConfig.getDatabase(), appId);
            setAutoSave(true);
            this.appId = appId;
            if (!TextUtils.isEmpty(version)) {
                this.version = version;
            }
        }

        /**
         * Zeroes both counts and persists right away through report(), returning persist's result.
         */
        private boolean resetCounts() {
            this.successCount = 0;
            this.failedCount = 0;
            return report();
        }

        @Override
        public InitWarnReporter countSuccess() {
            this.successCount++;
            return this;
        }

        @Override
        public InitWarnReporter countFailure() {
            this.failedCount++;
            return this;
        }

        @Override
        public String getVersion() {
            return this.version;
        }

        @Override
        public boolean report() {
            // Returns whatever persist returns, with no delay or batching.
            return super.persist();
        }

        @Override
        public List<Event> drainEvents(boolean isMerge) {
            List<Event> outs = new ArrayList<>(1);
            // E.g. 3 successes and 0 failures give one event with init_success_count "3" and
            // init_failed_count "0"; with both at 0 no event is built.
            if (successCount > 0 || failedCount > 0) {
                outs.add(buildEvent(appId, successCount, failedCount));
            }
            // Counts are read into the event before the reset, so a merged drain reports the old
            // totals and leaves zeros behind.
            if (isMerge) {
                resetCounts();
            }
            return outs;
        }

        private WarnEvent buildEvent(final String appId,
                                     final int success,
                                     final int failed) {
            Map<String, String> params = new HashMap<>(3);
            params.put("appId", appId);
            params.put("init_success_count", String.valueOf(success));
            params.put("init_failed_count", String.valueOf(failed));
            return WarnEvent.create("00007|065", params);
        }
    }
}
