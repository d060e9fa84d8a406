package com.evmerel.account.base;

/**
 * Open token result as a JSON string.
 */
public interface OnOpentokenResultListener {
    void onOpentokenResult(String json);
}
