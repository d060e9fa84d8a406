package com.evmerel.account.base.presenter;

import com.evmerel.account.base.common.absinterface.AccountLoginInterface;

/**
 * Login scheme of system apps on phones with the account app.
 */
public class SystemAppLoginPresenter implements AccountLoginInterface {
    public static volatile SystemAppLoginPresenter instance;
}
