package com.evmerel.account.base.listener;

import com.evmerel.account.base.OnVivoTokenUpdateListener;

/**
 * Registration of listeners told when the account's token appears or disappears.
 */
public interface ValidateTokenUpdateInterface {
    void registerTokenUpdateListener(OnVivoTokenUpdateListener listener);

    void unRegisterTokenUpdateListener(OnVivoTokenUpdateListener listener);
}
