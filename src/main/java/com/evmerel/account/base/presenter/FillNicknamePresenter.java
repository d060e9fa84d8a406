/*
 * Handles the HTTP reply to a nickname configuration request and reduces it to a success flag plus
 * a content string for an OnNicknameConfigListener. Every outcome goes through callBackResult: a
 * transport failure, a parse error, a non-zero code or a switched-off bizSwitch. callBackResult
 * posts the delivery to the MainHandler handler.
 */
package com.evmerel.account.base.presenter;

import android.os.Handler;

import com.evmerel.account.base.abspresenter.BasePresenterB;
import com.evmerel.account.base.listener.OnNicknameConfigListener;
import com.evmerel.account.base.net.HttpCallback;
import com.evmerel.account.base.utils.AccountLog;
import com.evmerel.account.base.utils.MainHandler;

import org.json.JSONObject;

public class FillNicknamePresenter extends BasePresenterB implements HttpCallback {

    public String nicknameContent;
    public String phoneOrNickname;
    public OnNicknameConfigListener nicknameListener;

    @Override
    public void onFailure(int responseCode, Exception e) {
        callBackResult(false, "");
    }

    @Override
    public void unregisterListener() {
        AccountLog.debug("FillNicknamePresenter", "unregisterListener");
        nicknameListener = null;
    }

    @Override
    public void onSuccess(int i, String result) {
        AccountLog.debug("FillNicknamePresenter", "FillNicknameRequest respond success");
        try {
            //满足code=0且data.bizSwitch=true时回调content内容
            JSONObject errorResp = new JSONObject(result);
            // A missing data or content object, or malformed JSON, ends either in the catch or
            // past this if. In both cases the result is callBackResult(false, "").
            if (errorResp.optInt("code") == 0) {
                JSONObject dataResp = errorResp.optJSONObject("data");
                if (dataResp.optBoolean("bizSwitch")) {
                    callBackResult(true, dataResp.optJSONObject("content").toString());
                    return;
                }
            }
        } catch (Exception e) {
            AccountLog.errorWithException("FillNicknamePresenter", "", e);
        }
        callBackResult(false, "");
    }


    /**
     * The listener is read inside the posted runnable, so calling unregisterListener before the
     * post runs suppresses the callback.
     */
    public final void callBackResult(final boolean success, final String content) {
        Handler handler = MainHandler.getInstance();
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (nicknameListener != null) {
                    AccountLog.debug("FillNicknamePresenter", "callBackResult callback");
                    nicknameListener.onNicknameConfigResult(success, content);
                }
            }
        });
    }
}
