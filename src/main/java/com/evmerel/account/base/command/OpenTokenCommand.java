/*
 * Gets an open token and flattens the reply into JSON text for the listener: the token, username
 * and openid on stat 200, otherwise stat and msg, after first starting password verification when
 * that is asked for.
 */
package com.evmerel.account.base.command;

import android.app.Activity;
import android.os.Bundle;

import com.evmerel.account.base.BBKAccountManager;
import com.evmerel.account.base.OnAccountInfoRemouteResultListener;
import com.vivo.ic.BaseLib;
import com.evmerel.account.base.utils.AccountLog;
import com.evmerel.account.base.utils.AccountUtils;

import java.lang.ref.WeakReference;
import java.util.HashMap;

// 获取openToken
public class OpenTokenCommand extends CommandBase {
    public OnAccountInfoRemouteResultListener mListener;
    /**
     * Stays false unless an activity was passed, so forceVerify true with a null activity never
     * triggers verification.
     */
    public boolean forceVerify = false;
    public WeakReference<Activity> activityRef;

    public OpenTokenCommand(boolean forceVerify, Activity activity, OnAccountInfoRemouteResultListener listener) {
        if(activity != null) {
            this.forceVerify = forceVerify;
            activityRef = new WeakReference<>(activity);
        }

        mListener = listener;
    }

    @Override
    public void appendParams(Bundle bundle) {
        // 这里无参数
    }

    @Override
    public void onCallBack(String commandID, Bundle result) {
        // A missing stat reads as 0 and is treated as failure, producing stat "0" in the JSON.
        int stat = result.getInt("stat", 0);
        AccountLog.debug(tag, "callBack commandID:" + commandID + ", stat : " + stat);
        HashMap<String, String> hashMap = new HashMap<String, String>();
        // 200
        if (stat == 200) {
            hashMap.put("opentoken", result.getString("opentoken"));
            hashMap.put("username", result.getString("username"));
            hashMap.put("openid", result.getString("openid"));
        } else {
            // 20002时按需校验密码
            if (stat == 20002 && forceVerify) {
                // Verification starts only while the activity is still referenced and not
                // finishing, and its result callback is null.
                if (activityRef != null && activityRef.get() != null && !activityRef.get().isFinishing()) {
                    BBKAccountManager.getInstance(BaseLib.getContext()).verifyPasswordInfo(1,
                            BaseLib.getContext().getPackageName(), activityRef.get(), null);
                }
            }
            hashMap.put("stat", String.valueOf(stat));
            hashMap.put("msg", result.getString("msg"));
        }
        // If jsonEnclose returns null, the listener gets a fixed fallback string with stat -8
        // instead.
        Object json = AccountUtils.jsonEnclose(hashMap);
        mListener.onAccountInfoResult(json != null ? json.toString() : "{\"stat\": \"-8\",\"msg\": \"数据格式错误\",}");
    }

    @Override
    public String getCommandId() {
        return "getOpenToken";
    }
}
