/*
 * Password-verification AIDL manager for the global build: each instance registers itself with the
 * AidlManagerRegistry singleton when built, and isAidlSupported logs and returns whether
 * AccountUtils reports global support for the account app.
 */
package com.evmerel.account.base.manageroversea;

import com.evmerel.account.base.manager.AidlManagerRegistry;
import com.evmerel.account.base.manager.VerifyPwdAidlManager;
import com.evmerel.account.base.utils.AccountLog;
import com.evmerel.account.base.utils.AccountUtils;

public class OverseasVerifyPwdAidlManager extends VerifyPwdAidlManager {
    public OverseasVerifyPwdAidlManager() {
        AidlManagerRegistry.getInstance().register(this);
    }

    @Override
    public boolean isAidlSupported() {
        boolean isOverseaSupport = AccountUtils.isAccountAppSupportGlobal();
        AccountLog.debug("VerifyPwdAidlManager","supportaidl "+isOverseaSupport);
        return isOverseaSupport;
    }
}
