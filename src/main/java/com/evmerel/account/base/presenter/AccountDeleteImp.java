/*
 * Opens an account-management screen in the com.evmerel.account package from a given activity. The
 * security-center action is tried first. If starting it throws, the account-info action is tried,
 * and a failure there is only logged. A null activity returns at once.
 */
package com.evmerel.account.base.presenter;

import android.app.Activity;
import android.content.Intent;

import com.evmerel.account.base.common.absinterface.AccountDeleteInterface;
import com.evmerel.account.base.utils.AccountLog;

public class AccountDeleteImp implements AccountDeleteInterface {
    @Override
    public void deleteAccountForResult(Activity activity, int i) {
        if (activity == null) {
            return;
        }
        Intent intent = new Intent("com.evmerel.account.SECURITY_CENTER");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.setPackage("com.evmerel.account");
        try {
            activity.startActivity(intent);
        } catch (Exception e) {
            AccountLog.error("AccountDeletePresenter", "start security center error");
            Intent accountInfoIntent = new Intent("com.evmerel.account.ACCOUNT_INFO");
            accountInfoIntent.addCategory("android.intent.category.DEFAULT");
            accountInfoIntent.setPackage("com.evmerel.account");
            try {
                activity.startActivity(accountInfoIntent);
            } catch (Exception e1) {
                AccountLog.error("AccountDeletePresenter", "start account info error");
            }
        }
    }
}
