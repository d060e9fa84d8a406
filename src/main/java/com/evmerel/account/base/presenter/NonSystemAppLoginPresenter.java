package com.evmerel.account.base.presenter;

import com.evmerel.account.base.common.absinterface.AccountLoginInterface;

/**
 * Login scheme of other apps on phones with the account app.
 */
public class NonSystemAppLoginPresenter implements AccountLoginInterface {
    public static volatile NonSystemAppLoginPresenter instance;
}
