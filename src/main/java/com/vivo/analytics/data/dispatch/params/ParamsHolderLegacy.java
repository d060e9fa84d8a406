/*
 * Keeps the pierce params in a plain HashMap with no locking, which holds only because the map is
 * used from a single dispatcher thread. The event hooks do nothing.
 */
package com.vivo.analytics.data.dispatch.params;

import com.vivo.analytics.core.event.Event;

import java.util.HashMap;
import java.util.Map;

/**
 * The holder of the event types that have no traces: it only keeps the pierce params.
 */
public class ParamsHolderLegacy implements ParamsHolder {
    protected final Map<String, String> pierceParams = new HashMap<>();

    @Override
    public void put(String key, String value) {
        // A null key or value is ignored, so the map never holds nulls.
        if (key != null && value != null) {
            pierceParams.put(key, value);
        }
    }

    @Override
    public void remove(String key) {
        pierceParams.remove(key);
    }

    @Override
    public Map<String, String> getPierceParams() {
        // A copy is returned, so changes made by the caller do not reach the cache.
        return new HashMap<>(pierceParams);
    }

    @Override
    public String getTraceId(boolean create) {
        return null;
    }

    @Override
    public void add(Event event) {
    }

    @Override
    public void remove(Event event) {
    }
}
