/*
 * Runs the event pipeline for one app id. Incoming events, uploads, delayed queries and flushes
 * each start as a TaskChain whose tasks come from the shared TaskListener and run on the executor,
 * the dispatcher or the immediate dispatcher. Per-chain Reporter callbacks inspect each Result
 * code and pick the next step: code 2000 from event processing leads to an upload or a delayed
 * flush, and code 1000 schedules a delayed report and a flush. Timed steps are messages 2, 3 and 4
 * on a handler bound to the holder's looper, and each kind is kept single by checking hasMessages
 * first. Chains reach back into this object through the ResultDispatcher getters, and every result
 * finally reaches the reporter supplied by the creator.
 */
package com.vivo.analytics.data.dispatch;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.vivo.analytics.core.event.Event;
import com.vivo.analytics.core.event.EventHelper;
import com.vivo.analytics.core.utils.CommonUtils2;
import com.vivo.analytics.core.utils.NetworkUtils;
import com.vivo.analytics.internal.AppConfigHolder;
import com.vivo.analytics.task2.TaskChain;
import com.vivo.analytics.task2.TaskListener;
import com.vivo.analytics.convert.Converter;
import com.vivo.analytics.data.dispatch.executor.TaskDispatcher;
import com.vivo.analytics.data.dispatch.executor.TaskDispatcherFactory;
import com.vivo.analytics.data.dispatch.params.ParamsHolder;
import com.vivo.analytics.data.dispatch.params.ParamsHolderImpl;
import com.vivo.analytics.data.dispatch.params.ParamsHolderLegacy;
import com.vivo.analytics.data.event.EventAdapter;
import com.vivo.analytics.event.EventCache;
import com.vivo.analytics.event.EventSegment;
import com.vivo.analytics.event.ImmFailedCache;
import com.vivo.analytics.lifecycle.dispatch.Result;
import com.vivo.analytics.internal.log.Logger;
import com.vivo.analytics.settings.AnalyticsConfig;
import com.vivo.analytics.task.NamedHandler;
import com.vivo.analytics.internal.tracker.TrackerManager;
import com.vivo.analytics.warn.DataWarnHelper;
import com.vivo.analytics.listener.PierceParamsCallback;
import com.vivo.analytics.listener.TraceIdCallback;
import com.vivo.analytics.visual.Reporter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * DataProcessor's job is processing the data that sent to, with caching,
 * retry and flow control ability.
 *
 */
final class DataProcessor implements ResultDispatcher {

    /**
     * Delay of the flush message. The code below uses the literal 500L and the message codes 2, 3
     * and 4 directly rather than these constants.
     */
    private static final int FLUSH_DELAY_MS = 500;
    private static final int MSG_UNUSED = 1;
    private static final int MSG_DELAY_REPORT = 2;
    private static final int MSG_FLUSH_CACHE = 3;
    private static final int MSG_UPLOAD_DELAY = 4;

    /**
     * 当前线程池中正在执行中的线程个数
     */
    private AtomicInteger counter = new AtomicInteger(CommonUtils2.THREAD_POOL_SIZE);
    /**
     * Returned by getCounter(11); counter is returned for every other type.
     */
    private AtomicInteger delayConnections = new AtomicInteger(0);
    /**
     * 当前在队列中等待上传的延迟数据的包数
     */
    private AtomicInteger delayCounter = new AtomicInteger(0);
    private final String appId;
    private final String logTag;
    private final AppConfigHolder configHolder;
    private final AnalyticsConfig appConfig;
    private final EventAdapter eventAdapter;
    private final Converter converter;
    private final TaskListener taskListener;
    private final TrafficStats trafficStats;
    private final TaskDispatcher dispatcher;
    private final ImmFailedCache flowController;
    /**
     * Source of chain ids. Because incrementAndGet is used, ids start at 1, which lets queryDelay2
     * treat any id of 0 or less as a request for a new one.
     */
    private final AtomicInteger chainIdCounter = new AtomicInteger(0);
    private final AtomicInteger pendingCounter = new AtomicInteger(0);
    private Reporter reporter;
    /**
     * Bound to the holder's looper, so message handling and the posted delayed uploads run on that
     * looper's thread.
     */
    private Handler handler;
    private TaskDispatcher executor;
    /**
     * Chosen by getEventQueue: whiteCache when allowed, immeCache for type 10 and delayCache
     * otherwise.
     */
    private EventCache<Event> immeCache;
    private EventCache<Event> whiteCache;
    private EventCache<Event> delayCache;
    /**
     * Object that holds pierce params
     */
    private ParamsHolder cacheHandler;
    private int eventType;

