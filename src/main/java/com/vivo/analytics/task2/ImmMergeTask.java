/*
 * Wraps a popped event list into an upload batch together with the entities returned by the flow
 * controller's getMergeEvents. A null or empty list interrupts the task, reports code 210 and
 * returns null instead of a batch.
 */
package com.vivo.analytics.task2;

import com.vivo.analytics.core.event.Event;
import com.vivo.analytics.core.utils.ObjectPool;
import com.vivo.analytics.event.EventEntity;
import com.vivo.analytics.event.UploadBatch;
import com.vivo.analytics.lifecycle.dispatch.Result;

import java.util.List;

public class ImmMergeTask extends BaseTask<List<Event>, UploadBatch>{
    public ImmMergeTask(ObjectPool<BaseTask<List<Event>, UploadBatch>> pool) {
        super(pool, "v-imme-merge", "ImmMergeTask");
    }

    @Override
    protected UploadBatch process(List<Event> input) {
        UploadBatch batch = null;
        if (input == null || input.size() == 0) {
            interrupt("event data is null");
            reporter.report(Result.obtain().fillWithEvents(identifier, input, 210, "event data is null"));
        } else {
            batch = new UploadBatch();
            List<EventEntity> entities = env.getFlowController().getMergeEvents();
            batch.setEvents(input);
            batch.setEntities(entities);
        }
        return batch;
    }
}
