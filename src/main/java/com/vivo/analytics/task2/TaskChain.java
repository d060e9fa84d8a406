/*
 * Pooled, singly linked chain of tasks that each run on their own dispatcher. obtain takes a chain
 * from a shared pool and sets its collaborators, and addTask appends each task by linking it after
 * the current tail. setData supplies the input, and start submits that input to the head task
 * once. reset clears every field, so a recycled chain carries nothing over.
 */
package com.vivo.analytics.task2;

import com.vivo.analytics.internal.AppConfigHolder;
import com.vivo.analytics.internal.log.Logger;
import com.vivo.analytics.data.dispatch.executor.TaskDispatcher;
import com.vivo.analytics.core.utils.ObjectPool;
import com.vivo.analytics.data.dispatch.ResultDispatcher;
import com.vivo.analytics.visual.Reporter;
import com.vivo.analytics.warn.DataWarnHelper.DataWarnReporter;

public final class TaskChain extends ObjectPool.PooledObject<TaskChain> {

    private static final String TAG = "Chain";
    private static final ObjectPool<TaskChain> POOL = new ObjectPool<>(1,3,"Chain", new ObjectPool.Factory<TaskChain>() {
        @Override
        public TaskChain create() {
            return new TaskChain();
        }
    });

    private AppConfigHolder config;
    private ResultDispatcher resultDispatcher;
    /**
     * head is the first task added and receives the data on start; tail is only used to link the
     * next added task.
     */
    private BaseTask head;//构造，从头到尾
    private BaseTask tail;//尾部
    private Object data;
    private String chainName;
    private int priority = 0;
    private DataWarnReporter warnReporter;

    private Reporter reporter;

    /**
     * Guards start, so the data is submitted to the head at most once until reset or
     * setStarted(false).
     */
    private boolean started;

    /**
     * Acquires a pooled chain and sets its collaborators; tasks, data and a name are set
     * afterwards, and recycle returns it to the pool.
     */
    public static TaskChain obtain(AppConfigHolder config, ResultDispatcher dispatcher,
                                   DataWarnReporter warnReporter, Reporter reporter) {
        TaskChain chain = POOL.acquire();
        chain.config = config;
        chain.resultDispatcher = dispatcher;
        chain.reporter = reporter;
        chain.warnReporter = warnReporter;
        return chain;
    }


    private String getTypeTag() {
        return TaskChain.typeCodeOf(resultDispatcher);
    }

    public static void trimPool(int target) {
        POOL.trim(target);
    }

    public static void clearPool() {
        POOL.clear();
    }


    @Override
    protected void reset() {
        this.head = null;
        this.tail = null;
        this.data = null;
        this.chainName = null;
        this.priority = 0;
        this.started = false;
        this.config = null;
        this.resultDispatcher = null;
        this.warnReporter = null;
        this.reporter = null;
    }

    public int getPriority() {
        return priority;
    }

    /**
     * Needs a non-null result dispatcher; app id a, event type 102 and name imm give
     * <a_s>Chain_imm.
     */
    public String getDescription() {
        return "<" + resultDispatcher.getAppConfig().getAppId() + "_" + getTypeTag() + ">" + "Chain_" + chainName;
    }

    public DataWarnReporter getWarnReporter() {
        return warnReporter;
    }

    String getChainName() {
        return chainName;
    }

    public ResultDispatcher getResultDispatcher() {
        return resultDispatcher;
    }

    public AppConfigHolder getConfig() {
        return config;
    }

    public void recycle() {
        POOL.release(this);
    }

    public void start() {
        if (started) {
            if (Logger.DEBUG) {
                log("already start", false);
            }
            return;
        }
        // A chain with no task or no data stays unstarted, so it can still be completed and
        // started later.
        if (head == null || data == null) {
            if (Logger.DEBUG) {
                log("start failed, illegal state!!! ", true);
            }
            return;
        }
        if (Logger.DEBUG) {
            log("start", false);
        }
        // Marked started before submitting, so a start call made while the head runs returns
        // early.
        setStarted(true);
        // 启动这条处理链
        head.submit(data);
    }

    private TaskChain() {
    }

    public Reporter getReporter() {
        return reporter;
    }

    public TaskChain addTask(BaseTask task, TaskDispatcher dispatcher) {
        return addTask(task, dispatcher, false);
    }

    /**
     * The task is bound to this chain with its dispatcher and cancelled flag; the first task
     * becomes head, and later ones are linked after the previous tail.
     */
    public TaskChain addTask(BaseTask task, TaskDispatcher dispatcher, boolean cancelled) {
        task.setDispatcher(dispatcher).bind(this).setCancelled(cancelled);
        if (head == null) {
            head = task;
        } else {
            tail.setNext(task);
        }
        tail = task;
        return this;
    }

    public TaskChain setPriority(int priority) {
        this.priority = priority;
        return this;
    }

    public TaskChain setData(Object data) {
        this.data = data;
        return this;
    }

    public TaskChain setChainName(String chainName) {
        this.chainName = chainName;
        return this;
    }

    void setStarted(boolean started) {
        this.started = started;
    }

    /**
     * Maps event types 101 to 104 to t, s, m and w; a null dispatcher or any other type gives u.
     */
    public static String typeCodeOf(ResultDispatcher dispatcher) {
        if (dispatcher == null) {
            return "u";
        }
        switch (dispatcher.getEventType()) {
            case 101 :
                return "t";
            case 102 :
                return "s";
            case 103 :
                return "m";
            case 104 :
                return "w";
            default :
                return "u";
        }
    }

    /**
     * Prefixes the description, so it has the same non-null dispatcher requirement.
     */
    private void log(String msg, boolean isError) {
        msg = getDescription() + ": " + msg;
        if (isError) {
            Logger.error(TAG, msg);
        } else {
            Logger.debug(TAG, msg);
        }
    }
}
