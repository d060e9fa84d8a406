package com.vivo.analytics.core.utils;

/**
 * Where the SDK's persisted records are kept: the database (file) name they share.
 */
public interface StoreConfig {
    /**
     * Records given the same name share one store.
     */
    String getDatabase();
}
