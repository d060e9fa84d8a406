package com.vivo.analytics.internal.report;

import com.vivo.analytics.core.event.Event;

import java.util.List;

/**
 * A piece of the SDK's own telemetry: report() records it, drainEvents turns what was recorded
 * into warn events (and, when merging, clears it).
 */
public interface Warn {
    /**
     * Returns whether the record was kept.
     */
    boolean report();

    List<Event> drainEvents(boolean merge);
}
