/*
 * Runnable posted by RetrievedInfoPresenter.callBackStat that hands the stat/msg JSON text to the
 * presenter's infoListener.
 */
package com.evmerel.account.base.presenter;

import com.evmerel.account.base.OnRetrievedInfoListener;

/**
 * 通知信息是否完整回调
 */
public class RetrievedInfoCallback implements Runnable {

    public final RetrievedInfoPresenter presenter;
    public final String resultJson;

    public RetrievedInfoCallback(RetrievedInfoPresenter presenter, String resultJson) {
        this.presenter = presenter;
        this.resultJson = resultJson;
    }

    @Override
    public void run() {
        // The listener is read only when the runnable executes, so an unregisterListener before
        // then suppresses delivery.
        OnRetrievedInfoListener listener = this.presenter.infoListener;
        if (listener != null) {
            listener.onRetrievedInfoResult(this.resultJson);
        }
    }
}
