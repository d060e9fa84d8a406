package com.evmerel.account.base.passport;

import com.evmerel.account.base.common.absinterface.AccountLoginInterface;

/**
 * Stand-in for the passport sign-in SDK's login scheme, used on phones without the account app.
 * The SDK is not available here, so it opens no sign-in screen.
 */
public class PassportLoginPresenter implements AccountLoginInterface {
    private static final PassportLoginPresenter INSTANCE = new PassportLoginPresenter();

    public static PassportLoginPresenter getInstance() {
        return INSTANCE;
    }
}
