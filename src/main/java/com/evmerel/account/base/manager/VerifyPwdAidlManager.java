package com.evmerel.account.base.manager;

import com.evmerel.account.base.utils.AccountUtils;

/**
 * Tells whether the account app can check a password itself.
 */
public class VerifyPwdAidlManager {
    /**
     * True when the account app declares its command service.
     */
    public boolean isAidlSupported() {
        return AccountUtils.isAccountSupportAIDLVerifyPassword();
    }
}