    /**
     * The eventAdapter field takes the parameter named reporter. The reporter field takes
     * reportCallback, the sink that every chain result ends in.
     */
    DataProcessor(AppConfigHolder configHolder, TaskDispatcher defaultStrategy, AnalyticsConfig appConfig, EventAdapter reporter, Converter converter, TrafficStats trafficStats, int eventType, Reporter reportCallback, TaskDispatcher strategy) {
        this.configHolder = configHolder;
        this.appConfig = appConfig;
        this.eventAdapter = reporter;
        this.converter = converter;
        this.trafficStats = trafficStats;
        this.eventType = eventType;
        this.executor = defaultStrategy;
        this.appId = appConfig.getAppId();
        this.taskListener = configHolder.getTaskListener();
        this.handler = new ProcessorHandler(configHolder.getLooper());
        this.reporter = reportCallback;
        this.immeCache = new EventCache<>(this.appId, CommonUtils2.getModeName(eventType) + "-imme");
        this.delayCache = new EventCache<>(this.appId, CommonUtils2.getModeName(eventType) + "-delay");
        this.whiteCache = new EventCache<>(this.appId, CommonUtils2.getModeName(eventType) + "-white");
        this.dispatcher = strategy;
        this.flowController = new ImmFailedCache(appConfig);
        // Event type 101 uses ParamsHolderImpl and every other type uses ParamsHolderLegacy.
        if (eventType == 101) {
            this.cacheHandler = new ParamsHolderImpl();
        } else {
            this.cacheHandler = new ParamsHolderLegacy();
        }
        // Builds a tag of the form DataProcessor-<type code>-<app id> for the log lines below.
        StringBuilder islogTag = new StringBuilder();
        islogTag.append("DataProcessor-");
        islogTag.append(TaskChain.typeCodeOf(this));
        islogTag.append("-");
        islogTag.append(this.appId);
        this.logTag = islogTag.toString();
    }

    /**
     * Gives a no-op warn reporter when warnings are off; otherwise the holder creates a fresh one
     * for this app id and event type. Each chain start asks for its own.
     */
    private DataWarnHelper.DataWarnReporter resolveNetworkState() {
        return !this.appConfig.isWarnEnabled() ? DataWarnHelper.getNoop() : this.configHolder.createWarnReporter(this.appId, this.eventType, this.appConfig.isWarnEnabled());
    }

    private void flushWithNewChain() {
        this.flushCacheChain(this.chainIdCounter.incrementAndGet());
    }

    /**
     * Drops a pending message 3 first, so the delayed flush does not run again right after this
     * immediate one.
     */
    public void flush() {
        if (this.handler.hasMessages(3)) {
            this.handler.removeMessages(3);
        }

        this.flushWithNewChain();
    }

    /**
     * Pops one segment from each of the immediate and white caches and sends their union through a
     * cache flush chain; for example, segments of 3 and 2 events give a list of 5. When both are
     * null or empty, no chain starts and no chain id is taken.
     */
    public void releaseMemory() {
        int size = 0;
        List<Event> segment1 = this.immeCache.popSegment();
        if (segment1 != null) {
            size = segment1.size();
        }

        List<Event> segment2 = this.whiteCache.popSegment();
        if (segment2 != null) {
            size += segment2.size();
        }

        if (size > 0) {
            List<Event> events = new ArrayList<>(size);
            if (segment1 != null) {
                events.addAll(segment1);
            }

            if (segment2 != null) {
                events.addAll(segment2);
            }

            int chainId = this.chainIdCounter.incrementAndGet();
            Reporter callback = (new LimitReportCallback()).setChainId(chainId);
            // LimitReportCallback lets a limitReport result from this flush start a delayed query
            // under the same chain id.
            TaskChain.obtain(this.configHolder, this, this.resolveNetworkState(), callback).setChainName("releaseMem_" + chainId).addTask(this.taskListener.cacheFlushTask(true), this.dispatcher, true)
                    .setData(events).start();
        }
    }

    /**
     * Returns false when identifiers are missing or delayed packets are still counted as sending,
     * as decided in queryDelay2.
     */
    public boolean manualReport() {
        return this.triggerAction("manualReport");
    }

