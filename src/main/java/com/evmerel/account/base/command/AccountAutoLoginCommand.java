/*
 * Turns the reply to the child auto-login command into an AccountSDKRspCode built from stat and
 * msg. Only when stat is 0 does it copy openid and the two token and id strings into a fresh
 * bundle for the listener. getCommandId returns a constant, so it can be called from CommandBase's
 * constructor.
 */
package com.evmerel.account.base.command;

import android.os.Bundle;

import com.evmerel.account.base.AccountSDKRspCode;
import com.evmerel.account.base.OnChildAutoLoginListener;

/**
 * 自动登录命令
 */
public class AccountAutoLoginCommand extends CommandBase {

    public OnChildAutoLoginListener listener;

    public AccountAutoLoginCommand(OnChildAutoLoginListener listener) {
        super();
        this.listener = listener;
    }

    @Override
    public void onCallBack(String commandId, Bundle result) {
        // A reply without stat counts as -1, so it is treated as a failure and the listener gets
        // an empty bundle.
        int stat = result.getInt("stat", -1);
        String msg = result.getString("msg");
        Bundle bundle = new Bundle();
        if (stat == 0) {
            String openid = result.getString("openid");
            String vivotoken = result.getString("vivotoken");
            String vivoid = result.getString("vivoid");
            bundle.putString("openid", openid);
            bundle.putString("vivotoken", vivotoken);
            bundle.putString("vivoid", vivoid);
        }
        AccountSDKRspCode rspCode = new AccountSDKRspCode(stat, msg);
        listener.onAutoLoginResult(rspCode, bundle);
    }

    @Override
    public String getCommandId() {
        return "accountAutoLogin";
    }

}
