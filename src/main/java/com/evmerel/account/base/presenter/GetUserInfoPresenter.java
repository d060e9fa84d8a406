/*
 * Requests categorised user information over HTTP, flattens the reply into a Bundle, caches it and
 * hands it to an OnUserInfoReceiveListener. requestUserInfo posts the category fields and the
 * mode, with this object as callback. onSuccess walks the nested JSON, stores the result in
 * UserInfoStore and in shared preferences keyed per openid, and stamps the fetch time.
 * isBaseInfoExpired and isExtendInfoExpired read those timestamps back to decide whether a
 * category is older than one minute. baseInfoCategory and extendInfoCategory must be set before
 * requestUserInfo, because they feed both the request and the timestamp keys.
 */
package com.evmerel.account.base.presenter;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;

import com.evmerel.account.base.AccountSDKRspCode;
import com.evmerel.account.base.OnUserInfoReceiveListener;
import com.vivo.ic.BaseLib;
import com.evmerel.account.base.data.UserInfoStore;
import com.evmerel.account.base.listener.UnRegisterble;
import com.evmerel.account.base.manager.EncryptUtils;
import com.evmerel.account.base.net.HttpCallback;
import com.evmerel.account.base.net.HttpMethod;
import com.evmerel.account.base.net.NetworkManager;
import com.evmerel.account.base.proxy.AccountManagerProxy;
import com.evmerel.account.base.utils.AccountLog;
import com.evmerel.account.base.utils.AccountUtils;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;

/**
 * 获取用户信息Presenter
 */

public class GetUserInfoPresenter implements HttpCallback, UnRegisterble {

    //请求参数baseInfoCategory
    public String baseInfoCategory;
    //请求参数extendInfoCategory
    public String extendInfoCategory;
    public OnUserInfoReceiveListener userInfoListener;
    /**
     * Field names passed back to the listener when requestMode is 1. They are ignored in mode 0.
     */
    public String[] requestedFields;
    /**
     * Mode 0 returns the whole bundle and mode 1 only requestedFields. onSuccess reads this field,
     * not the argument passed to requestUserInfo.
     */
    public int requestMode;

    @Override
    public void onFailure(int responseCode, Exception exception) {
        AccountLog.error("GetUserInfoPresenter", "responseCode : " + responseCode + ", exception :" + (exception != null ? exception.toString() : "null"));
        if (userInfoListener != null) {
            userInfoListener.userInfoReceive(new AccountSDKRspCode(responseCode, exception), null);
        }
    }

    @Override
    public void unregisterListener() {
        userInfoListener = null;
    }

    @Override
    public void onSuccess(int responseCode, String result) {
        AccountLog.debug("GetUserInfoPresenter", "responseCode: " + responseCode);
        int code;
        String msg;
        try {
            JSONObject jsonObject = new JSONObject(result);
            code = jsonObject.getInt("code");
            msg = jsonObject.optString("msg");
            JSONObject dataObject = jsonObject.optJSONObject("data");

            // Without an inner data object, the outer code and msg go to the listener with no
            // bundle.
            if (dataObject == null) {
                userInfoListener.userInfoReceive(new AccountSDKRspCode(code, msg), null);
                return;
            }

            // The inner data.code decides success. A non-zero value is reported with the inner msg
            // instead of the outer one.
            int dataCode = dataObject.getInt("code");
            if (dataCode != 0) {
                userInfoListener.userInfoReceive(new AccountSDKRspCode(dataCode, dataObject.getString("msg")), null);
                return;
            }

            Bundle userInfoBundle = null;
            // data.data is expected to map each category to an object of string fields. For
            // example, {"1":{"nickname":"a"},"2":{"sex":"1"}} flattens to nickname=a and sex=1 in
            // one bundle. When the same field appears in two categories, the one iterated later
            // wins.
            JSONObject userInfoJsonObject = dataObject.optJSONObject("data");
            if (userInfoJsonObject != null) {
                userInfoBundle = new Bundle();
                Iterator infoKeys = userInfoJsonObject.keys();
                while (infoKeys.hasNext()) {
                    String infoKey = (String) infoKeys.next();
                    // getJSONObject throws when a category value is not an object, which lands in
                    // the catch and reports code -3.
                    JSONObject infoObject = userInfoJsonObject.getJSONObject(infoKey);
                    if (infoObject == null) {
                        userInfoBundle = null;
                        break;
                    } else {
                        Iterator keys = infoObject.keys();
                        while (keys.hasNext()) {
                            String key = (String) keys.next();
                            userInfoBundle.putString(key, infoObject.getString(key));
                        }
                    }
                }

                // Only a non-empty bundle is cached, so an empty data.data leaves the earlier
                // cache and timestamps untouched.
                if (userInfoBundle != null && !userInfoBundle.isEmpty()) {
                    //个人信息请求成功缓存数据
                    UserInfoStore.getInstance().save(userInfoBundle);
                    saveUserInfo(userInfoBundle);
                }
            }

            if (userInfoListener != null) {
                // Mode 0 delivers the outer code and msg with the full bundle, which is null when
                // data.data was absent.
                if (requestMode == 0) {
                    userInfoListener.userInfoReceive(new AccountSDKRspCode(code, msg), userInfoBundle);
                } else if (requestedFields != null && requestedFields.length != 0 && requestMode == 1) {
                    if (userInfoBundle != null && !userInfoBundle.isEmpty()) {
                        //仅返回开发者自己需要的字段
                        Bundle bundle = new Bundle();
                        for (String field : requestedFields) {
                            // A requested field that is absent from the reply is put as null.
                            bundle.putString(field, userInfoBundle.getString(field));
                        }
                        userInfoListener.userInfoReceive(new AccountSDKRspCode(code, msg), bundle);
                    }
                }
            }

        } catch (Exception e) {
            // Parse failures, including a missing top-level code, are reported as code -3 with the
            // exception.
            if (userInfoListener != null) {
                userInfoListener.userInfoReceive(new AccountSDKRspCode(-3, e), null);
            }
        }
    }

