/*
 * Overrides info retrieval and listener unregistration with empty bodies, so a listener passed
 * here is never called and nothing is released.
 */
package com.evmerel.account.base.presenteroversea;

import com.evmerel.account.base.OnRetrievedInfoListener;
import com.evmerel.account.base.presenter.RetrievedInfoPresenter;

public class OverseaRetrievedInfoPresenter extends RetrievedInfoPresenter {
 @Override
 public void retrieveAccountInfo(OnRetrievedInfoListener listener) {

 }

    @Override
    public void unregisterListener() {

    }
}
