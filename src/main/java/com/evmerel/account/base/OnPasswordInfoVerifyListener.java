package com.evmerel.account.base;

/**
 * Password check result as a JSON string carrying stat and msg.
 */
public interface OnPasswordInfoVerifyListener {
    void onPasswordInfoVerifyResult(String json);
}
