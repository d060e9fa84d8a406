/*
 * Turns the account-info HTTP response into one JSON string for the registered listener. onSuccess
 * parses the body and branches on its stat field. With 200, notifySuccess copies changed fields
 * into local account storage through AccountOperator and builds a reply map. With 20002 or 441, a
 * password verification may start on the held activity and the raw body is passed on. Any other
 * stat, and any exception, becomes a stat/msg failure object. Every path ends in callbackResult,
 * so nothing reaches the listener on the calling thread.
 */
package com.evmerel.account.base.presenter;

import android.app.Activity;

import com.evmerel.account.base.BBKAccountManager;
import com.evmerel.account.base.OnAccountInfoRemouteResultListener;
import com.evmerel.account.base.abspresenter.BaseAccountPresenter;
import com.vivo.ic.BaseLib;
import com.evmerel.account.base.net.HttpCallback;
import com.evmerel.account.base.utils.AccountLog;
import com.evmerel.account.base.utils.AccountUtils;
import com.evmerel.account.base.utils.MainHandler;

import java.util.HashMap;

import org.json.JSONObject;

public class AccountInfoResultPresenter extends BaseAccountPresenter implements HttpCallback{
    private static final String TAG = "AccountInfoResultPresenter";

    /**
     * When null, results are still built but dropped at delivery time.
     */
    public OnAccountInfoRemouteResultListener listener;
    /**
     * Sent back as openid unless the response carries an openid that differs from the locally
     * stored one.
     */
    public String defaultOpenid;
    public boolean pendingFlag;
    /**
     * Only read on the 20002/441 branch, together with activity, which must be non-null and not
     * finishing.
     */
    public boolean verifyOnInvalid;
    public Activity activity;

    @Override
    public void unregisterListener() {
        AccountLog.debug(TAG, "unregisterListener");
        listener = null;
    }

    /**
     * The listener is read when the posted runnable runs on the main handler, not when this is
     * called, so unregisterListener in between suppresses the callback.
     */
    public final void callbackResult(final String result) {
        MainHandler.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    AccountLog.debug(TAG, "callBackResult callback");
                    listener.onAccountInfoResult(result);
                }
            }
        });
    }

    /**
     * Produces {"stat":stat,"msg":msg}; if building the JSON throws, the error is only logged and
     * the listener hears nothing.
     */
    public final void notifyFailure(int stat, String msg) {
        AccountLog.debug(TAG, "callBackStat stat:" + stat + ",failed: " + msg);
        try {
            JSONObject resultJson = new JSONObject();
            resultJson.put("stat", stat);
            resultJson.put("msg", msg);
            callbackResult(resultJson.toString());
        } catch (Exception e) {
            AccountLog.errorWithException(TAG, "", e);
        }
    }

    @Override
    public void onFailure(int resultCode, Exception ex) {
        AccountLog.debug(TAG, "callBackFailed failed");
        // resultCode and the exception are ignored, so every transport failure reaches the
        // listener as stat 13 with the same fixed message.
        notifyFailure(13, "网络连接错误");
    }

    @Override
    public void onSuccess(int resultCode, String result) {
        try {
            JSONObject resultObj = new JSONObject(result);
            // optInt gives 0 for a missing or non-numeric stat, which falls to the last branch;
            // optString then gives "" for a missing msg.
            int stat = resultObj.optInt("stat");
            if (stat == 200) {
                notifySuccess(resultObj);
            } else if (stat == 20002 || stat == 441) {
                AccountLog.debug(TAG, "callbackForVivoTokenInvalid");
                if (verifyOnInvalid && activity != null && !activity.isFinishing()) {
                    BBKAccountManager accountManager = BBKAccountManager.getInstance(BaseLib.getContext());
                    // The verification is only started; the listener still receives the original
                    // body on the next line without waiting for it.
                    accountManager.verifyPasswordInfo(1, BaseLib.getContext().getPackageName(), activity, null);
                }
                callbackResult(result);
            } else {
                String msg = resultObj.optString("msg");
                notifyFailure(stat, msg);
            }
        } catch (Exception e) {
            AccountLog.errorWithException(TAG, "", e);
            // A malformed body, or an exception inside notifySuccess, is reported exactly like a
            // network failure (stat 13).
            onFailure(resultCode, e);
        }
    }

    public final void notifySuccess(JSONObject resultObj) {
        AccountLog.debug(TAG, "callBackSuccess");
        // Later non-empty fields overwrite this, so name beats phonenum, which beats email; e.g.
        // email "a@b", phonenum "123", name "" gives username "123".
        String resultName = "";
        String resultEmail = resultObj.optString("email");
        if (AccountUtils.isNotEmpty(resultEmail)) {
            String localEmail = AccountOperator.getOperator().getAccountInfo("email");
            if (!resultEmail.equals(localEmail)) {
                AccountOperator.getOperator().updateAccountInfo("email", resultEmail);
            }
            resultName = resultEmail;
        }
        String resultPhonenum = resultObj.optString("phonenum");
        if (AccountUtils.isNotEmpty(resultPhonenum)) {
            String localPhone = AccountOperator.getOperator().getAccountInfo("phonenum");
            if (!resultPhonenum.equals(localPhone)) {
                AccountOperator.getOperator().updateAccountInfo("phonenum", resultPhonenum);
            }
            resultName = resultPhonenum;
        }
        String resultName1 = resultObj.optString("name");
        if (AccountUtils.isNotEmpty(resultName1)) {
            String localName = AccountOperator.getOperator().getAccountInfo("name");
            if (!resultName1.equals(localName)) {
                AccountOperator.getOperator().updateAccountInfo("name", resultName1);
            }
            resultName = resultName1;
        }
        String resultSk = resultObj.optString("sk");
        if (AccountUtils.isNotEmpty(resultSk)) {
            String localSk = AccountOperator.getOperator().getAccountInfo("sk");
            if (!resultSk.equals(localSk)) {
                AccountOperator.getOperator().updateAccountInfo("sk", resultSk);
            }
        }
        String resultOpenid = resultObj.optString("openid");
        // Example: defaultOpenid "X", stored "Y"; a response of "Z" is saved and returned, but a
        // response of "Y" or "" returns "X".
        String openid = defaultOpenid;
        if (AccountUtils.isNotEmpty(resultOpenid)) {
            String localOpenid = AccountOperator.getOperator().getAccountInfo("openid");
            if (!resultOpenid.equals(localOpenid)) {
                AccountOperator.getOperator().updateAccountInfo("openid", resultOpenid);
                openid = resultOpenid;
            }
        }
        HashMap values = new HashMap();
        values.put("username", resultName);
        values.put("openid", openid);
        // Absent fields go out as empty strings, because optString returns "" rather than null.
        values.put("phonenum", resultPhonenum);
        values.put("email", resultEmail);
        values.put("sk", resultSk);
        // Taken from the operator's current state, not from this response.
        values.put("vivotoken", AccountOperator.getOperator().getvivoToken());
        callbackResult(AccountUtils.jsonEnclose(values).toString());
    }

}
