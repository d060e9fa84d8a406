package com.evmerel.account.base.manager;

import com.evmerel.account.base.utils.AccountUtils;

/**
 * Tells whether account changes can be learnt from the account app.
 */
public class AccountChangeAidlManager {
    /**
     * True whenever the account app is installed, at any version.
     */
    public boolean isSupportAidl() {
        return AccountUtils.isAccountAppSupportAIDL();
    }
}