    public final void requestUserInfo(String appID, String scene, int requestMode) {
        AccountLog.info("GetUserInfoPresenter", "------requestUserInfo------");

        HashMap<String, String> params = new HashMap<>();
        params.put("clientId", appID);
        params.put("packageName", AccountUtils.getAppPackageName(BaseLib.getContext()));
        params.put("scene", scene);
        params.put("baseInfoCategory", baseInfoCategory);
        params.put("extendInfoCategory", extendInfoCategory);
        // The mode argument is sent to the server as operationType.
        params.put("operationType", String.valueOf(requestMode));

        // This object is the callback, so the reply arrives in onSuccess or onFailure.
        NetworkManager.getInstance().request(HttpMethod.POST, "https://accountinfo.example/userplatform/sdk/category/userinfo", params, true, this);
    }

    /**
     * 保存信息并记录时间戳
     */
    public final void saveUserInfo(Bundle result) {
        if (result == null || result.isEmpty()) {
            return;
        }
        // Each field is stored under its key with the current openid appended. For example,
        // nickname with openid abc becomes nicknameabc, so different accounts do not share
        // entries. A failed write is ignored and the loop continues.
        for (String key : result.keySet()) {
            String value = result.getString(key);
            try {
                String openId = AccountManagerProxy.getInstance().getOpenid();
                SharedPreferences sharedPreferences = BaseLib.getContext().getSharedPreferences("accountSdk_shared_info", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putString(key + openId, value);
                editor.apply();
            } catch (Exception e) {
            }
        }
        // Both timestamps use baseInfoCategory in their key. For example, category 1 writes
        // time_baseInfo_1 and time_extendInfo_1.
        EncryptUtils.putLong("time_baseInfo_" + baseInfoCategory, System.currentTimeMillis());
        EncryptUtils.putLong("time_extendInfo_" + baseInfoCategory, System.currentTimeMillis());
    }

    /**
     * 根据分类判断BaseInfo的时间戳是否已超过1分钟
     */
    public final boolean isBaseInfoExpired(String baseInfoCategory) {
        if (TextUtils.isEmpty(baseInfoCategory)) {
            return false;
        }
        long timeStamp = 0L;
        // Category 1 uses the newer of the two base timestamps, category 2 uses only its own, and
        // any other non-empty value uses now, which never counts as expired. Example: base 1
        // stamped at t+30s and base 2 at t, checked at t+80s. Category 1 sees 50 s and is fresh,
        // while category 2 sees 80 s and is expired.
        long baseInfo1Time = EncryptUtils.getLong("time_baseInfo_1");
        long baseInfo2Time = EncryptUtils.getLong("time_baseInfo_2");
        long currentTimeMillis = System.currentTimeMillis();
        if ("1".equals(baseInfoCategory)) {
            timeStamp = baseInfo2Time > baseInfo1Time ? baseInfo2Time : baseInfo1Time;
        } else if ("2".equals(baseInfoCategory)) {
            timeStamp = baseInfo2Time;
        } else {
            timeStamp = currentTimeMillis;
        }
        return System.currentTimeMillis() - timeStamp > 60 * 1000;
    }

    /**
     * 判断扩展信息的时间戳是否已超过1分钟，分类不为空时返回false
     */
    public final boolean isExtendInfoExpired(String extendInfoCategory) {
        // A non-empty category always returns false. Only an empty one reads time_extendInfo_ with
        // nothing appended and compares its age against one minute.
        if (!TextUtils.isEmpty(extendInfoCategory)) {
            return false;
        }
        long extendInfoTime = EncryptUtils.getLong("time_extendInfo_" + extendInfoCategory);
        return System.currentTimeMillis() - extendInfoTime > 60 * 1000;
    }

}
