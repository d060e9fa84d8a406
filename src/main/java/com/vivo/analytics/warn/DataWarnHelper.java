/*
 * Counts data-pipeline activity per app and data type: created, reported, deleted, failed writes
 * and time spent. Where the API takes a type, each count is split into delayed and immediate
 * buckets. The add methods only change in-memory counters. report() debounces persistence by
 * posting one task that calls persist after three seconds, however many times it is called in that
 * window. drainEvents turns each positive counter into its own WarnEvent, and when merging it
 * zeroes all counters and schedules another persist. App id "65" gets a no-op reporter instead.
 */
package com.vivo.analytics.warn;

import android.content.Context;
import android.os.Handler;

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

/**
 * vivo SDK 内部数据信息异常上报辅助类
 */
public final class DataWarnHelper {
    private static final String TAG = "DataWarns";
    private static final DataWarnReporter NOOP = new NoopDataWarn();

    /**
     * A fresh NoopDataWarn is built per call here, while getNoop hands out the shared NOOP
     * instance; both behave the same.
     */
    public static DataWarnReporter create(Context context,
                                          StoreConfig dbConfig,
                                          String appId,
                                          final int dataType,
                                          Handler handler) {
        if("65".equals(appId)){
            return new NoopDataWarn();
        }
        return new DataWarnRecord(context, dbConfig, appId, dataType, handler);
    }

    public interface DataWarnReporter extends Warn {
        /**
         * add event created
         *
         * @param count is event count
         * @return {@link DataWarnReporter}
         */
        DataWarnReporter addCreate(int count, final int type);

        /**
         * add event report success
         *
         * @param count is event count
         * @return {@link DataWarnReporter}
         */
        DataWarnReporter addSuccess(int count, final int type);

        /**
         * add event data delete
         *
         * @param count is event count
         * @return {@link DataWarnReporter}
         */
        DataWarnReporter addDelete(int count);

        /**
         * add event store write failed
         *
         * @param count is event count
         * @return {@link DataWarnReporter}
         */
        DataWarnReporter addWriteFailed(int count);

        /**
         * Sums cost into the delayed bucket for type 0 and the immediate bucket for any other
         * type, like addCreate and addSuccess.
         */
        DataWarnReporter addDataCost(long cost, final int type);
    }

    public static DataWarnReporter getNoop() {
        return NOOP;
    }

    @ConfigName("warn-param-data")
    private static class DataWarnRecord extends BaseConfig implements DataWarnReporter {
        private static final int CODE_101 = 101;
        private static final int CODE_102 = 102;

        private static final int CODE_201 = 201;
        private static final int CODE_202 = 202;
        private static final int CODE_301 = 301;
        private static final int CODE_302 = 302;

        private static final int RETRY_DELAY_MS = 3 * 1000;

        /**
         * resetTask is posted to this handler, so persist runs on whatever looper backs the
         * handler the caller passed in.
         */
        private final Handler handler;
        private final Runnable resetTask;
        /**
         * True from the moment a persist is scheduled until resetTask finishes, which is what
         * collapses repeated report() calls into one.
         */
        private volatile boolean pending = false;

        private String appId;
        private int dataType;
        private InitWarnHelper.InitWarnReporter appInfo;

        /**
         * Each counter below is tagged with a ConfigKey name; the -delay fields hold type 0 counts
         * and the -imd fields hold the rest.
         */
        @ConfigKey("create-delay")
        private int createDelay = 0;
        @ConfigKey("create-imd")
        private int createImd = 0;
        @ConfigKey("success-delay")
        private int successDelay = 0;
        @ConfigKey("success-imd")
        private int successImd = 0;
        @ConfigKey("delete-delay")
        private int deleteDelay = 0;
        @ConfigKey("write-failed-delay")
        private int writeFailedDelay = 0;
        @ConfigKey("data-cost-delay")
        private long dataCostDelay = 0;
        @ConfigKey("data-cost-imd")
        private long dataCostImd = 0;

        public DataWarnRecord(Context context,
                              StoreConfig dbConfig,
                              String appId,
                              final int dataType,
                              Handler handler) {
            // The config name joins app id and data type, e.g. app "abc" with data type 101 gives
            // "abc-101", so each pair gets its own name.
            super(context, dbConfig.getDatabase(), appId + '-' + dataType);
            setAutoSave(true);

            this.appId = appId;
            this.dataType = dataType;
            // Used only for its version in app_version; the empty version passed here leaves that
            // record's version unchanged, since InitWarnRecord only overwrites it when given a
            // non-empty value.
            this.appInfo = InitWarnHelper.create(context, dbConfig, appId, "");
            this.handler = handler;
            this.resetTask = new Runnable() {
                @Override
                public void run() {
                    // pending is cleared after persist returns, so the next report() call
                    // schedules a new task.
                    doReport();
                    pending = false;
                }
            };

        }

        private void doReport() {
            super.persist();
        }

