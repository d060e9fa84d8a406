/*
 * Runs the one-time setup of the account SDK. It initialises BaseLib, fills the shared
 * AppPackageInfo singleton with the host app's package, version, debug and signing details, and
 * checks the required passport SDK version. It then registers a listener that clears cached user
 * info on logout, starts OpenId caching when encryption is needed, and lets the login and info
 * proxies choose their implementations while they still hold their placeholders. isInited is set
 * only at the end, so a call that throws part-way can be repeated, while a call after a successful
 * one just logs an error and returns.
 */
package com.evmerel.account.base;

import android.accounts.Account;
import android.content.Context;

import com.vivo.ic.BaseLib;
import com.evmerel.account.base.data.AppPackageInfo;
import com.evmerel.account.base.data.UserInfoStore;
import com.evmerel.account.base.manager.EncryptUtils;
import com.evmerel.account.base.presenter.AccountInfoErrorImp;
import com.evmerel.account.base.presenter.NoLoginPresenter;
import com.evmerel.account.base.presenter.OpenIdCacheTask;
import com.evmerel.account.base.presenter.OpenIdDataListener;
import com.evmerel.account.base.presenter.OpenIdPresenter;
import com.evmerel.account.base.proxy.AccountLoginProxy;
import com.evmerel.account.base.proxy.AccountManagerProxy;
import com.evmerel.account.base.utils.AccountLog;
import com.evmerel.account.base.utils.AccountUtils;
import com.evmerel.account.base.utils.ExecutorHolder;

public class AccountSdkInitHelper {
    public static final String TAG = "AccountSdkInitHelper";

    public static boolean isInited;

    public static void init(Context context) {
        AccountLog.debug(TAG, "------ sdk init begin ------");
        if (isInited) {
            AccountLog.error(TAG, "sdk has inited!");
            return;
        }
        // BaseLib has to be initialised first, because every later step reads its context.
        BaseLib.init(context);
        AppPackageInfo appPackageInfo = AppPackageInfo.getInstance();
        Context appContext = BaseLib.getContext();
        // Without a context from BaseLib the whole package-detail block, including the passport
        // version check, is skipped, but the listener, OpenId and presenter steps below still run.
        if (appContext != null) {
            appPackageInfo.context = appContext;
            appPackageInfo.packageName = AccountUtils.getAppPackageName(appContext);
            appPackageInfo.versionCode = AccountUtils.getAppVersionCode(appPackageInfo.context);
            appPackageInfo.versionName = AccountUtils.getAppVersionName(appPackageInfo.context);
            appPackageInfo.isDebug = AccountUtils.isAppDebuggable(appPackageInfo.context);
            appPackageInfo.sdkVersionName = BuildConfig.VERSION_NAME;
            appPackageInfo.sdkVersionCode = BuildConfig.VERSION_CODE;
            // isSystemSign is given the package name read above, so this line must stay after the
            // packageName assignment.
            appPackageInfo.isSystemApp = AccountUtils.isSystemSign(appContext, appPackageInfo.packageName);
            // 读取依赖的 passport sdk 版本，未引入时会失败
            try {
                appPackageInfo.passportSdkVersion = 1102;
            } catch (Throwable e) {
                AccountLog.debug("AppPackageInfo", "app not import account passport sdk");
            }
            appPackageInfo.passportSdkVersion = appPackageInfo.passportSdkVersion;
            // Example: with ACCOUNT_DEPENDS_PASSPORT at 1100 and passportSdkVersion at 1102 the
            // check is false; a version of 1099 would log an error, and would throw only in a
            // debuggable app.
            if (appPackageInfo.isImportPassportSdk()
                    && BuildConfig.ACCOUNT_DEPENDS_PASSPORT > appPackageInfo.passportSdkVersion) {
                AccountLog.error("AppPackageInfo", "Account Passport sdk version is lower than require version");
                if (appPackageInfo.isDebug) {
                    throw new RuntimeException("Account Passport sdk version is lower than require version:1100");
                }
            }
            AccountLog.info("AppPackageInfo",
                    "AccountSDK init packageName:" + appPackageInfo.packageName + ", versionName:"
                    + appPackageInfo.versionName + ", versionCode:" + appPackageInfo.versionCode
                    + ", sdkVersionName:" + appPackageInfo.sdkVersionName + ", sdkVersionCode:"
                    + appPackageInfo.sdkVersionCode + ", isSystemApp:" + appPackageInfo.isSystemApp
                    + ", ImportPassportSdk:" + appPackageInfo.isImportPassportSdk() + ", isDebug:"
                    + appPackageInfo.isDebug);
            AccountLog.info("AppPackageInfo",
                    "BBKAccount app versionName:" + AccountUtils.getAccountVersionName() + ", versionCode:"
                    + AccountUtils.getAccountVersion());
        }
        // Reached only when the version check above did not throw.
        registerAccountExitListener();
        OpenIdPresenter verifyPresenter = new OpenIdPresenter();
        // OpenId caching starts only when encryption is needed. Account apps that support AIDL
        // password verification use the executor; others ask for the account app's data.
        if (EncryptUtils.needEncrypt(BaseLib.getContext())) {
            if (AccountUtils.isAccountSupportAIDLVerifyPassword()) {
                ExecutorHolder.getExecutor().execute(new OpenIdCacheTask(verifyPresenter));
            } else {
                BBKAccountManager.getInstance().getAccountData(new OpenIdDataListener(verifyPresenter));
            }
        }
        AccountLoginProxy loginProxy = AccountLoginProxy.getInstance();
        // selectLoginPresenter runs only while the proxy still holds a NoLoginPresenter, so a
        // login presenter set earlier is left in place.
        if (loginProxy.loginInterface instanceof NoLoginPresenter) {
            loginProxy.selectLoginPresenter(); // 选择登态方案
        }
        AccountManagerProxy managerProxy = AccountManagerProxy.getInstance();
        // Likewise, selectInfoPresenter runs only while the info interface is still an
        // AccountInfoErrorImp.
        if (managerProxy.infoInterface instanceof AccountInfoErrorImp) {
            managerProxy.selectInfoPresenter(); // 选择信息获取方案
        }
        isInited = true;
        AccountLog.debug(TAG, "------ sdk init end ------");
    }

    /**
     * 注册账号退出登录监听，清除内存中缓存的当前账号Info
     */
    public static void registerAccountExitListener() {
        AccountLog.debug(TAG, "registerAccountExitListener");
        // The callback ignores the accounts array and asks isLogin again. The cache is emptied
        // only when no user is logged in, so updates that keep a login leave it intact.
        BBKAccountManager.getInstance().registBBKAccountsUpdateListener(new OnBBKAccountsUpdateListener() {
            @Override
            public void onAccountsUpdated(Account[] accounts) {
                boolean isLogin = BBKAccountManager.getInstance().isLogin();
                if (!isLogin) {
                    AccountManagerProxy.getInstance();
                    AccountLog.info("AccountManagerProxy", "clearCache");
                    // Empties the whole UserInfoStore cache, not a single entry.
                    UserInfoStore.getInstance().cache.evictAll();
                }
            }
        });
    }
}
