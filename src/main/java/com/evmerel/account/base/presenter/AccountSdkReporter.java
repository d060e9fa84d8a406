/*
 * Sends one report event describing the host app and the SDK versions, at most once per
 * combination of package, app version code and SDK version code. reportIfNeeded checks three
 * switches and builds a cache key from AppPackageInfo. It looks that key up in the
 * accountSdk_shared_info preferences. Only on a miss does it report through CommandExecutor and
 * then mark the key as done.
 */
package com.evmerel.account.base.presenter;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.evmerel.account.base.command.CommandExecutor;
import com.evmerel.account.base.data.AppPackageInfo;
import com.evmerel.account.base.manager.EncryptUtils;
import com.evmerel.account.base.utils.AccountLog;
import com.evmerel.account.base.utils.AccountUtils;

public class AccountSdkReporter {
    public Context context;
    /**
     * Set by reportIfNeeded. For example, package com.a.b at version code 12 with SDK version code
     * 3 gives "com.a.b_12_3", and a change in any part leads to a new report.
     */
    public String cacheKey;

    public AccountSdkReporter(Context context) {
        this.context = context;
    }

    public void reportIfNeeded() {
        if (context == null) return;

        // If any of the three checks fails, the method returns without touching preferences, so
        // the report can still happen on a later call.
        if (!AccountUtils.isAccountSupportedExtrasData() || !EncryptUtils.isReportEnabled() || !EncryptUtils.isReportAllowed(context)) {
            return;
        }

        cacheKey = new StringBuffer().append(AppPackageInfo.getInstance().packageName).append("_").append(AppPackageInfo.getInstance().versionCode).append("_").append(AppPackageInfo.getInstance().sdkVersionCode).toString();
        boolean hasReported;
        try {
            // A failed read is treated as not reported, so the event may be sent again.
            hasReported = context.getSharedPreferences("accountSdk_shared_info", 0).getBoolean(cacheKey, false);
        } catch (Exception e) {
            AccountLog.error("AccountPreferencesHelper", "getBoolean failed key: " + cacheKey);
            hasReported = false;
        }

        AccountLog.info("ReporterPresenter", "hasReported: " + hasReported);
        if (!hasReported) {
            Bundle data = new Bundle();
            data.putString("sdkAppPackage", AppPackageInfo.getInstance().packageName);
            data.putString("sdkAppVersionName", AppPackageInfo.getInstance().versionName);
            data.putString("sdkAppVersionCode", String.valueOf(AppPackageInfo.getInstance().versionCode));
            data.putString("accountSdkVersionCode", String.valueOf(AppPackageInfo.getInstance().sdkVersionCode));
            data.putString("passportSdkVersionCode", String.valueOf(AppPackageInfo.getInstance().passportSdkVersion));
            data.putString("sdkAppIsSystemApp", AppPackageInfo.getInstance().isSystemApp ? "system" : "non-system");
            // The flag is written only after reportEvents returns. If reportEvents throws, the
            // exception leaves reportIfNeeded and the key stays unmarked.
            CommandExecutor.reportEvents("10122|011", String.valueOf(System.currentTimeMillis()), "0", data);

            try {
                SharedPreferences.Editor editor = context.getSharedPreferences("accountSdk_shared_info", 0).edit();
                editor.putBoolean(cacheKey, true);
                // apply writes asynchronously. A failure to get the editor is only logged, which
                // means the next call reports again.
                editor.apply();
            } catch (Exception e) {
                AccountLog.error("AccountPreferencesHelper", "setBoolean failed key: " + cacheKey);
            }
        }

    }

}
