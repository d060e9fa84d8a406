/*
 * Fetches user info. appendParams writes clientId, scene, the two category ints and operationType
 * as strings, plus the refresh flag. onCallBack caches a successful reply in UserInfoStore, then
 * gives the listener either the whole reply or a Bundle limited to the requested fields.
 */
package com.evmerel.account.base.command;

import android.os.Bundle;

import com.evmerel.account.base.AccountSDKRspCode;
import com.evmerel.account.base.OnUserInfoReceiveListener;
import com.evmerel.account.base.data.UserInfoStore;

/*
 * 获取用户信息服务
 */
public class GetUserInfoCommand extends CommandBase {

    public String clientId;
    public String scene;
    public int baseInfoCategory;
    public int extendInfoCategory;
    public int operationType; // 0: 全字段 1：按指定字段查询
    public String[] fields;
    public boolean immediately; // 是否强制刷新，不从缓存获取 true: 强制刷新 false: 不强制
    public OnUserInfoReceiveListener listener;

    public GetUserInfoCommand(String clientId, String scene,
                              int baseInfoCategory,
                              int extendInfoCategory,
                              int operationType,
                              String[] fields,
                              boolean immediately,
                              OnUserInfoReceiveListener listener) {
        this.clientId = clientId;
        this.scene = scene;
        this.baseInfoCategory = baseInfoCategory;
        this.extendInfoCategory = extendInfoCategory;
        this.operationType = operationType;
        this.fields = fields;
        this.immediately = immediately;
        this.listener = listener;
    }

    @Override
    public void appendParams(Bundle bundle) {
        bundle.putString("clientId", clientId);
        bundle.putString("scene", scene);
        // Numeric values are written as strings; for example, baseInfoCategory 3 becomes "3".
        bundle.putString("baseInfoCategory", String.valueOf(baseInfoCategory));
        bundle.putString("extendInfoCategory", String.valueOf(extendInfoCategory));
        bundle.putString("operationType", String.valueOf(operationType));
        bundle.putBoolean("isImmediately", immediately);
    }

    @Override
    public String getCommandId() {
        return "getUserInfo";
    }

    @Override
    public void onCallBack(String commandID, Bundle result) {
        int stat = result.getInt("stat", -1);
        String message = result.getString("msg");
        // 成功成功，将数据更新到缓存中
        if (stat == 0) {
            // Caching happens before the listener check, so a stat 0 reply updates the store even
            // when there is no listener.
            UserInfoStore.getInstance().save(result);
        }
        if (listener != null) {
            if(operationType == 0) { // all fields
                listener.userInfoReceive(new AccountSDKRspCode(stat, message), result);
            } else { // default 1 : fields
                // For a non-zero operationType the listener is called only when operationType is
                // exactly 1, fields is non-empty and the reply has entries; otherwise onCallBack
                // returns with no callback.
                if (fields == null || fields.length == 0 || operationType != 1 || result.isEmpty()) {
                    return;
                } else {
                    Bundle userInfo = new Bundle();
                    // Each requested key is read as a String, so fields {"a"} with no a in the
                    // reply yields a mapped to null.
                    for (String key : fields) {
                        userInfo.putString(key, result.getString(key));
                    }
                    listener.userInfoReceive(new AccountSDKRspCode(stat, message), userInfo);
                }
            }
        }
    }
}
