/*
 * Starts a token validation for an appId and returns a handle the caller can use to unregister.
 * Three strategies are tried in order. A given token goes straight to a ValidateTokenPresenter,
 * and an account app supporting extras data is asked through CommandExecutor. Otherwise the
 * presenter's listener is driven by login state and device type.
 */
package com.evmerel.account.base.proxy;

import android.app.Activity;
import android.text.TextUtils;

import com.evmerel.account.base.AccountSDKRspCode;
import com.evmerel.account.base.OnUserInfoReceiveListener;
import com.evmerel.account.base.command.CommandExecutor;
import com.evmerel.account.base.data.AppPackageInfo;
import com.evmerel.account.base.listener.UnRegisterble;
import com.evmerel.account.base.presenter.ValidateTokenPresenter;
import com.evmerel.account.base.presenter.ValidateTokenRunnable;
import com.evmerel.account.base.utils.AccountUtils;
import com.evmerel.account.base.utils.AccountLog;
import com.evmerel.account.base.utils.ExecutorHolder;

import com.vivo.ic.VLog;

public class ValidateTokenProxy {
    public ValidateTokenProxy(){}

    /**
     * vivo token校验接口
     * @param appId     客户应用 appId
     * @param vivoToken 当前账号的vivo帐号token
     * @param callBack  结果回调监听
     */
    public UnRegisterble validateToken(String appId, String openId, final String vivoToken,
                                                      Activity activity, OnUserInfoReceiveListener callBack) {
        // A non-empty token skips every other check, including login state.
        if (!TextUtils.isEmpty(vivoToken)) {
            AccountLog.debug("ValidateTokenProxy", "vivo token is not empty ...");
            ValidateTokenPresenter presenter = new ValidateTokenPresenter();
            presenter.validate(appId, openId, vivoToken, activity, callBack);
            return presenter;
        }

        if (AccountUtils.isAccountSupportedExtrasData()) {
            return CommandExecutor.getUserInfoWithActivity(appId, openId,
                    activity, callBack);
        }

        ValidateTokenPresenter presenter = new ValidateTokenPresenter();
        AccountLog.debug("ValidateTokenPresenter", "------ validate token begin ---------");
        presenter.listener = callBack;
        // With a null callBack nothing starts and an idle presenter is returned.
        if (presenter.listener != null) {
            // When not logged in, the listener is answered at once with code -4 and no data.
            if (!AccountManagerProxy.getInstance().isLogin()) {
                presenter.listener.userInfoReceive(new AccountSDKRspCode(-4, "account is not login"),
                        null);
            } else if (AccountUtils.isVivoPhone()) {
                // When AccountUtils.isVivoPhone() is true, the lookup runs on the shared executor,
                // off the calling thread.
                ExecutorHolder.getExecutor().execute(new ValidateTokenRunnable(presenter, activity, appId, openId));
            } else {
                VLog.i("ValidateTokenPresenter", "this is not vivo phone");
                if (AppPackageInfo.getInstance().isImportPassportSdk()) {
                    // On other devices the passport SDK path fetches the token through
                    // AccountManagerProxy and validates it as in the first branch; without that
                    // SDK the listener gets code 300.
                    String myVivoToken = AccountManagerProxy.getInstance().getvivoToken();
                    presenter.validate(appId, openId, myVivoToken,
                            activity, callBack);
                } else {
                    presenter.listener.userInfoReceive(new AccountSDKRspCode(300,
                            "not support passportSdk"), null);
                }
            }
        }
        // The presenter is returned on every local path, even when the listener was already
        // answered.
        return presenter;
    }
}
