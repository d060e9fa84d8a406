/*
 * Abstract presenter whose requestOpenToken takes a password-verify flag, an Activity, an app id
 * and a result listener, together with the UnRegisterble contract.
 */
package com.evmerel.account.base.abspresenter;

import android.app.Activity;

import com.evmerel.account.base.OnOpentokenResultListener;
import com.evmerel.account.base.listener.UnRegisterble;

public abstract class AbsOpenTokenPresenter implements UnRegisterble {
    public abstract void requestOpenToken(final boolean needVerifyPwd, final Activity fragmentActivity, String appId, final OnOpentokenResultListener listener);
}
