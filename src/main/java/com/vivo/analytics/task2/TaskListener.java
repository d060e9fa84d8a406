/*
 * Hands out the pooled steps of the event task chains. Every step type has its own ObjectPool in
 * SHARED_MODE. Each accessor acquires a task, points it back to this listener and stamps a request
 * id. Only the three delayed steps after the pop get a caller's action as that id, and the flush,
 * cache-flush and immediate-pop steps also get a flag. create is the exception, building a new
 * unpooled TaskRunner on every call.
 */
package com.vivo.analytics.task2;

import com.vivo.analytics.core.event.Event;
import com.vivo.analytics.core.utils.ObjectPool;
import com.vivo.analytics.data.dispatch.ResultDispatcher;
import com.vivo.analytics.event.EventSegment;
import com.vivo.analytics.event.UploadBatch;

import java.util.List;
import java.util.function.Function;

/**
 * Hands out the pooled steps of the task chains, each named for its place in a chain:
 * recording (check forbidden, init, route to caches), flushing caches to storage, immediate
 * upload (pop, merge, upload, handle result), retry of failed immediate events, and the delayed
 * upload (pop, query, upload, update storage).
 */
public final class TaskListener {
    /**
     * Passed as the size of all sixteen pools built by pool(); what it bounds is decided by
     * ObjectPool.
     */
    private static final int POOL_SIZE = 2;

    /**
     * Each pool's type arguments give its step's input and output, so consecutive steps fit
     * together; for example popAll turns a String into a List<Event>, which storage takes and
     * turns into an Integer.
     */
    private final ObjectPool<BaseTask<List<Event>, List<Event>>> forbidPool = pool("forbid", ForbidTask::new);
    private final ObjectPool<BaseTask<List<Event>, List<Event>>> initPool = pool("init", EventInitTask::new);
    private final ObjectPool<BaseTask<List<Event>, Object>> filterPool = pool("filter", FilterTask::new);
    private final ObjectPool<BaseTask<String, List<Event>>> popAllPool = pool("popAll", PopAllCacheTask::new);
    private final ObjectPool<BaseTask<List<Event>, Integer>> storagePool = pool("storage", StorageTask::new);
    private final ObjectPool<BaseTask<String, List<Event>>> immPopPool = pool("immPop", ImmEventPopTask::new);
    private final ObjectPool<BaseTask<List<Event>, UploadBatch>> mergePool = pool("immMerge", ImmMergeTask::new);
    private final ObjectPool<BaseTask<UploadBatch, UploadBatch>> immUploadPool = pool("immUpload", ImmUploadTask::new);
    private final ObjectPool<BaseTask<UploadBatch, List<Event>>> immResultPool = pool("immResult", ImmResultHandleTask::new);
    private final ObjectPool<BaseTask<String, UploadBatch>> retryPool = pool("retry", ImmRetryTask::new);
    private final ObjectPool<BaseTask<UploadBatch, UploadBatch>> retryUploadPool = pool("retryUpload", ImmRetryUploadTask::new);
    private final ObjectPool<BaseTask<UploadBatch, UploadBatch>> retryResultPool = pool("retryResult", ImmRetryResultHandleTask::new);
    private final ObjectPool<BaseTask<Integer, List<Event>>> delayPopPool = pool("delayPop", DelayPopTask::new);
    private final ObjectPool<BaseTask<Integer, EventSegment>> queryPool = pool("query", QueryTask::new);
    private final ObjectPool<BaseTask<EventSegment, EventSegment>> delayUploadPool = pool("delayUpload", DelayUploadTask::new);
    private final ObjectPool<BaseTask<EventSegment, Object>> updatePool = pool("update", UpdateStorageTask::new);

    /**
     * Unchecked because Java cannot create an array of a generic type, so a raw ObjectPool array
     * is used.
     */
    @SuppressWarnings("unchecked")
    private static <T, R> ObjectPool<BaseTask<T, R>> pool(String name, Function<ObjectPool<BaseTask<T, R>>, BaseTask<T, R>> maker) {
        // The one-element array lets the factory lambda reach the pool still being built, since a
        // local variable cannot be read inside its own initializer; each task maker creates is
        // thus given the pool it belongs to.
        ObjectPool<BaseTask<T, R>>[] self = new ObjectPool[1];
        self[0] = new ObjectPool<>(ObjectPool.SHARED_MODE, POOL_SIZE, name, () -> maker.apply(self[0]));
        return self[0];
    }

    /**
     * T is inferred from the assignment, for example PopAllCacheTask in flushTask, so the cast
     * fails with ClassCastException if the pool holds another type. listener and requestId are
     * written on every take, replacing whatever a reused task kept from its last run.
     */
    private <T extends BaseTask<?, ?>> T take(ObjectPool<? extends BaseTask<?, ?>> pool, String requestId) {
        @SuppressWarnings("unchecked")
        T task = (T) pool.acquire();
        task.listener = this;
        task.requestId = requestId;
        return task;
    }

    public BaseTask processTask() {
        return take(forbidPool, null);
    }

    public BaseTask dispatchTask() {
        return take(initPool, null);
    }

    public BaseTask cacheTask() {
        return take(filterPool, null);
    }

    /**
     * forceUpload is assigned on every take, so a reused task never keeps the value from its
     * previous use.
     */
    public BaseTask flushTask(boolean forceUpload) {
        PopAllCacheTask task = take(popAllPool, null);
        task.forceUpload = forceUpload;
        return task;
    }

    public BaseTask cacheFlushTask(boolean forceUpload) {
        StorageTask task = take(storagePool, null);
        task.forceUpload = forceUpload;
        return task;
    }

    /**
     * holdsSlot is assigned on every take, for the same reason as forceUpload above.
     */
    public BaseTask immediateUploadTask(boolean holdsSlot) {
        ImmEventPopTask task = take(immPopPool, null);
        task.holdsSlot = holdsSlot;
        return task;
    }

    public BaseTask uploadTask() {
        return take(mergePool, null);
    }

    public BaseTask uploadCheckTask() {
        return take(immUploadPool, null);
    }

    public BaseTask uploadAckTask() {
        return take(immResultPool, null);
    }

    public BaseTask retryTask() {
        return take(retryPool, null);
    }

    public BaseTask retryStepTask() {
        return take(retryUploadPool, null);
    }

    public BaseTask retryFlushTask() {
        return take(retryResultPool, null);
    }

    public BaseTask queryDelayTask() {
        return take(delayPopPool, null);
    }

    /**
     * The action becomes the task's requestId; the steps before this one run with a null
     * requestId.
     */
    public BaseTask queryDelayTaskFor(String action) {
        return take(queryPool, action);
    }

    public BaseTask uploadDelayTask(String action) {
        return take(delayUploadPool, action);
    }

    public BaseTask uploadDelayAckTask(String action) {
        return take(updatePool, action);
    }

    /**
     * The step that prepares the chain's store before events are stored in it or read from it.
     */
    public TaskRunner create(ResultDispatcher env, TaskChain chain, String requestId) {
        // Not taken from a pool: each call builds a runner from the chain's config and reporter
        // plus the given dispatcher and requestId.
        return new TaskRunner(chain.getConfig(), env, chain.getReporter(), requestId);
    }
}