    public void retryImmediate() {
        int chainId = this.chainIdCounter.incrementAndGet();
        // Runs the retry task, the retry step on the immediate dispatcher and the retry flush, in
        // that order, with an empty string as the chain's input. Results go straight to reporter
        // with no follow-up chain.
        TaskChain.obtain(this.configHolder, this, this.resolveNetworkState(), this.reporter).setChainName("retry-immeUp_" + chainId).addTask(this.taskListener.retryTask(), this.dispatcher).addTask(this.taskListener.retryStepTask(), TaskDispatcherFactory.immediateDispatcher(), true).addTask(this.taskListener.retryFlushTask(), this.dispatcher, true)
                .setData("").start();
    }

    /**
     * Queued on the executor instead of being applied on the caller's thread, as are the other
     * pierce param and trace id methods below.
     */
    public void removePierceParam(final String param) {
        this.executor.execute(new Runnable() {
            @Override
            public void run() {
                DataProcessor.this.cacheHandler.remove(param);
            }
        });
    }

    /**
     * Passing -1 makes queryDelay2 allocate a new chain id.
     */
    public boolean triggerAction(String action) {
        return this.queryDelay2(action, -1);
    }

    @Override
    public int getEventType() {
        return this.eventType;
    }

    @Override
    public AtomicInteger getDelayCounter() {
        return this.delayCounter;
    }

    @Override
    public ImmFailedCache getFlowController() {
        return this.flowController;
    }

    @Override
    public TaskDispatcher getDataExecutor() {
        return this.executor;
    }

    @Override
    public Converter getCacheDb() {
        return this.converter;
    }

    @Override
    public AnalyticsConfig getAppConfig() {
        return this.appConfig;
    }

    /**
     * Unlike flushCacheChain, this passes true to flushTask and false to cacheFlushTask. Its
     * results go straight to reporter rather than through LimitReportCallback.
     */
    public void flushAllCache() {
        int chainId = this.chainIdCounter.incrementAndGet();
        TaskChain.obtain(this.configHolder, this, this.resolveNetworkState(), this.reporter).setChainName("flushAllCache_" + chainId).addTask(this.taskListener.flushTask(true), this.executor).addTask(this.taskListener.cacheFlushTask(false), this.dispatcher, true)
                .setData("").start();
    }

    @Override
    public TrafficStats getTrafficStats() {
        return this.trafficStats;
    }

    @Override
    public EventAdapter getCacheStore() {
        return this.eventAdapter;
    }

    /**
     * Uses the given chain id as is, even 0 from a message without an Integer param. Its callback
     * can start a delayed query when a limitReport result arrives.
     */
    private void flushCacheChain(int chainId) {
        Reporter callback = (new LimitReportCallback()).setChainId(chainId);
        TaskChain.obtain(this.configHolder, this, this.resolveNetworkState(), callback).setChainName("flushCache_" + chainId).addTask(this.taskListener.flushTask(false), this.executor).addTask(this.taskListener.cacheFlushTask(true), this.dispatcher, true)
                .setData("").start();
    }

    /**
     * Type 10 sums immediate and white cache memory, type 11 gives delay cache memory, and any
     * other type gives 0.
     */
    @Override
    public int getCachedCount(int type) {
        int count = 0;
        switch (type) {
            case 10:
                count = this.immeCache.getMemory() + this.whiteCache.getMemory();
                break;

            case 11:
                count = this.delayCache.getMemory();
                break;

            default:
                break;
        }
        return count;
    }

    /**
     * The callback restarts this method with force set to true and the same chain id while results
     * carry 200 or 201 to 209, so uploads repeat until another code arrives. For example, 205
     * starts another round and 210 ends the loop.
     */
    private void immediateUpload(boolean force, int chainId) {
        Reporter callback = new Reporter() {
            @Override
            public void onReport(Result result) {
                int code = result.getCode();
                if (200 == code || code >= 201 && code <= 209) {
                    DataProcessor.this.immediateUpload(true, chainId);
                }

                DataProcessor.this.reporter.onReport(result);
            }
        };
        // Task order: immediateUploadTask on the executor, uploadTask on the dispatcher,
        // uploadCheckTask on the immediate dispatcher, then uploadAckTask and cacheFlushTask on
        // the dispatcher.
        TaskChain.obtain(this.configHolder, this, this.resolveNetworkState(), callback).setChainName("immeUpload_" + chainId).addTask(this.taskListener.immediateUploadTask(force), this.executor).addTask(this.taskListener.uploadTask(), this.dispatcher).addTask(this.taskListener.uploadCheckTask(), TaskDispatcherFactory.immediateDispatcher(), true).addTask(this.taskListener.uploadAckTask(), this.dispatcher, true).addTask(this.taskListener.cacheFlushTask(false), this.dispatcher, true)
                .setData("").start();
    }

