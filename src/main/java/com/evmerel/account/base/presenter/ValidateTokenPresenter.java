package com.evmerel.account.base.presenter;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;

import com.evmerel.account.base.AccountSDKRspCode;
import com.evmerel.account.base.OnUserInfoReceiveListener;
import com.evmerel.account.base.listener.UnRegisterble;
import com.evmerel.account.base.proxy.AccountManagerProxy;
import com.evmerel.account.base.utils.AccountLog;

/**
 * Checks a token against the logged-in account: it is valid while it is the account's current
 * token (code 0, with openid and vivotoken), otherwise code 20002 tells the caller it expired.
 */
public class ValidateTokenPresenter implements UnRegisterble {
    public OnUserInfoReceiveListener listener;

    public void validate(String appId, String openId, String token, Activity activity,
            OnUserInfoReceiveListener listener) {
        // Stored before the null check, so a null listener also clears an earlier one.
        this.listener = listener;
        if (listener == null) {
            return;
        }
        AccountManagerProxy proxy = AccountManagerProxy.getInstance();
        String openid = proxy.getOpenid();
        // The token must equal the account's current token. An empty openId skips the openid
        // check, so any logged-in openid matches.
        boolean valid = !TextUtils.isEmpty(token) && token.equals(proxy.getvivoToken())
                && (TextUtils.isEmpty(openId) || openId.equals(openid));
        if (!valid) {
            // The bundle is null on failure.
            listener.userInfoReceive(new AccountSDKRspCode(20002, "token is invalid"), null);
            return;
        }
        Bundle result = new Bundle();
        result.putString("openid", openid);
        result.putString("vivotoken", token);
        listener.userInfoReceive(new AccountSDKRspCode(0, "success"), result);
    }

    /** The token the account app handed over for the openid in callerTag. */
    public void callbackToken(String token, int callerType, String callerTag) {
        AccountLog.debug("ValidateTokenPresenter", "callbackToken callerType:" + callerType);
        // callerTag is checked as the openid. After unregisterListener the listener is null, so
        // the token is dropped.
        validate(null, callerTag, token, null, listener);
    }

    @Override
    public void unregisterListener() {
        listener = null;
    }
}
