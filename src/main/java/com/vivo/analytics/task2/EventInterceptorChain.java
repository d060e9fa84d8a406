package com.vivo.analytics.task2;

import com.vivo.analytics.Interceptor;
import com.vivo.analytics.core.event.Event;

import java.util.List;

/**
 * Runs an event through the appId's interceptors in the order they were added; the first that
 * returns null drops it.
 */
final class EventInterceptorChain {
    private EventInterceptorChain() {
    }

    static Event intercept(List<Interceptor> interceptors, Event event) {
        if (interceptors != null) {
            for (Interceptor interceptor : interceptors) {
                // Stops at the first null, so no later interceptor is handed a null event. A null
                // list returns the event unchanged.
                if (event == null) {
                    break;
                }
                event = interceptor.intercept(event);
            }
        }
        return event;
    }
}
