/*
 * AccountInfoInterface implementation that holds no account data: each query logs its name and
 * returns an empty answer, and write calls only log. Getters return null, except getAccountRole,
 * which returns an empty string. isLogin and both popUpWinLogin overloads return false. login
 * shows a short toast instead of starting any flow.
 */
package com.evmerel.account.base.presenter;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.widget.Toast;

import com.vivo.ic.BaseLib;
import com.evmerel.account.base.common.absinterface.AccountInfoInterface;
import com.evmerel.account.base.utils.AccountLog;
import com.evmerel.account.base.utils.AccountUtils;

public class AccountInfoErrorImp implements AccountInfoInterface {
    /**
     * Each construction writes two error-level log lines: the device manufacturer, then one of two
     * messages chosen by AccountUtils.isVivoPhone().
     */
    public AccountInfoErrorImp() {
        AccountLog.error("AccountInfoErrorImp", "AccountInfoErrorImp : Build.MANUFACTURER:" + Build.MANUFACTURER);
        AccountLog.error("AccountInfoErrorImp", AccountUtils.isVivoPhone() ? "is vivo Phone but account app is not exists" : "not not vivo phone, not import accountPassport sdk");
    }

    @Override
    public String getAccountInfo(String key) {
        AccountLog.info("AccountInfoErrorImp", "getAccountInfo()...");
        return null;
    }

    @Override
    public String getAccountNameType() {
        AccountLog.info("AccountInfoErrorImp", "getAccountNameType()...");
        return null;
    }

    @Override
    public String getAccountRegionCode() {
        AccountLog.info("AccountInfoErrorImp", "getAccountRegionCode()...");
        return null;
    }

    @Override
    public String getAccountRole() {
        return "";
    }

    @Override
    public String getEmail() {
        AccountLog.info("AccountInfoErrorImp", "getEmail()...");
        return null;
    }

    @Override
    public String getOpenid() {
        AccountLog.info("AccountInfoErrorImp", "getOpenid()...");
        return null;
    }

    @Override
    public String getPhonenum() {
        AccountLog.info("AccountInfoErrorImp", "getPhonenum()...");
        return null;
    }

    @Override
    public String getSignKey() {
        AccountLog.info("AccountInfoErrorImp", "getSignKey()...");
        return null;
    }

    @Override
    public String getSk() {
        AccountLog.info("AccountInfoErrorImp", "getSk()...");
        return null;
    }

    @Override
    public String getUserName() {
        AccountLog.info("AccountInfoErrorImp", "getUserName()...");
        return null;
    }

    @Override
    public String getUuid() {
        AccountLog.info("AccountInfoErrorImp", "getUuid()...");
        return null;
    }

    @Override
    public String getVivoId() {
        AccountLog.info("AccountInfoErrorImp", "getVivoId()...");
        return null;
    }

    @Override
    public String getvivoToken() {
        AccountLog.info("AccountInfoErrorImp", "getvivoToken()...");
        return null;
    }

    @Override
    public String getvivoTokenNew() {
        return null;
    }

    @Override
    public boolean isLogin() {
        AccountLog.info("AccountInfoErrorImp", "isLogin()...");
        return false;
    }

    @Override
    public void login(String source, String detail, String extra, Activity activity) {
        String message;
        AccountLog.info("AccountInfoErrorImp", "login()...");
        if (AccountUtils.isVivoPhone()) {
            message = "vivo\u8d26\u53f7\u5e94\u7528\u5df2\u7ecf\u635f\u574f\uff0c\u8d26\u53f7\u529f\u80fd\u5931\u6548";
        } else {
            message = "\u6682\u65f6\u4e0d\u652f\u6301\u5728\u5176\u4ed6\u624b\u673a\u4e0a\u767b\u5f55vivo\u8d26\u53f7";
        }
        Toast.makeText(BaseLib.getContext(), message, 0).show();
    }

    @Override
    public boolean popUpWinLogin(Activity activity, String source, String detail, int requestCode, Bundle options, Bundle extras) {
        return false;
    }

    @Override
    public void removeAccount() {
        AccountLog.info("AccountInfoErrorImp", "removeAccount()...");
    }

    @Override
    public void updateAccountInfo(String key, String value) {
        AccountLog.info("AccountInfoErrorImp", "updateAccountInfo()...");
    }

    @Override
    public String getEmail(boolean z) {
        AccountLog.info("AccountInfoErrorImp", "getEmail()...");
        return null;
    }

    @Override
    public String getPhonenum(boolean z) {
        AccountLog.info("AccountInfoErrorImp", "getPhonenum()...");
        return null;
    }

    @Override
    public String getUserName(boolean z) {
        AccountLog.info("AccountInfoErrorImp", "getUserName()...");
        return null;
    }

    @Override
    public boolean popUpWinLogin(Context context, String source, String detail, int requestCode, Bundle options, Bundle extras) {
        return false;
    }
}
