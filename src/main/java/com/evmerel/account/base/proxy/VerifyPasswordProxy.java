/*
 * Verifies the user's password and returns a handle for unregistering the listener. When the
 * account app supports AIDL password checks, the whole check goes through CommandExecutor.
 * Otherwise a VerifyPasswordPresenter is configured, and the password plus the account's uuid and
 * openid decide the next step. That step either reports an error, fetches account data or sends
 * the verify request.
 */
package com.evmerel.account.base.proxy;

import android.text.TextUtils;

import com.evmerel.account.base.BBKAccountManager;
import com.evmerel.account.base.OnPasswordInfoVerifyListener;
import com.evmerel.account.base.command.CommandExecutor;
import com.evmerel.account.base.listener.UnRegisterble;
import com.evmerel.account.base.presenter.AccountDataListenerImp;
import com.evmerel.account.base.presenter.VerifyPasswordPresenter;
import com.evmerel.account.base.presenter.AccountOperator;
import com.evmerel.account.base.utils.AccountUtils;
import com.evmerel.account.base.utils.AccountLog;

/**
 * 密码校验调度
 */
public class VerifyPasswordProxy {
    public VerifyPasswordProxy(){

    }

    public UnRegisterble verifyPassword(String password, boolean isLocalCheck, OnPasswordInfoVerifyListener listener) {
        if (AccountUtils.isAccountSupportAIDLVerifyPassword()){
            return CommandExecutor.verifyPasswordInfo(password, isLocalCheck, listener);
        }

        VerifyPasswordPresenter presenter = new VerifyPasswordPresenter();
        AccountLog.info("VerifyPasswordPresenter", "verifyPassword start");
        // The listener and local-check flag are set before any branch, so every path below can
        // report through the presenter.
        presenter.removeLocal = isLocalCheck;
        presenter.listener = listener;
        // An empty password is rejected locally without any account lookup.
        if (TextUtils.isEmpty(password)) {
            AccountLog.error("VerifyPasswordPresenter", "verifyPassword, password is empty");
            presenter.showPasswordError();
        } else {
            String uuid = BBKAccountManager.getInstance().getUuid();
            String openid = null;
            if (TextUtils.isEmpty(openid)) {
                AccountLog.debug("VerifyPasswordPresenter", "openid is null then getOpenid");
                openid = BBKAccountManager.getInstance().getOpenid();
            }
            // With both identifiers empty, an AIDL-capable account app supplies the data through
            // AccountDataListenerImp; otherwise the error is shown and the account is removed.
            if (TextUtils.isEmpty(uuid) && TextUtils.isEmpty(openid)) {
                AccountLog.error("VerifyPasswordPresenter", "verify password no uuid no openid");

                if (AccountUtils.isAccountAppSupportAIDL()) {
                    BBKAccountManager.getInstance().getAccountData(new AccountDataListenerImp(presenter,password, uuid));
                } else {
                    presenter.showPasswordError();
                    AccountOperator.getOperator().removeAccount();
                }
            } else {
                AccountLog.debug("VerifyPasswordPresenter", "start verify password input request");
                // One identifier is enough; the other may be passed empty.
                presenter.requestVerify(password, uuid, openid);
                AccountLog.debug("VerifyPasswordPresenter", "verifyPassword end");
            }
        }
       // The same presenter is returned on every local path, including the error ones.
       return presenter;
    }
}
