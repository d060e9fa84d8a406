/*
 * Registers a TokenResultListener for the presenter with EncryptUtils and then asks the account
 * app for its account data. GetAccountInfoAidlManager turns that data into JSON for EncryptUtils'
 * listeners.
 */
package com.evmerel.account.base.presenter;

import android.app.Activity;

import com.evmerel.account.base.BBKAccountManager;
import com.evmerel.account.base.manager.EncryptUtils;
import com.evmerel.account.base.manager.GetAccountInfoAidlManager;

/**
 * Fetches the account's token from the account app and hands it to the presenter for validation.
 */
public class ValidateTokenRunnable implements Runnable {
    public final ValidateTokenPresenter presenter;
    public final String openId;

    public ValidateTokenRunnable(ValidateTokenPresenter presenter, Activity activity, String appId, String openId) {
        this.presenter = presenter;
        this.openId = openId;
    }

    @Override
    public void run() {
        // The listener is added before the request, so a reply that arrives at once is not missed.
        EncryptUtils.getInstance().addListener(new TokenResultListener(presenter, 0, openId));
        BBKAccountManager.getInstance().getAccountData(new GetAccountInfoAidlManager());
    }
}
