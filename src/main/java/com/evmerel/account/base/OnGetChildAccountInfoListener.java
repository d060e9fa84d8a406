package com.evmerel.account.base;

import android.os.Bundle;

/**
 * The child account's avatar, nickname and id.
 */
public interface OnGetChildAccountInfoListener {
    void getChildInfo(AccountSDKRspCode rspCode, Bundle result);
}
