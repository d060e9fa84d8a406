package com.evmerel.account.base;

import android.os.Bundle;

/**
 * User info fetched from the account app or the account server; the bundle may be null on failure.
 */
public interface OnUserInfoReceiveListener {
    /**
     * ValidateTokenPresenter passes a null bundle with code 20002 when the token does not match.
     */
    void userInfoReceive(AccountSDKRspCode rspCode, Bundle userInfo);
}
