/*
 * Reads account fields for a non-system app from the bundle that AccountBundleStore returns under
 * "BBKOnLineService". Each getter goes through getAccountInfo, which builds a new store and
 * rereads that bundle on every call, so this class caches no values. The encrypted getters prefer
 * a stored encrypted field and otherwise encrypt the plain value with EncryptUtils, without saving
 * the result. login and the Activity form of popUpWinLogin are forwarded to AccountOperator, and
 * the single instance comes from getInstance.
 */
package com.evmerel.account.base.presenter;

import android.app.Activity;
import android.content.Context;
import android.os.BaseBundle;
import android.os.Bundle;
import android.text.TextUtils;

import com.vivo.ic.BaseLib;
import com.evmerel.account.base.common.absinterface.AccountInfoInterface;
import com.evmerel.account.base.data.AccountBundleStore;
import com.evmerel.account.base.manager.EncryptUtils;
import com.evmerel.account.base.utils.AccountLog;
import com.evmerel.account.base.utils.AccountUtils;

public class NonSysAccountInfoImpl implements AccountInfoInterface {
    /**
     * volatile makes a thread that skips the lock in getInstance see a fully constructed object.
     */
    public static volatile NonSysAccountInfoImpl instance;

    /**
     * Double-checked locking: the lock is taken only while the instance is still null, and the
     * inner check stops two racing threads from both creating one.
     */
    public static NonSysAccountInfoImpl getInstance () {
        if(instance == null) {
            synchronized (NonSysAccountInfoImpl.class) {
                if(instance == null){
                    instance = new NonSysAccountInfoImpl ();
                }
            }
        }
        return instance;
    }
    
    @Override
    public String getAccountInfo(String key){
        AccountLog.info("AccountInfoNonSysAppImpl", "getAccountInfo key: " + key);
        AccountBundleStore store = new AccountBundleStore(BaseLib.getContext());

        BaseBundle bundle = store.readAccountInfo("BBKOnLineService");
        // A missing key returns null explicitly; a key stored with a null value also yields null
        // from getString.
        if (!bundle.containsKey(key)) {
            return null;
        }
        return bundle.getString(key);
    }

    @Override
    public String getAccountRole() {
        return "";
    }

    @Override
    public String getUserName() {
        return getUserName(false);
    }

    @Override
    public String getPhonenum() {
        return getAccountInfo("phonenum");
    }

    @Override
    public String getAccountNameType() {
        return getAccountInfo("accountNameType");
    }

    @Override
    public String getEmail() {
        return getEmail(false);
    }

    @Override
    public String getUuid() {
        return getAccountInfo("uuid");
    }

    @Override
    public String getAccountRegionCode() {
        return getAccountInfo("regionCode");
    }

    @Override
    public String getSk() {
        return getAccountInfo("sk");
    }

    @Override
    public String getOpenid() {
        return getAccountInfo("openid");
    }

    @Override
    public String getVivoId () {
        // The key depends on isAccountSupportedExtrasData: "userName" when true, "name" otherwise,
        // which is the same choice as unencrypted getUserName.
        return getAccountInfo(AccountUtils.isAccountSupportedExtrasData() ? "userName" : "name");
    }

    @Override
    public String getUserName(boolean isEncrypted) {
        AccountLog.debug("AccountInfoNonSysAppImpl", " ------ getUserName ------ ");
        if (!isEncrypted) {
            return getAccountInfo(AccountUtils.isAccountSupportedExtrasData() ? "userName" : "name");
        }
        // The encrypted name follows accountNameType: "phonenum" masks the phone, "email" masks
        // the email, and any other or empty type returns null.
        String accountNameType = getAccountInfo("accountNameType");
        AccountLog.debug("AccountInfoNonSysAppImpl", "account name type is " + accountNameType);
        if (!AccountUtils.isNotEmpty(accountNameType)) {
            return null;
        }
        String encryptedName = null;
        if (accountNameType.equals("phonenum")) {
            encryptedName = getAccountInfo("encryptPhone");
            // A stored encrypted value wins; if it is missing or empty, the plain value is
            // encrypted on every call.
            if (TextUtils.isEmpty(encryptedName)) {
                encryptedName = EncryptUtils.encryptPhone(getAccountInfo("phonenum"));
            }
        } else if (accountNameType.equals("email")) {
            encryptedName = getAccountInfo("encryptEmail");
            if (TextUtils.isEmpty(encryptedName)) {
                encryptedName = EncryptUtils.encryptEmail(getAccountInfo("email"));
            }
        }
        return encryptedName;
    }

    @Override
    public String getPhonenum(boolean isEncrypted) {
        AccountLog.debug("AccountInfoNonSysAppImpl", " ------ getPhonenum ------ ");
        String phonenum = getAccountInfo("phonenum");
        if (!isEncrypted) {
            return phonenum;
        }
        // The stored key differs by mode, "encryptPhonenum" or "encryptPhone", whereas getUserName
        // always reads "encryptPhone".
        String encryptPhonenum = getAccountInfo(AccountUtils.isAccountSupportedExtrasData() ? "encryptPhonenum" : "encryptPhone");
        if(TextUtils.isEmpty(encryptPhonenum)){
            encryptPhonenum = EncryptUtils.encryptPhone(phonenum);
        }

        return encryptPhonenum;
    }

    @Override
    public String getEmail(boolean isEncrypted) {
        String email = getAccountInfo("email");
        if (!isEncrypted) {
            return email;
        }
        String encryptEmail =getAccountInfo("encryptEmail");
        if(TextUtils.isEmpty(encryptEmail)){
            encryptEmail = EncryptUtils.encryptEmail(email);
        }
        return encryptEmail;
    }

    @Override
    public String getvivoToken() {
        // The lowercase key is tried first; if it is empty or missing, the camel-case "vivoToken"
        // key is read, which is the key VerifyPasswordPresenter updates. getvivoTokenNew reads
        // only the lowercase key.
        String vivotoken = getAccountInfo("vivotoken");
        if(!TextUtils.isEmpty(vivotoken))
            return vivotoken;
        return getAccountInfo("vivoToken");
    }

    @Override
    public String getvivoTokenNew() {
        return getAccountInfo("vivotoken");
    }

    @Override
    public String getSignKey() {
        return null;
    }

    @Override
    public boolean isLogin() {
        AccountBundleStore store = new AccountBundleStore(BaseLib.getContext());
        BaseBundle bundle = store.readAccountInfo("BBKOnLineService");
        // Logged-in means only that an "openid" key exists; its value, even an empty one, is not
        // checked.
        return bundle.containsKey("openid");
    }

    @Override
    public void updateAccountInfo(String key, String value) {
    }

    @Override
    public void removeAccount() {
    }

    @Override
    public void login(String packageName, String uuid, String openid, Activity activity) {
        AccountOperator.getOperator().login( packageName,  uuid,  openid,  activity);
    }

    @Override
    public boolean popUpWinLogin(Activity activity, String packageName, String openid, int type, Bundle bundle, Bundle bundle1) {
        return AccountOperator.getOperator().popUpWinLogin( activity,  packageName,  openid,  type,  bundle,  bundle1);
    }

    @Override
    public boolean popUpWinLogin(Context context, String packageName, String openid, int type, Bundle bundle, Bundle bundle1) {
        // This Context overload returns false without delegating; only the Activity overload
        // reaches AccountOperator.
        return false;
    }

}
