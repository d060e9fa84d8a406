package com.evmerel.account.base;

/**
 * Told whether the account holds a token after each account change.
 */
public interface OnVivoTokenUpdateListener {
    void onVivoTokenUpdate(boolean hasToken);
}
