/*
 * Continues password verification after an account value lookup. An empty value makes
 * VerifyPasswordPresenter receive a fixed stat 200 JSON, after which the account is removed
 * through AccountOperator. Any other value is forwarded to requestVerify together with the stored
 * tag and extra.
 */
package com.evmerel.account.base.presenter;

import android.text.TextUtils;

import com.evmerel.account.base.OnAccountDataListener;

public class AccountDataListenerImp implements OnAccountDataListener {
    public final VerifyPasswordPresenter callback;
    public final String requestTag;
    public final String requestExtra;

    public AccountDataListenerImp(VerifyPasswordPresenter callback, String requestTag, String requestExtra) {
        this.callback = callback;
        this.requestTag = requestTag;
        this.requestExtra = requestExtra;
    }

    @Override
    public void onAccountInfo(String key, String value, String extra, boolean z) {
        if (TextUtils.isEmpty(value)) {
            this.callback.callbackResult("{\"stat\": \"200\",\"msg\": \"\u5bc6\u7801\u8f93\u5165\u6b63\u786e\"}");
            AccountOperator.getOperator().removeAccount();
            return;
        }
        this.callback.requestVerify(this.requestTag, this.requestExtra, value);
    }
}
