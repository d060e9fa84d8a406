/*
 * Fronts one AccountInfoInterface implementation, chosen once in the constructor by device and
 * package checks, and puts a memory cache in UserInfoStore ahead of most getters. Each cached
 * getter returns a stored value when its key is present, otherwise asks the delegate and stores
 * the answer only when it is non-empty, so empty answers are queried again on every call. Login,
 * pop-up login, account update and removal pass straight through. getvivoToken builds on
 * getvivoTokenNew, and removeAccount clears the cache only when AccountUtils.isVivoPhone() is
 * false.
 */
package com.evmerel.account.base.proxy;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.vivo.ic.BaseLib;
import com.evmerel.account.base.data.AppPackageInfo;
import com.evmerel.account.base.common.absinterface.AccountInfoInterface;
import com.evmerel.account.base.data.UserInfoStore;
import com.evmerel.account.base.passport.PassportInfoPresenter;
import com.evmerel.account.base.presenter.AccountOperator;
import com.evmerel.account.base.presenter.AccountInfoErrorImp;
import com.evmerel.account.base.presenter.AccountSdkReporter;
import com.evmerel.account.base.presenter.NonSysAccountInfoImpl;
import com.evmerel.account.base.utils.AccountUtils;
import com.evmerel.account.base.utils.AccountLog;

/** * 账号信息的调度器（获取“email”，“openid”等帐号信息） */
public class AccountManagerProxy implements AccountInfoInterface {
    private final String TAG = "AccountManagerProxy";
	/**
	 * Set by selectInfoPresenter, where every branch assigns an implementation.
	 */
	public AccountInfoInterface infoInterface;
    public static volatile AccountManagerProxy instance;

    public AccountManagerProxy() {
        selectInfoPresenter();
    }

    public static AccountManagerProxy getInstance() {
        if (instance == null) {
            synchronized (AccountManagerProxy.class) {
                if (instance == null) {
                    instance = new AccountManagerProxy();
                }
            }
        }
        return instance;
    }

    /**
     * 这个是账号信息的调度器
     */
    public void selectInfoPresenter() {
        // Follows the same device and package checks as AccountLoginProxy, but the unusable cases
        // get AccountInfoErrorImp.
        if (AccountUtils.isVivoPhone()) {
            if (AccountUtils.getAccountVersion() < 0) {
                infoInterface = new AccountInfoErrorImp();
            } else if (AppPackageInfo.getInstance().isSystemApp) {
                AccountLog.info(TAG, "this is system app");
                infoInterface = AccountOperator.getOperator();
            } else {
                AccountLog.info(TAG, "this is non-system app");
                infoInterface = NonSysAccountInfoImpl.getInstance();
            }
        } else if (AppPackageInfo.getInstance().isImportPassportSdk()) {
            infoInterface = PassportInfoPresenter.getInstance();
        } else {
            infoInterface = new AccountInfoErrorImp();
        }
    }

    // =====================内存存取=======================

    @Override
    public String getAccountInfo(String key) {
        // The caller's key is also the cache key, so asking for openid here reads and fills the
        // same entry that getOpenid uses.
        if (UserInfoStore.getInstance().contains(key)) {
            return UserInfoStore.getInstance().get(key);
        }
        String value = infoInterface.getAccountInfo(key);
        // A null or empty value is returned but not stored; a delegate returning an empty uuid is
        // asked again on the next call.
        if (!TextUtils.isEmpty(value)) {
            UserInfoStore.getInstance().put(key, value);
        }
        return value;
    }

    @Override
    public String getAccountNameType() {
        // Same cache-then-delegate pattern as getAccountInfo under a fixed key; the other cached
        // getters below differ only in their key.
        if (UserInfoStore.getInstance().contains("accountNameType")) {
            return UserInfoStore.getInstance().get("accountNameType");
        }

        String accountType = infoInterface.getAccountNameType();
        if (!TextUtils.isEmpty(accountType)) {
            UserInfoStore.getInstance().put("accountNameType", accountType);
        }
        return accountType;
    }

    @Override
    public String getAccountRegionCode() {
        if (UserInfoStore.getInstance().contains("regionCode")) {
            return UserInfoStore.getInstance().get("regionCode");
        }

        String accountRegionCode = infoInterface.getAccountRegionCode();
        if (!TextUtils.isEmpty(accountRegionCode)) {
            UserInfoStore.getInstance().put("regionCode", accountRegionCode);
        }
        return accountRegionCode;
    }

    @Override
    public String getAccountRole() {
        if (UserInfoStore.getInstance().contains("accountRole")) {
            return UserInfoStore.getInstance().get("accountRole");
        }

        String accountRole = infoInterface.getAccountRole();
        if (!TextUtils.isEmpty(accountRole)) {
            UserInfoStore.getInstance().put("accountRole", accountRole);
        }
        return accountRole;
    }

    @Override
    public String getEmail() {
        // Plain email uses the unencrypted cache entry through getEmail(false).
        return getEmail(false);
    }

    @Override
    public String getOpenid() {
        if (UserInfoStore.getInstance().contains("openid")) {
            return UserInfoStore.getInstance().get("openid");
        }

        String openid = infoInterface.getOpenid();
        if (!TextUtils.isEmpty(openid)) {
            UserInfoStore.getInstance().put("openid", openid);
        }
        return openid;
    }

    @Override
    public String getPhonenum() {
        return getPhonenum(false);
    }

    @Override
    public String getSignKey() {
        // getSignKey, getUserName and getVivoId bypass the cache, so each call reaches the
        // delegate.
        return infoInterface.getSignKey();
    }

