/*
 * Reads the account recovery bundle on whichever thread runs this task. It then posts a second
 * runnable to the MainHandler handler, which copies the openid into UserInfoStore. The copy
 * happens only when the bundle holds an openid.
 */
package com.evmerel.account.base.presenter;

import android.os.Bundle;

import com.evmerel.account.base.data.UserInfoStore;
import com.evmerel.account.base.utils.MainHandler;

/**
 * 缓存openid数据的任务
 */
public class OpenIdCacheTask implements Runnable {

    public OpenIdCacheTask(OpenIdPresenter presenter) {
    }

    @Override
    public void run() {
        AccountRecoveryPresenter recoveryPresenter = new AccountRecoveryPresenter();
        final Bundle accountRecovery = recoveryPresenter.getAccountRecovery();

        MainHandler.getInstance().post(new Runnable() {
            @Override
            public void run() {
                // getAccountRecovery never returns null here, and an absent openid leaves
                // UserInfoStore unchanged.
                if (accountRecovery != null && accountRecovery.containsKey("openid")) {
                    UserInfoStore.getInstance().put("openid", accountRecovery.getString("openid"));
                }
            }
        });
    }
}
