/*
 * Gives system apps account access through the system AccountManager. It uses the first account of
 * the "BBKOnLineService" type: it writes that account's user data, removes it, or asks
 * AccountManager to add an account, which starts the account app's login. Reads come from
 * NonSysAccountInfoImpl. The instance is a lazily created singleton.
 */
package com.evmerel.account.base.presenter;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.os.Bundle;

import com.vivo.ic.BaseLib;
import com.evmerel.account.base.utils.AccountLog;

/**
 * The account backend of system apps: it reads the account's fields as NonSysAccountInfoImpl
 * does and may also write them, remove the account, and start the account app's login through
 * AccountManager.
 */
public class AccountOperator extends NonSysAccountInfoImpl {
    private static final String ACCOUNT_TYPE = "BBKOnLineService";
    /**
     * Marked volatile so the double-checked creation in getOperator hands other threads a fully
     * built instance.
     */
    public static volatile AccountOperator operator;

    public static AccountOperator getOperator() {
        if (operator == null) {
            synchronized (AccountOperator.class) {
                if (operator == null) {
                    operator = new AccountOperator();
                }
            }
        }
        return operator;
    }

    private Account getAccount() {
        Account[] accounts = AccountManager.get(BaseLib.getContext()).getAccountsByType(ACCOUNT_TYPE);
        // Only the first account of the type is used. When there is none, the result is null, and
        // updateAccountInfo and removeAccount then do nothing.
        return accounts.length > 0 ? accounts[0] : null;
    }

    @Override
    public void updateAccountInfo(String key, String value) {
        Account account = getAccount();
        if (account != null) {
            AccountManager.get(BaseLib.getContext()).setUserData(account, key, value);
        }
    }

    public void saveVivoToken(String vivoToken) {
        // Stored under "vivotoken", one of the keys AccountBundleStore reads back.
        updateAccountInfo("vivotoken", vivoToken);
    }

    @Override
    public void removeAccount() {
        Account account = getAccount();
        if (account != null) {
            AccountLog.info("AccountOperator", "remove local account");
            AccountManager.get(BaseLib.getContext()).removeAccountExplicitly(account);
        }
    }

    /** Opens the account app's login screen; the account appears in AccountManager once done. */
    @Override
    public void login(String accountName, String password, String appId, Activity activity) {
        // No account name or password is passed. AccountManager gives the type to its
        // authenticator, which shows its own login screen from the activity, and the call returns
        // before login finishes.
        AccountManager.get(BaseLib.getContext()).addAccount(ACCOUNT_TYPE, null, null, null, activity, null, null);
    }

    @Override
    public boolean popUpWinLogin(Activity activity, String appId, String pkgName, int loginType, Bundle extraBundle,
            Bundle optionalBundle) {
        // extraBundle becomes the addAccount options. The returned true only means the request was
        // started, not that login succeeded.
        AccountManager.get(BaseLib.getContext()).addAccount(ACCOUNT_TYPE, null, null, extraBundle, activity, null, null);
        return true;
    }
}
