package com.evmerel.account.base;

import android.os.Bundle;

/**
 * Nickname and avatars read from the account app.
 */
public interface OnNickNameRealTimeListener {
    void onNickNameRealTime(AccountSDKRspCode rspCode, Bundle result);
}
