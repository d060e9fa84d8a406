package com.evmerel.account.base.data;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.Bundle;

/**
 * Reads the fields the account app keeps as user data on its account in the system
 * AccountManager.
 */
public class AccountBundleStore {
    /** The account fields the SDK reads. */
    private static final String[] KEYS = {"openid", "uuid", "vivotoken", "vivoToken", "authtoken", "validateToken",
            "phonenum", "email", "name", "userName", "accountNameType", "encryptPhone", "encryptPhonenum",
            "encryptEmail", "regionCode", "sk", "retrievedinfo", "accountRole"};

    private final Context context;

    public AccountBundleStore(Context context) {
        this.context = context;
    }

    /**
     * The fields of the first account of the type that are set; an empty bundle when there is no
     * such account.
     */
    public Bundle readAccountInfo(String accountType) {
        Bundle bundle = new Bundle();
        AccountManager accountManager = AccountManager.get(context);
        Account[] accounts = accountManager.getAccountsByType(accountType);
        // Only the first account of the type is read; any others are ignored.
        if (accounts.length > 0) {
            for (String key : KEYS) {
                String value = accountManager.getUserData(accounts[0], key);
                // Unset fields are left out of the bundle, so getString on them returns null.
                if (value != null) {
                    bundle.putString(key, value);
                }
            }
        }
        return bundle;
    }
}