        /**
         * Zeroes every counter and then calls report(), which schedules a persist three seconds
         * later rather than saving at once.
         */
        private boolean resetAll() {
            this.successDelay = 0;
            this.successImd = 0;
            this.deleteDelay = 0;
            this.writeFailedDelay = 0;
            this.createDelay = 0;
            this.createImd = 0;
            this.dataCostDelay = 0;
            this.dataCostImd = 0;
            return report();
        }

        // type 为 0 表示延迟上报，其他表示立即上报
        private int eventType(int dataType, int type) {
            // E.g. dataType 102 with type 0 gives 101 and with type 1 gives 102; 101 maps to the
            // 200s and 103 to the 300s, and any other data type gives -1.
            switch (dataType) {
                case 101:
                    return type == 0 ? CODE_201 : CODE_202;
                case 102:
                    return type == 0 ? CODE_101 : CODE_102;
                case 103:
                    return type == 0 ? CODE_301 : CODE_302;
                default:
                    return -1;
            }
        }

        @Override
        public boolean report() {
            // Always returns true, even though nothing is saved until the delayed task runs; a
            // second call within the three-second window posts nothing.
            if (!this.pending) {
                this.pending = true;
                handler.postDelayed(resetTask, RETRY_DELAY_MS);
            }
            return true;
        }

        @Override
        public DataWarnReporter addCreate(int count, final int type) {
            // Any non-zero type, not only 1, counts as immediate.
            if (type == 0) {
                createDelay += count;
            } else {
                createImd += count;
            }
            return this;
        }

        @Override
        public DataWarnReporter addSuccess(int count, final int type) {
            if (type == 0) {
                successDelay += count;
            } else {
                successImd += count;
            }
            return this;
        }

        @Override
        public DataWarnReporter addDelete(int count) {
            this.deleteDelay += count;
            return this;
        }

        @Override
        public DataWarnReporter addWriteFailed(int count) {
            this.writeFailedDelay += count;
            return this;
        }

        @Override
        public DataWarnReporter addDataCost(long cost, final int type) {
            if (type == 0) {
                dataCostDelay += cost;
            } else {
                dataCostImd += cost;
            }
            return this;
        }

        private Map<String, String> buildParams(final int type, final int count, final long cost) {
            Map<String, String> paramMap = new HashMap<>();
            paramMap.put("app_id", this.appId);
            paramMap.put("event_type", String.valueOf(eventType(dataType, type)));
            paramMap.put("app_version", appInfo.getVersion());
            paramMap.put("event_count", String.valueOf(count));
            // Count events pass cost 0, so data_cost appears only on the data-cost events, which
            // in turn send an event_count of "0".
            if (cost > 0) {
                paramMap.put("data_cost", String.valueOf(cost));
            }
            return paramMap;
        }

        @Override
        public List<Event> drainEvents(boolean isMerge) {
            // One event per positive counter, at most eight; zero or negative counters emit
            // nothing. E.g. successDelay 5 and createImd 2 give a "00001|065" event with
            // event_count 5 for type 0 and a "00004|065" event with event_count 2 for type 1.
            List<Event> outs = new ArrayList<>(8);
            if (successDelay > 0) {
                outs.add(new WarnEvent("00001|065", buildParams(0, successDelay, 0)));
            }
            if (successImd > 0) {
                outs.add(new WarnEvent("00001|065", buildParams(1, successImd, 0)));
            }
            if (deleteDelay > 0) {
                outs.add(new WarnEvent("00002|065", buildParams(0, deleteDelay, 0)));
            }
            if (writeFailedDelay > 0) {
                outs.add(new WarnEvent("00003|065", buildParams(0, writeFailedDelay, 0)));
            }
            if (createDelay > 0) {
                outs.add(new WarnEvent("00004|065", buildParams(0, createDelay, 0)));
            }
            if (createImd > 0) {
                outs.add(new WarnEvent("00004|065", buildParams(1, createImd, 0)));
            }
            if (dataCostDelay > 0) {
                outs.add(new WarnEvent("00005|065", buildParams(0, 0, dataCostDelay)));
            }
            if (dataCostImd > 0) {
                outs.add(new WarnEvent("00005|065", buildParams(1, 0, dataCostImd)));
            }
            // Counters are read before this reset, so merged drains return the old totals and then
            // start from zero.
            if (isMerge) {
                resetAll();
            }
            return outs;
        }
    }

    private static class NoopDataWarn implements DataWarnReporter {
        @Override
        public DataWarnReporter addCreate(int count, final int type) {
            return this;
        }

        @Override
        public DataWarnReporter addSuccess(int count, final int type) {
            return this;
        }

        @Override
        public DataWarnReporter addDelete(int count) {
            return this;
        }

        @Override
        public DataWarnReporter addWriteFailed(int count) {
            return this;
        }

        @Override
        public DataWarnReporter addDataCost(long cost, final int type) {
            return this;
        }

        @Override
        public boolean report() {
            // Returns true without doing anything, matching the record's report().
            return true;
        }

        @Override
        public List<Event> drainEvents(boolean isMerge) {
            return Collections.emptyList();
        }


    }
}
