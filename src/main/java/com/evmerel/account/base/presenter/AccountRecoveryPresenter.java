/*
 * Builds a Bundle of recovery details for the current account, choosing its source with
 * AccountUtils.isAccountSupportAIDLVerifyPassword. The newer path copies key/value rows from the
 * recoveryAccountInfo content provider. The older path asks AccountOperator for the phone, email,
 * user name and openid of a logged-in account. Both paths return a Bundle that is never null but
 * may be empty. OpenIdCacheTask reads only its openid entry.
 */
package com.evmerel.account.base.presenter;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.vivo.ic.BaseLib;
import com.evmerel.account.base.utils.AccountLog;
import com.evmerel.account.base.utils.AccountUtils;

public class AccountRecoveryPresenter {

    /**
     * Source of the rows read by getAccountNewRecovery: column 0 of each row is taken as a key and
     * column 1 as its value.
     */
    public static final Uri recoveryUri = Uri.parse("content://com.evmerel.account.accountinfo/recoveryAccountInfo");

    public static final Uri reinstallRomUri = Uri.parse("content://com.evmerel.account.accountinfo/reinstallRomAccountInfo");

    public Bundle getAccountRecovery() {
        AccountLog.info("AccountRecoveryPresenter", "getAccountRecovery");
        Bundle accountInfoBundle;
        if (AccountUtils.isAccountSupportAIDLVerifyPassword()) {
            AccountLog.info("AccountRecoveryPresenter", "isAccountSupportAIDLVerifyPassword");
            accountInfoBundle = getAccountNewRecovery();
        } else {
            accountInfoBundle = getAccountOldRecovery();
        }
        return accountInfoBundle;
    }

    private Bundle getAccountNewRecovery() {
        AccountLog.debug("AccountRecoveryPresenter", "getAccountNewRecovery");
        Bundle bundle = new Bundle();
        Cursor cursor = null;

        try {
            // A null projection, selection and sort order ask for every row and column the
            // provider offers. A null cursor only leaves the bundle empty.
            cursor = BaseLib.getContext().getContentResolver().query(recoveryUri, null, null, null, null);
            boolean isCursorNull = (cursor == null);
            AccountLog.info("AccountRecoveryPresenter", "cursor is null " + isCursorNull);
            if (cursor != null && cursor.moveToFirst()) {
                AccountLog.info("AccountRecoveryPresenter", "cursor has data");
                do {
                    String key = cursor.getString(0);
                    String content = cursor.getString(1);
                    // Rows with an empty key or value are skipped. A later row with the same key
                    // overwrites an earlier one in the bundle.
                    if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(content)) {
                        bundle.putString(key, content);
                    }
                } while (cursor.moveToNext());
            }

        } catch (Exception e) {
            // Any provider or cursor error is only logged, and rows already copied stay in the
            // returned bundle.
            AccountLog.errorWithException("AccountRecoveryPresenter", "", e);
        } finally {
            // Closing in finally releases the cursor on both the normal path and the exception
            // path.
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return bundle;
    }

    private Bundle getAccountOldRecovery() {
        AccountLog.debug("AccountRecoveryPresenter", "getAccountOldRecovery");
        Bundle bundle = new Bundle();
        // When no account is logged in nothing is put, so the old path then returns an empty
        // bundle.
        boolean isLogin = AccountOperator.getOperator().isLogin();
        if (isLogin) {
            AccountLog.debug("AccountRecoveryPresenter", "isLogin true");
            String phone = AccountOperator.getOperator().getPhonenum(true);
            String email = AccountOperator.getOperator().getEmail(true);
            String userName = AccountOperator.getOperator().getUserName(true);
            String openId = AccountOperator.getOperator().getAccountInfo("openid");
            // Each value is added only when it is non-empty, so a missing field shows up as an
            // absent key rather than an empty string. The key names here, encryptPhone,
            // encryptEmail, name and openid, are what readers of this bundle look up.
            if (!TextUtils.isEmpty(phone)) {
                AccountLog.debug("AccountRecoveryPresenter", "encryptPhone not empty");
                bundle.putString("encryptPhone", phone);
            }
            if (!TextUtils.isEmpty(email)) {
                AccountLog.debug("AccountRecoveryPresenter", "encryptEmail not empty");
                bundle.putString("encryptEmail", email);
            }
            if (!TextUtils.isEmpty(userName)) {
                AccountLog.debug("AccountRecoveryPresenter", "name not empty");
                bundle.putString("name", userName);
            }
            if (!TextUtils.isEmpty(openId)) {
                bundle.putString("openid", openId);
            }
        }
        return bundle;
    }
}