    /**
     * Returns false without starting a chain for a null or empty list. Otherwise it returns true
     * as soon as the chain is started, before any task has run.
     */
    boolean processEvents(List<Event> events) {
        if (events != null && events.size() != 0) {
            final int chainId = this.chainIdCounter.incrementAndGet();
            if (Logger.enabled) {
                Logger.debug(this.logTag, "processEvent appId " + this.appId + ", chainId: " + chainId + ", events:" + EventHelper.describeEvents(events));
            }

            Reporter callback = new Reporter() {
                @Override
                public void onReport(Result result) {
                    // For code 2000, if there is no usable network for the configured net type, a
                    // flush is scheduled in 500 ms instead of an upload. With a network, the
                    // immediate upload starts at once with force false.
                    if (2000 == result.getCode()) {
                        if (!NetworkUtils.isAvailable(DataProcessor.this.appConfig.getNetType())) {
                            if (Logger.enabled) {
                                Logger.debug(DataProcessor.this.logTag, "onCbSaveImmeCache, network report is unavailable");
                            }

                            // Only one flush message is kept pending, so a burst of calls within
                            // 500 ms leads to a single flush that carries the first chain id.
                            boolean needsMsg = !DataProcessor.this.handler.hasMessages(3);
                            if (needsMsg) {
                                Message message = DataProcessor.this.handler.obtainMessage(3, chainId);
                                DataProcessor.this.handler.sendMessageDelayed(message, 500L);
                            }
                        } else {
                            DataProcessor.this.immediateUpload(false, chainId);
                        }
                    } else if (1000 == result.getCode()) {
                        StringBuilder sb = new StringBuilder("onCbSaveDelayCache. ");

                        boolean needsDelayMsg = !DataProcessor.this.handler.hasMessages(2);
                        long delayMillis;
                        Message message;
                        if (needsDelayMsg) {
                            message = DataProcessor.this.handler.obtainMessage(2, chainId);
                            delayMillis = DataProcessor.this.appConfig.getDelayMillis();
                            DataProcessor.this.handler.sendMessageDelayed(message, delayMillis);
                            sb.append(" Send report message delay:");
                            sb.append(delayMillis);
                        } else {
                            sb.append(" Has pending report delay message, do NOT resend!");
                        }

                        needsDelayMsg = !DataProcessor.this.handler.hasMessages(3);
                        if (needsDelayMsg) {
                            message = DataProcessor.this.handler.obtainMessage(3, chainId);
                            DataProcessor.this.handler.sendMessageDelayed(message, 500L);
                            sb.append(" Send flush message delay:");
                            sb.append(500L);
                        }

                        if (Logger.enabled) {
                            Logger.debug(DataProcessor.this.logTag, sb.toString());
                        }
                    }

                    // Runs for every code, after any follow-up step has been scheduled.
                    DataProcessor.this.reporter.onReport(result);
                }
            };
            // The process, dispatch and cache tasks all run on the executor, in that order, with
            // the events as input.
            TaskChain.obtain(this.configHolder, this, this.resolveNetworkState(), callback).setChainName("procEvent_" + chainId).addTask(this.taskListener.processTask(), this.executor).addTask(this.taskListener.dispatchTask(), this.executor).addTask(this.taskListener.cacheTask(), this.executor)
                    .setData(events).start();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Gate for delayed uploads. It fails without identifiers, and while delayCounter is not zero
     * it refuses every action except uploadDelayContinue, which is how an ongoing round continues
     * past the gate.
     */
    private boolean queryDelay2(final String action, int preChainId) {
        if (!this.configHolder.hasIdentifiers()) {
            if (Logger.enabled) {
                Logger.warn(this.logTag, "queryDelay() failed!!! has not setIdentifiers() or setOverseaIdentifiers(), eventType: " + this.eventType + ", appId: " + this.appId + ", chainId: " + preChainId);
            }

            return false;
        } else {
            // Ids of 0 or less, such as -1 from triggerAction or 0 from a message without a chain
            // id, get a fresh id.
            if (preChainId <= 0) {
                preChainId = this.chainIdCounter.incrementAndGet();
            }

            final int chainId = preChainId;
            // delayConnections is read only for the log line below.
            int curConnectionCount = this.delayConnections.get();
            int curDelaySendCount = this.delayCounter.get();
            if (curDelaySendCount != 0 && !"uploadDelayContinue".equals(action)) {
                if (Logger.enabled) {
                    Logger.info(this.logTag, "queryDelay , action : " + action + ", appId " + this.appId + ", chainId: " + chainId + " , eventType :  " + this.eventType + " ,this action ignore , still has delay sending count :" + curDelaySendCount);
                }

                return false;
            } else {
                if (Logger.enabled) {
                    Logger.info(this.logTag, "queryDelay , action : " + action + ", appId " + this.appId + ", chainId: " + chainId + " , eventType :  " + this.eventType + " current has delay connection : " + curConnectionCount);
                }

                Reporter callback = new Reporter() {
                    @Override
                    public void onReport(Result result) {
                        // A 1001 result for action uploadDelayContinue runs another query under
                        // the same chain id; a 1004 result carrying an EventSegment schedules that
                        // segment's upload.
                        if ("uploadDelayContinue".equals(result.getAction()) && result.getCode() == 1001) {
                            DataProcessor.this.queryDelay2("uploadDelayContinue", chainId);
                        } else if (result.getCode() == 1004 && result.getData() instanceof EventSegment) {
                            DataProcessor.this.uploadDelayEvents(action, chainId, (EventSegment) result.getData());
                        }

                        DataProcessor.this.reporter.onReport(result);
                    }
                };
                // The query task on the executor receives appConfig.getUpSize() as input; the
                // cache flush and the action-specific query task follow on the dispatcher.
                TaskChain.obtain(this.configHolder, this, this.resolveNetworkState(), callback).setChainName("queryDelay_" + chainId).addTask(this.taskListener.queryDelayTask(), this.executor).addTask(this.taskListener.cacheFlushTask(false), this.dispatcher, true).addTask(this.taskListener.queryDelayTaskFor(action), this.dispatcher, true)
                        .setData(this.appConfig.getUpSize()).start();
                return true;
            }
        }
    }

    /**
     * Posts the upload of one segment to the handler after a delay. After a 200 result it
     * schedules message 4, whose handling calls triggerAction and starts the next query round
     * unless delayed packets are still counted.
     */
    private void uploadDelayEvents(final String action, final int chainId, final EventSegment segment) {
        Reporter callback = new Reporter() {
            @Override
            public void onReport(Result result) {
                // Only one message 4 is kept pending; its delay is getDelayMillis, the same wait
                // used for delayed reports.
                if (result.getCode() == 200 && !DataProcessor.this.handler.hasMessages(4)) {
                    Message message = DataProcessor.this.handler.obtainMessage(4, chainId);
                    long delayMillis = DataProcessor.this.appConfig.getDelayMillis();
                    DataProcessor.this.handler.sendMessageDelayed(message, delayMillis);
                }

                DataProcessor.this.reporter.onReport(result);
            }
        };
        Runnable delayTask = new Runnable() {
            @Override
            public void run() {
                TaskChain.obtain(DataProcessor.this.configHolder, DataProcessor.this, DataProcessor.this.resolveNetworkState(), callback).setChainName("uploadDelay_" + chainId).addTask(DataProcessor.this.taskListener.uploadDelayTask(action), TaskDispatcherFactory.immediateDispatcher(), true).addTask(DataProcessor.this.taskListener.uploadDelayAckTask(action), DataProcessor.this.dispatcher, true)
                        .setData(segment).start();
            }
        };
        // A delay of 0 or less computed from the segment's entities falls back to
        // getDelayRandomMillis.
        long delay = EventHelper.calculateRandomDelayByHolder(segment.entities, this.appConfig);
        if (delay <= 0L) {
            delay = this.appConfig.getDelayRandomMillis();
        }

        if (Logger.enabled) {
            Logger.info(this.logTag, "post uploadDelayEvents after random:" + delay);
        }

        this.handler.postDelayed(delayTask, delay);
    }

    /**
     * Reads the params on the executor and hands them to the callback there; with a null callback
     * the values read are dropped.
     */
    public void requestPierceParams(final PierceParamsCallback callback) {
        this.executor.execute(new Runnable() {
            @Override
            public void run() {
                Map<String, String> params = DataProcessor.this.cacheHandler.getPierceParams();
                if (callback != null) {
                    callback.onPierceParams(params);
                }

            }
        });
    }

    public void requestTraceId(final TraceIdCallback callback) {
        this.executor.execute(new Runnable() {
            @Override
            public void run() {
                // The trace id is fetched with true and delivered to the callback on the
                // executor's thread.
                String traceId = DataProcessor.this.cacheHandler.getTraceId(true);
                if (callback != null) {
                    callback.onTraceId(traceId);
                }

            }
        });
    }

    public void putPierceParam(final String key, final String value) {
        this.executor.execute(new Runnable() {
            @Override
            public void run() {
                DataProcessor.this.cacheHandler.put(key, value);
            }
        });
    }

    @Override
    public ParamsHolder getCacheHandler() {
        return this.cacheHandler;
    }

    /**
     * Type 11 selects delayConnections; 10 and every other value select counter.
     */
    @Override
    public AtomicInteger getCounter(int eventType) {
        AtomicInteger counter;
        switch (eventType) {
            case 10:
                counter = this.counter;
                break;

            case 11:
                counter = this.delayConnections;
                break;

            default:
                counter = this.counter;
                break;
        }
        return counter;
    }

    /**
     * Replaces any pending message 4, which would otherwise wait getDelayMillis, with one that is
     * handled at once.
     */
    @Override
    public void scheduleFlush(String action) {
        if (this.handler.hasMessages(4)) {
            this.handler.removeMessages(4);
        }

        this.handler.sendEmptyMessage(4);
    }

    /**
     * isAllowed takes precedence over type, so allowed events always go to whiteCache whatever
     * their type.
     */
    @Override
    public EventCache<Event> getEventQueue(int type, boolean isAllowed) {
        EventCache<Event> queue;
        if (isAllowed) {
            queue = this.whiteCache;
        } else if (type == 10) {
            queue = this.immeCache;
        } else {
            queue = this.delayCache;
        }

        return queue;
    }

    /**
     * Attached to flush chains so that a limitReport result starts a delayed upload query; every
     * result is then forwarded.
     */
    private class LimitReportCallback extends Reporter {
        int chainId = 0;

        public LimitReportCallback setChainId(int chainId) {
            this.chainId = chainId;
            return this;
        }

        @Override
        public void onReport(Result result) {
            String action = result.getAction();
            if ("limitReport".equals(action)) {
                // With shared reporting, the report is handed to TrackerManager for this app id
                // instead of being queried here.
                if (DataProcessor.this.appConfig.isSharedReport()) {
                    if (Logger.enabled) {
                        Logger.debug(DataProcessor.this.logTag, "limitReport, manualReport from cross report");
                    }

                    TrackerManager.getInstance().manualReport(DataProcessor.this.appId);
                } else {
                    // A chainId still at its default of 0 makes queryDelay2 allocate a new id.
                    DataProcessor.this.queryDelay2(action, this.chainId);
                }
            }

            DataProcessor.this.reporter.onReport(result);
        }
    }

    private class ProcessorHandler extends NamedHandler<Object> {
        private ProcessorHandler(Looper looper) {
            super(looper);
        }

        @Override
        protected String getName2() {
            return "ProcessorHandler";
        }

        /**
         * Message 2 starts a delayed report query, 3 runs a flush under the chain id carried in
         * the message, and 4 starts a scheduled delayed upload query. Any other code returns
         * false.
         */
        @Override
        protected boolean onMessage(int what, Object param) {
            int chainId;
            switch (what) {
                case 2:
                    if (DataProcessor.this.appConfig.isSharedReport()) {
                        if (Logger.enabled) {
                            Logger.debug(DataProcessor.this.logTag, "delay report, manualReport from cross report");
                        }

                        TrackerManager.getInstance().manualReport(DataProcessor.this.appId);
                    } else {
                        // Messages posted by this class carry an Integer chain id; otherwise 0 is
                        // used, which queryDelay2 replaces with a new id.
                        chainId = 0;
                        if (param instanceof Integer) {
                            chainId = ((Integer) param).intValue();
                        }

                        DataProcessor.this.queryDelay2("delayReport", chainId);
                    }

                    return true;

                case 3:
                    // Unlike case 2, a 0 here is passed on as the chain id unchanged.
                    chainId = 0;
                    if (param instanceof Integer) {
                        chainId = ((Integer) param).intValue();
                    }

                    DataProcessor.this.flushCacheChain(chainId);
                    return true;

                case 4:
                    // triggerAction passes -1, so each scheduled round takes a new chain id.
                    DataProcessor.this.triggerAction("uploadDelaySchedule");
                    return true;

                default:
                    return false;
            }
        }
    }
}
