/*
 * Sends an update of user-info key/value pairs for clientId, caches the reply in UserInfoStore
 * when stat is 0, and passes the whole reply to the listener.
 */
package com.evmerel.account.base.command;

import android.os.Bundle;

import com.evmerel.account.base.AccountSDKRspCode;
import com.evmerel.account.base.OnUserInfoUpdateListener;
import com.evmerel.account.base.data.UserInfoStore;

import java.util.HashMap;

/*
 * 更新用户信息服务
 */
public class UpdateUserInfoCommand extends CommandBase {

    public String clientId;
    public HashMap<String, String> userInfoMap;
    public OnUserInfoUpdateListener listener;

    public UpdateUserInfoCommand(String clientId, HashMap<String, String> map, OnUserInfoUpdateListener listener) {
        this.clientId = clientId;
        this.userInfoMap = map;
        this.listener = listener;
    }

    @Override
    public void appendParams(Bundle bundle) {
        bundle.putString("clientId", clientId);
        // HashMap is Serializable, so the whole map travels under the single userInfoMap key.
        bundle.putSerializable("userInfoMap", userInfoMap);
    }

    @Override
    public String getCommandId() {
        return "updateUserInfo";
    }

    @Override
    public void onCallBack(String commandID, Bundle result) {
        // A missing stat reads as -1, so such a reply is not cached but still reaches the
        // listener.
        int stat = result.getInt("stat", -1);
        String message = result.getString("msg");
        // 成功成功，将数据更新到缓存中
        if (stat == 0) {
            UserInfoStore.getInstance().save(result);
        }
        if (listener != null) {
            listener.userInfoUpdate(new AccountSDKRspCode(stat, message), result);
        }
    }
}
