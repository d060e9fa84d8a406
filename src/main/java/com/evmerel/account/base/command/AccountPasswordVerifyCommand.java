/*
 * Sends a password to the account service for verification, along with a flag for removing the
 * account, and hands the reply to the listener as one JSON string. appendParams writes both values
 * into the command bundle after CommandBase has set commandID and commandType.
 */
package com.evmerel.account.base.command;

import android.os.Bundle;

import com.evmerel.account.base.OnPasswordInfoVerifyListener;
import com.evmerel.account.base.listener.UnRegisterble;
import com.evmerel.account.base.utils.AccountLog;
import com.evmerel.account.base.utils.AccountUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * 密码信息验证命令
 */
public class AccountPasswordVerifyCommand extends CommandBase implements UnRegisterble {

    public OnPasswordInfoVerifyListener listener;
    public String password;
    public boolean removeAccount;

    public AccountPasswordVerifyCommand(String password, boolean removeAccount, OnPasswordInfoVerifyListener listener) {
        super();
        this.listener = listener;
        this.password = password;
        this.removeAccount = removeAccount;
    }

    @Override
    public void appendParams(Bundle bundle) {
        bundle.putString("accountPassword", password);
        bundle.putBoolean("isRemoveAccount", removeAccount);
    }

    @Override
    public String getCommandId() {
        return "accountPasswordVerify";
    }

    @Override
    public void unregisterListener() {
        super.unregisterListener();
    }

    @Override
    public void onCallBack(String commandId, Bundle result) {
        // stat defaults to 0 here and is used only in the log; the JSON passed on carries whatever
        // stat the reply holds.
        int stat = result.getInt("stat", 0);

        AccountLog.info(tag, "callBack commandID:" + commandId + ", stat : " + stat);
        Map<String, String> map = new HashMap<String, String>();
        Set<String> set = result.keySet();
        for (String key : set) {
            // Every value becomes text. For example, an int stat of 0 becomes "0" and a key
            // holding null becomes "null", so the map holds only strings.
            String content = String.valueOf(result.get(key));
            map.put(key, content);
        }

        Object json = AccountUtils.jsonEnclose(map);
        // When jsonEnclose yields null, the listener gets a fixed error JSON with stat -8 in place
        // of the reply.
        if (json == null) {
            if (listener != null) {
                listener.onPasswordInfoVerifyResult("{\"stat\": \"-8\",\"msg\": \"\u6570\u636e\u683c\u5f0f\u9519\u8bef\",}");
            }
        } else {
            if (listener != null) {
                listener.onPasswordInfoVerifyResult(json.toString());
            }
        }
    }

}
