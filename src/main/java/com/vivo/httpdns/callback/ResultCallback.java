package com.vivo.httpdns.callback;

/**
 * Outcome of an HTTP-DNS server call; exactly one method is called per call.
 */
public interface ResultCallback<T> {

    void succeed(T result);

    /**
     * code is the HTTP status of the last server tried, or -1 when none answered.
     */
    void failed(int code, String msg);
}