    @Override
    public String getSk() {
        if (UserInfoStore.getInstance().contains("sk")) {
            return UserInfoStore.getInstance().get("sk");
        }

        String sk = infoInterface.getSk();
        if (!TextUtils.isEmpty(sk)) {
            UserInfoStore.getInstance().put("sk", sk);
        }
        return sk;
    }

    @Override
    public String getUserName(boolean isNeedEncode) {
        return infoInterface.getUserName(isNeedEncode);
    }

    @Override
    public String getUuid() {
        if (UserInfoStore.getInstance().contains("uuid")) {
            return UserInfoStore.getInstance().get("uuid");
        }

        String uuid = infoInterface.getUuid();
        if (!TextUtils.isEmpty(uuid)) {
            UserInfoStore.getInstance().put("uuid", uuid);
        }
        return uuid;
    }

    @Override
    public String getVivoId() {
        return infoInterface.getVivoId();
    }

    @Override
    public String getvivoToken() {
        AccountLog.debug(TAG, "getvivoToken");
        // Returns the newer token when present, otherwise the older authtoken from cache or
        // delegate; if both are empty, the empty newer value is returned.
        String vivoToken = getvivoTokenNew();
        if (TextUtils.isEmpty(vivoToken)) {
            // 新token为空时回退到旧的authtoken
            if (UserInfoStore.getInstance().contains("authtoken")) {
                return UserInfoStore.getInstance().get("authtoken");
            }
            // Reached only after a cache miss on authtoken; a non-empty result is cached and
            // returned at once.
            String authToken = infoInterface.getvivoToken();
            if (!TextUtils.isEmpty(authToken)) {
                UserInfoStore.getInstance().put("authtoken", authToken);
                return authToken;
            }
        }
        return vivoToken;
    }

    @Override
    public String getvivoTokenNew() {
        AccountLog.debug(TAG, "getvivoTokenNew");
        // Also drives requestOpenToken's choice, so a cached newer token makes that request send
        // isAuthToken 0.
        if (UserInfoStore.getInstance().contains("vivotoken")) {
            return UserInfoStore.getInstance().get("vivotoken");
        }

        String vivoToken = infoInterface.getvivoTokenNew();
        if (!TextUtils.isEmpty(vivoToken)) {
            UserInfoStore.getInstance().put("vivotoken", vivoToken);
        }
        return vivoToken;
    }

    @Override
    public boolean isLogin() {
        try {
            // The report runs on every isLogin call and any Exception from it is only logged, so
            // reporting never changes the login answer.
            AccountSdkReporter reporterHandler = new AccountSdkReporter(BaseLib.getContext());
            reporterHandler.reportIfNeeded();
        } catch (Exception ex) {
            AccountLog.error(TAG, ex.getMessage());
        }

        return infoInterface.isLogin();
    }

    @Override
    public void login(String accountName, String password, String appId, Activity activity) {
        infoInterface.login(accountName, password, appId, activity);
    }

    @Override
    public boolean popUpWinLogin(Activity activity, String appId, String pkgName, int loginType,
            Bundle extraBundle, Bundle optionalBundle) {
        return infoInterface.popUpWinLogin(activity, appId, pkgName, loginType, extraBundle,
                optionalBundle);
    }

    @Override
    public void removeAccount() {
        // When AccountUtils.isVivoPhone() is false, every cached entry is evicted before the
        // delegate removes the account, so later getters query afresh; otherwise the cache is left
        // intact.
        if (!AccountUtils.isVivoPhone()) {
            UserInfoStore.getInstance().cache.evictAll();
        }
        infoInterface.removeAccount();
    }

    @Override
    public void updateAccountInfo(String accountName, String password) {
        infoInterface.updateAccountInfo(accountName, password);
    }

    @Override
    public String getEmail(boolean isEncrypt) {
        String result;
        // Plain and encrypted forms use separate keys, email and encryptEmail, so each is fetched
        // and cached independently.
        if (!isEncrypt) {
            if (UserInfoStore.getInstance().contains("email")) {
                result = UserInfoStore.getInstance().get("email");
            } else {
                result = infoInterface.getEmail(false);
                if (!TextUtils.isEmpty(result)) {
                    UserInfoStore.getInstance().put("email", result);
                }
            }
        } else {
            if (UserInfoStore.getInstance().contains("encryptEmail")) {
                result = UserInfoStore.getInstance().get("encryptEmail");
            } else {
                result = infoInterface.getEmail(true);
                if (!TextUtils.isEmpty(result)) {
                    UserInfoStore.getInstance().put("encryptEmail", result);
                }
            }
        }
        return result;
    }

    @Override
    public String getPhonenum(boolean isEncrypt) {
        String result;
        if (!isEncrypt) {
            if (UserInfoStore.getInstance().contains("phonenum")) {
                result = UserInfoStore.getInstance().get("phonenum");
            } else {
                result = infoInterface.getPhonenum(false);
                if (!TextUtils.isEmpty(result)) {
                    UserInfoStore.getInstance().put("phonenum", result);
                }
            }
        } else {
            if (UserInfoStore.getInstance().contains("encryptPhone")) {
                result = UserInfoStore.getInstance().get("encryptPhone");
            } else {
                result = infoInterface.getPhonenum(true);
                if (!TextUtils.isEmpty(result)) {
                    UserInfoStore.getInstance().put("encryptPhone", result);
                }
            }
        }
        return result;
    }

    @Override
    public String getUserName() {
        return infoInterface.getUserName(false);
    }

    @Override
    public boolean popUpWinLogin(Context context, String appId, String pkgName, int requestCode, Bundle extraBundle, Bundle optionalBundle) {
        // The Context overload goes to the delegate's matching overload unchanged, skipping the
        // cache like the Activity version.
        return infoInterface.popUpWinLogin(context ,appId, pkgName, requestCode, extraBundle, optionalBundle);
    }
}
