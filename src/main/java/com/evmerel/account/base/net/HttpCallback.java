/*
 * Receives a request outcome: a code with an exception, or a code with response text.
 */
package com.evmerel.account.base.net;

public interface HttpCallback {
    void onFailure(int code, Exception exception);

    void onSuccess(int code, String response);
}
