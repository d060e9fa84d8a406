package com.evmerel.account.base;

/**
 * The account app's account data: user name, openid, vivotoken and whether someone is logged in.
 */
public interface OnAccountDataListener {
    /**
     * isLogin is true when the account bundle holds an openid.
     */
    void onAccountInfo(String userName, String openid, String vivotoken, boolean isLogin);
}
