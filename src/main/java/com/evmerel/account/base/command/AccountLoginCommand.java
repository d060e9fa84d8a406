/*
 * Turns the reply to the isAccountLogin command into one OnAccountsLoginListener call: it reports
 * the login state on stat 200 and the reply's message on any other stat.
 */
package com.evmerel.account.base.command;

import android.os.Bundle;

import com.evmerel.account.base.OnAccountsLoginListener;
import com.evmerel.account.base.utils.AccountLog;

public class AccountLoginCommand extends CommandBase {
    public OnAccountsLoginListener mListener;

    public AccountLoginCommand(OnAccountsLoginListener listener) {
        mListener = listener;
    }

    @Override
    public void onCallBack(String commandID, Bundle result) {
        // A missing stat reads as 0, so a reply without it takes the failure branch with isLogin
        // false.
        int stat = result.getInt("stat", 0);
        AccountLog.info(tag, "callBack commandID:" + commandID + ", stat : " + stat);
        if (stat == 200) {
            boolean isLogin = result.getBoolean("isLogin");
            if (mListener != null) {
                // The message is fixed at success here; only the failure branch forwards msg.
                mListener.onAccountLogin(stat, isLogin, "success");
            }
        } else {
            String message = result.getString("msg");
            if (mListener != null) {
                mListener.onAccountLogin(stat, false, message);
            }
        }
    }

    @Override
    public String getCommandId() {
        return "isAccountLogin";
    }
}
