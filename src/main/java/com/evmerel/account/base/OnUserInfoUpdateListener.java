package com.evmerel.account.base;

import android.os.Bundle;

/**
 * Result of a user-info update, with the account app's reply.
 */
public interface OnUserInfoUpdateListener {
    void userInfoUpdate(AccountSDKRspCode rspCode, Bundle result);
}
