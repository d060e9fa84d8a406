/*
 * Provides pooled, chainable background tasks that each turn a T into an R and pass it on. bind
 * copies the config, dispatcher, warn reporter and reporter from a TaskChain; setDispatcher and
 * setNext must be called before submit queues the task. run checks the parameter, times process,
 * and returns the task to its pool. It then feeds the result to the next task, inline when that
 * task shares the dispatcher, otherwise through submit. The last task recycles the chain, while
 * interrupt releases every queued successor without running it.
 */
package com.vivo.analytics.task2;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

import com.vivo.analytics.core.utils.ObjectPool;
import com.vivo.analytics.internal.AppConfigHolder;
import com.vivo.analytics.warn.DataWarnHelper;
import com.vivo.analytics.internal.log.Logger;
import com.vivo.analytics.task.ThreadTimer;
import com.vivo.analytics.data.dispatch.ResultDispatcher;
import com.vivo.analytics.data.dispatch.executor.TaskDispatcher;
import com.vivo.analytics.visual.Reporter;

public abstract class BaseTask<T, R> extends ObjectPool.PooledObject<BaseTask<T, R>>
    implements Runnable {
  /**
   * The pool this task is released back to after run or interrupt.
   */
  protected final ObjectPool<BaseTask<T, R>> queue;
  protected final String logTag;
  AppConfigHolder config;
  ResultDispatcher env;
  DataWarnHelper.DataWarnReporter dataCenter;
  TaskChain callback;
  protected String identifier;
  Reporter reporter;
  TaskListener listener;
  String requestId;
  private String taskName;
  private final ThreadTimer stopwatch;
  /**
   * Successor in the chain; null marks the last task.
   */
  private volatile BaseTask next;
  private TaskDispatcher dispatcher;
  private boolean cancelled;
  private T value;

  BaseTask(ObjectPool<BaseTask<T, R>> sPool, String taskName) {
    this(sPool, taskName, "Task");
  }

  BaseTask(ObjectPool<BaseTask<T, R>> sPool, String name, String tag) {
    queue = sPool;
    taskName = name;
    logTag = tag;
    stopwatch = new ThreadTimer();
  }

  private Class getResultClass() {
    return resolveTypeArg(1);
  }

  private Class getParamClass() {
    return resolveTypeArg(0);
  }

  public BaseTask setDispatcher(TaskDispatcher dispatcher) {
    this.dispatcher = dispatcher;
    return this;
  }

  @Override
  protected void reset() {
    callback = null;
    listener = null;
    stopwatch.reset();
    this.next = null;
    dispatcher = null;
    value = null;
    config = null;
    env = null;
    dataCenter = null;
    cancelled = false;
    requestId = null;
    reporter = null;
    identifier = null;
  }

  protected String getLogPrefix() {
    // With DEBUG on this needs bind to have set callback.
    return Logger.DEBUG ? (callback.getDescription() + "_" + logTag + ": ") : "";
  }

  public String getTaskName() {
    return taskName;
  }

  void cancel() {
    interrupt("");
  }

  protected abstract R process(T params);

  @Override
  public void run() {
    final String logPrefix = getLogPrefix();
    // A null parameter stops the chain here: the task is neither timed nor released, and no
    // successor runs.
    if (value == null) {
      if (Logger.DEBUG) {
        log("illegal state: null params!!!", logPrefix, true);
      }
      return;
    }
    if (!checkParamType(value)) {
      if (Logger.DEBUG) {
        log(
            "illegal state, params type: "
                + value.getClass().getName()
                + ",require type: "
                + getParamClass().getName(),
            logPrefix,
            true);
      }
      return;
    }
    stopwatch.start(taskName);
    // Recomputed on each run; it becomes an empty string when there is no result dispatcher, while
    // bind uses "null".
    identifier = null != env ? env.getAppConfig().getAppId() : "";
    R ret = process(value);
    stopwatch.stop();
    // Successor, dispatcher and chain are copied into locals before this task is released, because
    // reset clears those fields.
    BaseTask next = this.next;
    TaskDispatcher dispatcher = this.dispatcher;
    TaskChain back = this.callback;
    queue.release(this);
    if (next != null) {
      if (next.dispatcher == dispatcher) {
        // Same dispatcher: run the next task directly on this thread.
        next.value = ret;
        // Runs on the current thread, so a long run of tasks sharing a dispatcher nests run calls
        // on one stack.
        next.run();
      } else {
        next.submit(ret);
      }
    } else {
      if (Logger.DEBUG) {
        // back.getDescription() is called before the null check below, so with DEBUG on a missing
        // callback throws here.
        log(" complete", back.getDescription(), false);
      }
      if (back != null) {
        back.recycle();
      }
    }
  }

  private boolean checkParamType(T params) {
    // Type checks apply only in strict mode; otherwise any non-null parameter is accepted.
    if (!Logger.isStrictMode()) {
      return true;
    }
    return getParamClass().isInstance(params);
  }

  private boolean checkResultType(R result) {
    if (!Logger.isStrictMode()) {
      return true;
    }
    return getResultClass().isInstance(result);
  }

  void interrupt(String reason) {
    if (Logger.DEBUG) {
      log("interrupt: " + reason, getLogPrefix(), false);
    }
    BaseTask next = this.next;
    // Each successor goes back to its own pool; this task itself is not released here.
    while (next != null) {
      BaseTask ele = next;
      next = next.next;
      ele.queue.release(ele);
    }
    this.next = null;
  }

  void setCancelled(boolean cancelled) {
    this.cancelled = cancelled;
  }

  public BaseTask bind(TaskChain listener) {
    callback = listener;
    this.config = listener.getConfig();
    this.env = listener.getResultDispatcher();
    this.dataCenter = listener.getWarnReporter();
    this.reporter = listener.getReporter();
    identifier = this.env != null ? this.env.getAppConfig().getAppId() : "null";
    return this;
  }

  void setNext(BaseTask next) {
    this.next = next;
  }

  public void submit(T params) {
    value = params;
    // Requires setDispatcher first; the dispatcher later calls run with this parameter.
    dispatcher.dispatch(this);
  }

  private void log(String msg, String prefix, boolean isError) {
    String content = prefix + msg;
    if (isError) {
      Logger.error(logTag, content);
    } else {
      Logger.debug(logTag, content);
    }
  }

  private Class resolveTypeArg(int argPos) {
    final Type type = getClass().getGenericSuperclass();
    Class ret;
    if (type instanceof ParameterizedType) {
      Type t;
      t = ((ParameterizedType) type).getActualTypeArguments()[argPos];
      if (t instanceof ParameterizedType) {
        t = ((ParameterizedType) t).getRawType();
        if (t instanceof Class) {
          ret = (Class) t;
          return ret;
        }
      }
    }
    ret = Object.class;
    return ret;
  }
}
