package com.vivo.analytics.network;

/**
 * The outcome of an enqueued {@link Call}.
 */
public interface Callback<T> {
    /**
     * result is the value the call produced.
     */
    void onSuccess(Call<T> call, T result);

    void onFailure(Call<T> call, Throwable t);
}
