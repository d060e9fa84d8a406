/*
 * Stops events that the app config forbids. If the whole app is forbidden, the task is interrupted
 * and every input event is reported with 402. Otherwise each event is registered with the app
 * config, and the events it restricts are removed from the input list in place and reported
 * together with 408. The same list object is returned.
 */
package com.vivo.analytics.task2;

import com.vivo.analytics.internal.log.Logger;
import com.vivo.analytics.core.event.Event;
import com.vivo.analytics.core.event.EventHelper;
import com.vivo.analytics.core.utils.ObjectPool;
import com.vivo.analytics.lifecycle.dispatch.Result;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ForbidTask extends BaseTask<List<Event>, List<Event>>{

    ForbidTask(ObjectPool<BaseTask<List<Event>, List<Event>>> pool) {
        super(pool, "v-event-forbid", "CheckForbidTask");
    }

    @Override
    protected List<Event> process(List<Event> input) {
        if (env.getAppConfig().isForbid()) {
            String msg = "appId " + identifier + " is forbidden !";
            interrupt(msg);
            if (Logger.DEBUG) {
                msg += " events:" + input;
            }
            reporter.report(Result.obtain().fillWithEvents(identifier, input, 402, msg));
        } else {
            List<Event> removeList = new ArrayList<>();
            for (Iterator<Event> iterator = input.iterator(); iterator.hasNext();) {
                Event event = iterator.next();
                // Every event is registered, including the ones then removed.
                env.getAppConfig().addEventConfig(event);
                if (EventHelper.isConfigRestricted(event)) {
                    iterator.remove();
                    removeList.add(event);
                }
            }
            if (!removeList.isEmpty()) {
                String msg = "these events have been forbidden !";
                if (Logger.DEBUG) {
                    msg += " forbid events:" + removeList;
                }
                reporter.report(Result.obtain().fillWithEvents(identifier, removeList, 408, msg));
            }
        }
        return input;
    }
}
