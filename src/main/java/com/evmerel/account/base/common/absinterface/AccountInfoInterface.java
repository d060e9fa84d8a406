/*
 * Declares what one account backend offers: reads of the logged-in account's fields, whether it is
 * logged in, login, and writing or removing the account. Fields with a boolean overload, such as
 * getEmail, getPhonenum and getUserName, let the caller choose the form through isEncrypt.
 * popUpWinLogin comes in two forms: one takes an Activity with a login type, the other a Context
 * with a request code.
 */
package com.evmerel.account.base.common.absinterface;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

/**
 * A source of the logged-in account's fields and of login: the account app's account, the passport
 * sign-in SDK, or the error placeholder.
 */
public interface AccountInfoInterface {
    String getAccountInfo(String key);

    String getAccountNameType();

    String getAccountRegionCode();

    String getAccountRole();

    String getEmail();

    String getEmail(boolean isEncrypt);

    String getOpenid();

    String getPhonenum();

    String getPhonenum(boolean isEncrypt);

    String getSignKey();

    String getSk();

    String getUserName();

    String getUserName(boolean isEncrypt);

    String getUuid();

    String getVivoId();

    String getvivoToken();

    String getvivoTokenNew();

    boolean isLogin();

    void login(String accountName, String password, String appId, Activity activity);

    boolean popUpWinLogin(Activity activity, String appId, String pkgName, int loginType, Bundle extraBundle,
            Bundle optionalBundle);

    boolean popUpWinLogin(Context context, String appId, String pkgName, int requestCode, Bundle extraBundle,
            Bundle optionalBundle);

    /**
     * Removes the logged-in account itself, not just cached fields; updateAccountInfo writes a
     * single field by key.
     */
    void removeAccount();

    void updateAccountInfo(String key, String value);
}
