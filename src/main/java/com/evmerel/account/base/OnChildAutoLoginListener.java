package com.evmerel.account.base;

import android.os.Bundle;

/**
 * Result of a child account's automatic login: openid, vivotoken and vivoid on success.
 */
public interface OnChildAutoLoginListener {
    /**
     * result carries openid, vivotoken and vivoid only when rspCode reports success.
     */
    void onAutoLoginResult(AccountSDKRspCode rspCode, Bundle result);
}
