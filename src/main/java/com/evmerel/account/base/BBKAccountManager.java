package com.evmerel.account.base;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.evmerel.account.base.data.AccountBundleStore;
import com.evmerel.account.base.proxy.AccountManagerProxy;
import com.evmerel.account.base.utils.AccountLog;
import com.evmerel.account.base.utils.AccountUtils;
import com.evmerel.account.base.utils.ExecutorHolder;
import com.evmerel.account.base.utils.MainHandler;
import com.vivo.ic.BaseLib;

/**
 * The SDK's entry point: login state and identity of the account, served by the backend
 * AccountManagerProxy selected, plus the account app's data, its password screen and account
 * change notifications.
 */
public class BBKAccountManager {
    private static final String ACCOUNT_TYPE = "BBKOnLineService";
    /**
     * volatile keeps the double-checked lock in getInstance from publishing an instance that is
     * only half built.
     */
    public static volatile BBKAccountManager instance;

    /** Starts the SDK on the first call; AccountSdkInitHelper itself uses the no-context form. */
    public static BBKAccountManager getInstance(Context context) {
        if (!AccountSdkInitHelper.isInited) {
            synchronized (BBKAccountManager.class) {
                // Checked again under the lock so that two threads arriving together do not both
                // run init.
                if (!AccountSdkInitHelper.isInited) {
                    AccountSdkInitHelper.init(context);
                }
            }
        }
        return getInstance();
    }

    public static BBKAccountManager getInstance() {
        if (instance == null) {
            synchronized (BBKAccountManager.class) {
                if (instance == null) {
                    instance = new BBKAccountManager();
                }
            }
        }
        return instance;
    }

    public boolean isLogin() {
        return AccountManagerProxy.getInstance().isLogin();
    }

    public String getOpenid() {
        return AccountManagerProxy.getInstance().getOpenid();
    }

    public String getUuid() {
        return AccountManagerProxy.getInstance().getUuid();
    }

    public String getvivoToken() {
        return AccountManagerProxy.getInstance().getvivoToken();
    }

    /**
     * Reads the account app's account off the main thread and hands user name, openid, vivotoken
     * and the login state to the listener on the main thread.
     */
    public void getAccountData(final OnAccountDataListener listener) {
        ExecutorHolder.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                // The read runs on the executor, off the main thread.
                final Bundle account = new AccountBundleStore(BaseLib.getContext()).readAccountInfo(ACCOUNT_TYPE);
                MainHandler.getInstance().post(new Runnable() {
                    @Override
                    public void run() {
                        // The name key depends on isAccountSupportedExtrasData; the login flag is
                        // whether the bundle holds an openid.
                        listener.onAccountInfo(account.getString(AccountUtils.isAccountSupportedExtrasData() ? "userName" : "name"),
                                account.getString("openid"), account.getString("vivotoken"), account.containsKey("openid"));
                    }
                });
            }
        });
    }

    /**
     * Opens the account app's password screen for the logged-in account; the listener, when given,
     * gets stat 200 once the password is confirmed and 400 otherwise.
     */
    public void verifyPasswordInfo(int type, String pkgName, Activity activity,
            final OnPasswordInfoVerifyListener listener) {
        AccountManager accountManager = AccountManager.get(BaseLib.getContext());
        Account[] accounts = accountManager.getAccountsByType(ACCOUNT_TYPE);
        // With no account the method returns and the listener is never called.
        if (accounts.length == 0) {
            AccountLog.error("BBKAccountManager", "verifyPasswordInfo: no account");
            return;
        }
        Bundle options = new Bundle();
        options.putInt("verifyType", type);
        options.putString("pkgName", pkgName);
        // Only the first account of the type is confirmed; with a null handler, the callback runs
        // on the main thread.
        accountManager.confirmCredentials(accounts[0], options, activity, new AccountManagerCallback<Bundle>() {
            @Override
            public void run(AccountManagerFuture<Bundle> future) {
                if (listener == null) {
                    return;
                }
                boolean confirmed = false;
                try {
                    // Any failure, including cancellation, counts as unconfirmed and yields stat
                    // 400.
                    confirmed = future.getResult().getBoolean(AccountManager.KEY_BOOLEAN_RESULT);
                } catch (Exception e) {
                    AccountLog.errorWithException("BBKAccountManager", "verifyPasswordInfo", e);
                }
                listener.onPasswordInfoVerifyResult(confirmed ? "{\"stat\":\"200\"}" : "{\"stat\":\"400\"}");
            }
        }, null);
    }

    public void registBBKAccountsUpdateListener(OnBBKAccountsUpdateListener listener) {
        // With updateImmediately false the listener fires only on later changes, and only for this
        // account type.
        AccountManager.get(BaseLib.getContext())
                .addOnAccountsUpdatedListener(listener, null, false, new String[]{ACCOUNT_TYPE});
    }
}
