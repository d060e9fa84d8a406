/*
 * Returns the signed-in account's open id, uuid, token and login state from the account manager
 * instance for the app context. Each getter answers null, or false for the login check, when
 * isAccountDisabled reports true.
 */
package app.util;

import com.evmerel.account.base.BBKAccountManager;
import com.vivo.ic.BaseLib;

public class AccountHelper {
    public static String getOpenId() {
        if (isAccountDisabled()) {
            return null;
        }
        return BBKAccountManager.getInstance(BaseLib.getContext()).getOpenid();
    }

    public static String getUuid2() {
        if (isAccountDisabled()) {
            return null;
        }
        return BBKAccountManager.getInstance(BaseLib.getContext()).getUuid();
    }

    public static String getVivoToken() {
        if (isAccountDisabled()) {
            return null;
        }
        return BBKAccountManager.getInstance(BaseLib.getContext()).getvivoToken();
    }

    public static boolean isLogin2() {
        if (isAccountDisabled()) {
            return false;
        }
        return BBKAccountManager.getInstance(BaseLib.getContext()).isLogin();
    }

    private static boolean isAccountDisabled() {
        return false;
    }
}
