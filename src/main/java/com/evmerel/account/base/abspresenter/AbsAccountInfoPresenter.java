package com.evmerel.account.base.abspresenter;

import com.evmerel.account.base.OnRetrievedInfoListener;
import com.evmerel.account.base.listener.UnRegisterble;

/**
 * Presenter base whose retrieveAccountInfo delivers account info to the given listener.
 */
public abstract class AbsAccountInfoPresenter implements UnRegisterble {
    public AbsAccountInfoPresenter() {
    }
    public abstract void retrieveAccountInfo(OnRetrievedInfoListener listener);
}
