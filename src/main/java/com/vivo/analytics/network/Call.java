package com.vivo.analytics.network;

/**
 * One request, run on the caller's thread (execute) or in the background (enqueue).
 */
public interface Call<T> {
    T execute();

    /**
     * The outcome reaches callback through onSuccess or onFailure.
     */
    void enqueue(Callback<T> callback);
}
