package com.evmerel.account.base;

/**
 * Whether the account's info is complete, as JSON with stat and msg.
 */
public interface OnRetrievedInfoListener {
    void onRetrievedInfoResult(String json);
}
