package com.vivo.analytics.database;

/**
 * A pooled object that goes back to its pool.
 */
public interface Recyclable {
    /**
     * Do not use the object after this call; the pool may hand it out again.
     */
    void recycle();
}
