package com.vivo.analytics.data.dispatch.executor;

import com.vivo.analytics.task2.BaseTask;

/**
 * Where the steps of a task chain and other work of the pipeline run.
 */
public interface TaskDispatcher {
    /**
     * Neither method waits for the work to run.
     */
    void dispatch(BaseTask task);

    void execute(Runnable runnable);
}
