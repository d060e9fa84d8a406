/*
 * Gets an overseas open token for appId and reports the reply to the listener as JSON text:
 * partnerOpenid and openToken on stat 200, and stat and msg otherwise.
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

/*
 * 海外openToken服务
 */
public class OpenTokenOverseaCommand extends CommandBase {
    public OnAccountInfoRemouteResultListener mListener;
    /**
     * Set only when a non-null activity is given; without one, verification never starts, whatever
     * the argument says.
     */
    public boolean forceVerify = false;
    public WeakReference<Activity> activityRef;
    public String appId;

    public OpenTokenOverseaCommand(boolean forceVerify, String appId, Activity activity,
            OnAccountInfoRemouteResultListener listener) {
        if (activity != null) {
            this.forceVerify = forceVerify;
            activityRef = new WeakReference<>(activity);
        }
        this.appId = appId;
        mListener = listener;
    }

    @Override
    public void appendParams(Bundle bundle) {
        // appId is the only parameter; a null appId is put as a null entry.
        bundle.putString("appId", appId);
    }

    @Override
    public void onCallBack(String commandID, Bundle result) {
        int stat = result.getInt("stat", 0);
        AccountLog.debug(tag, "callBack commandID:" + commandID + ", stat : " + stat);
        HashMap<String, String> hashMap = new HashMap<String, String>();
        // 200
        if (stat == 200) {
            hashMap.put("partnerOpenid", result.getString("partnerOpenid"));
            hashMap.put("openToken", result.getString("openToken"));
        } else {
            // 20002或441时按需校验密码
            if ((stat == 20002 || stat == 441)
                    && forceVerify) {
                // For stat 20002 or 441, password verification runs only when forceVerify holds
                // and the activity is live and not finishing; the error JSON is delivered either
                // way.
                if (activityRef != null && activityRef.get() != null && !activityRef.get().isFinishing()) {
                    BBKAccountManager.getInstance(BaseLib.getContext())
                            .verifyPasswordInfo(1,
                                    BaseLib.getContext().getPackageName(), activityRef.get(), null);
                }
            }
            hashMap.put("stat", String.valueOf(stat));
            hashMap.put("msg", result.getString("msg"));
        }
        // For example, stat 441 with msg m becomes the map {stat: "441", msg: m}; a null result
        // from jsonEnclose is replaced by the fixed stat -8 string.
        Object json = AccountUtils.jsonEnclose(hashMap);
        mListener.onAccountInfoResult(json != null ? json.toString() : "{\"stat\": \"-8\",\"msg\": \"数据格式错误\",}");
    }

    @Override
    public String getCommandId() {
        return "getOpenTokenOversea";
    }
}
