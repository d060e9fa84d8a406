package com.evmerel.account.base.common.absinterface;

import android.app.Activity;

/**
 * Opens the account app's screen where the user deletes the account.
 */
public interface AccountDeleteInterface {
    void deleteAccountForResult(Activity activity, int requestCode);
}
