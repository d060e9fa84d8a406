package com.evmerel.account.base;

/**
 * Account info or open token as a JSON string.
 */
public interface OnAccountInfoRemouteResultListener {
    /**
     * The JSON arrives as text, unparsed.
     */
    void onAccountInfoResult(String json);
}
