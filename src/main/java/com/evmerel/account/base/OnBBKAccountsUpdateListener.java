package com.evmerel.account.base;

import android.accounts.OnAccountsUpdateListener;

/**
 * Account changes of the "BBKOnLineService" account type, as AccountManager reports them.
 */
public interface OnBBKAccountsUpdateListener extends OnAccountsUpdateListener {
}
