/*
 * Handles the remote account-info reply for ValidateTokenPresenter. It unregisters itself from
 * EncryptUtils, extracts the "vivotoken" field from the JSON reply, and passes that token with the
 * stored caller type and tag to callbackToken. When the presenter has no listener, it returns
 * before unregistering or calling back.
 */
package com.evmerel.account.base.presenter;

import com.evmerel.account.base.OnAccountInfoRemouteResultListener;
import com.evmerel.account.base.manager.EncryptUtils;
import com.evmerel.account.base.utils.AccountLog;

import org.json.JSONObject;

public class TokenResultListener implements OnAccountInfoRemouteResultListener {
    public final int callerType;
    public final String callerTag;
    public final ValidateTokenPresenter presenter;

    public TokenResultListener(ValidateTokenPresenter presenter, int callerType, String callerTag) {
        this.presenter = presenter;
        this.callerType = callerType;
        this.callerTag = callerTag;
    }

    @Override
    public void onAccountInfoResult(String result) {
        String token = "";
        AccountLog.debug("ValidateTokenPresenter", "------ onAccountInfoResult ------");
        if (this.presenter.listener == null) {
            AccountLog.debug("ValidateTokenPresenter", "listener is null!!!");
            return;
        }
        EncryptUtils.getInstance().removeListener(this);
        try {
            JSONObject jsonObject = new JSONObject(result);
            // The substring check only guards the lookup. Parse errors or an unreadable field are
            // caught and leave token as "", which is still passed on.
            if (result.contains("vivotoken")) {
                token = jsonObject.getString("vivotoken");
            }
        } catch (Exception e) {
            AccountLog.errorWithException("ValidateTokenPresenter", "", e);
        }
        this.presenter.callbackToken(token, this.callerType, this.callerTag);
    }
}
