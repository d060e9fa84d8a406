/*
 * Runnable posted by GetAccountPhotoPresenter.onSuccess for a stat of 200. When run, it passes
 * that stat and the avatar URL to the presenter's photoListener.
 */
package com.evmerel.account.base.presenter;

import com.evmerel.account.base.utils.AccountLog;

/**
 * 头像加载回调
 */
public class PhotoLoadCallback implements Runnable {

    public final GetAccountPhotoPresenter presenter;
    public final int stat;
    public final String avatarUrl;

    public PhotoLoadCallback(GetAccountPhotoPresenter presenter, int stat, String avatarUrl) {
        this.presenter = presenter;
        this.stat = stat;
        this.avatarUrl = avatarUrl;
    }

    @Override
    public void run() {
        // The listener is read at run time, so unregistering between the post and the run drops
        // the result.
        if (this.presenter.photoListener != null) {
            AccountLog.debug("GetAccountPhotoPresenter", "callBackResult callback");
            this.presenter.photoListener.onPhotoLoad(this.stat, this.avatarUrl);
        }
    }
}
