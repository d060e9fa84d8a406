/*
 * Interprets the reply to an account photo request. A stat of 200 yields the avatar URL through
 * PhotoLoadCallback, and any other stat yields an error through callBackError. Both kinds of
 * callback are posted to the MainHandler handler and check photoListener only when they run, so
 * unregisterListener also stops pending deliveries.
 */
package com.evmerel.account.base.presenter;

import android.os.Handler;

import com.evmerel.account.base.OnAccountPhotoDataListener;
import com.evmerel.account.base.abspresenter.BasePresenterC;
import com.evmerel.account.base.net.HttpCallback;
import com.evmerel.account.base.utils.AccountLog;
import com.evmerel.account.base.utils.MainHandler;

import org.json.JSONObject;

public class GetAccountPhotoPresenter extends BasePresenterC implements HttpCallback {

    public OnAccountPhotoDataListener photoListener;

    /**
     * 网络请求返回失败
     *
     * @param errorNo  错误码
     * @param errorMsg 异常信息
     */
    @Override
    public void onFailure(int errorNo, Exception errorMsg) {
        // Transport failures are reported with the fixed stat 13 and a network-connection-error
        // message. The same pair is used when the reply cannot be parsed.
        callBackError(13, "网络连接错误");
    }

    public final void callBackError(final int stat, final String msg) {
        Handler handler = MainHandler.getInstance();
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (photoListener != null) {
                    AccountLog.debug("GetAccountPhotoPresenter", "callBackResult callback");
                    photoListener.onPhotoError(stat, msg);
                }
            }
        });

    }

    @Override
    public void unregisterListener() {
        this.photoListener = null;
    }

    @Override
    public void onSuccess(int i, String result) {
        AccountLog.debug("GetAccountPhotoPresenter", "GetAccountPhotoRequest respond success");
        try {
            JSONObject obj = new JSONObject(result);
            int stat = obj.optInt("stat");
            // A reply without stat reads as 0, so it goes to callBackError with its msg, or with
            // an empty string when msg is missing.
            if (stat != 200) {
                String msg = obj.optString("msg");
                callBackError(stat, msg);
            } else {
                String avatarUrl = obj.optString("avatarURL");
                Handler handler = MainHandler.getInstance();
                handler.post(new PhotoLoadCallback(this, stat, avatarUrl));
            }
        } catch (Exception e) {
            AccountLog.errorWithException("GetAccountPhotoPresenter", "", e);
            callBackError(13, "网络连接错误");
        }

    }
}
