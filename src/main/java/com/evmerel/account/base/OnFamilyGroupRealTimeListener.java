package com.evmerel.account.base;

import android.os.Bundle;

/**
 * Family group size, the account's role and the members' avatars.
 */
public interface OnFamilyGroupRealTimeListener {
    void onFamilyGroupRealTime(AccountSDKRspCode rspCode, Bundle result);
}
