/*
 * Account-change AIDL manager for the global build: each new instance registers itself with the
 * AidlManagerRegistry singleton, and AIDL support is whatever
 * AccountUtils.isAccountAppSupportGlobal reports, logged under the parent class's tag.
 */
package com.evmerel.account.base.manageroversea;

import com.evmerel.account.base.manager.AccountChangeAidlManager;
import com.evmerel.account.base.manager.AidlManagerRegistry;
import com.evmerel.account.base.utils.AccountLog;
import com.evmerel.account.base.utils.AccountUtils;

public class OverseasAccountChangeAidlManager extends AccountChangeAidlManager {
    public OverseasAccountChangeAidlManager() {
        AidlManagerRegistry.getInstance().register(this);
    }

    @Override
    public boolean isSupportAidl() {
        boolean isOverseaSupport = AccountUtils.isAccountAppSupportGlobal();
        AccountLog.debug("AccountChangeAidlManager","supportaidl "+isOverseaSupport);
        return isOverseaSupport;
    }
}
