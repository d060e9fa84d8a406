package com.evmerel.account.base;

/**
 * Login state answered by the account app, or read locally when it has no command service.
 */
public interface OnAccountsLoginListener {
    /**
     * stat and msg describe the answer; isLogin is the login state itself.
     */
    void onAccountLogin(int stat, boolean isLogin, String msg);
}
