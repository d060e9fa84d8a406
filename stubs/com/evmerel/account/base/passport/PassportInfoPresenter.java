package com.evmerel.account.base.passport;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.evmerel.account.base.common.absinterface.AccountInfoInterface;

/**
 * Stand-in for the passport sign-in SDK's account source, used on phones without the account app.
 * It keeps the signed-in account's fields in memory: updateAccountInfo sets a field (an account
 * is signed in while it has an openid), removeAccount signs it out. It has no sign-in screen.
 */
public class PassportInfoPresenter implements AccountInfoInterface {
    private static final PassportInfoPresenter INSTANCE = new PassportInfoPresenter();
    private final Bundle account = new Bundle();

    public static PassportInfoPresenter getInstance() {
        return INSTANCE;
    }

    @Override
    public synchronized String getAccountInfo(String key) {
        return account.getString(key);
    }

    @Override
    public synchronized void updateAccountInfo(String key, String value) {
        account.putString(key, value);
    }

    @Override
    public synchronized void removeAccount() {
        account.clear();
    }

    @Override
    public boolean isLogin() {
        return getAccountInfo("openid") != null;
    }

    @Override
    public String getAccountNameType() {
        return getAccountInfo("accountNameType");
    }

    @Override
    public String getAccountRegionCode() {
        return getAccountInfo("regionCode");
    }

    @Override
    public String getAccountRole() {
        return getAccountInfo("accountRole");
    }

    @Override
    public String getEmail() {
        return getEmail(false);
    }

    @Override
    public String getEmail(boolean isEncrypt) {
        return getAccountInfo(isEncrypt ? "encryptEmail" : "email");
    }

    @Override
    public String getOpenid() {
        return getAccountInfo("openid");
    }

    @Override
    public String getPhonenum() {
        return getPhonenum(false);
    }

    @Override
    public String getPhonenum(boolean isEncrypt) {
        return getAccountInfo(isEncrypt ? "encryptPhone" : "phonenum");
    }

    @Override
    public String getSignKey() {
        return getAccountInfo("sk");
    }

    @Override
    public String getSk() {
        return getAccountInfo("sk");
    }

    @Override
    public String getUserName() {
        return getUserName(false);
    }

    @Override
    public String getUserName(boolean isEncrypt) {
        return getAccountInfo("name");
    }

    @Override
    public String getUuid() {
        return getAccountInfo("uuid");
    }

    @Override
    public String getVivoId() {
        return getAccountInfo("name");
    }

    @Override
    public String getvivoToken() {
        return getAccountInfo("vivotoken");
    }

    @Override
    public String getvivoTokenNew() {
        return getAccountInfo("vivotoken");
    }

    @Override
    public void login(String accountName, String password, String appId, Activity activity) {
    }

    @Override
    public boolean popUpWinLogin(Activity activity, String appId, String pkgName, int loginType, Bundle extraBundle,
            Bundle optionalBundle) {
        return false;
    }

    @Override
    public boolean popUpWinLogin(Context context, String appId, String pkgName, int requestCode, Bundle extraBundle,
            Bundle optionalBundle) {
        return false;
    }
}
