/*
 * Receives the account app's account data through onAccountInfo and forwards it as a JSON string
 * to every listener registered with EncryptUtils. A logged-out account becomes an object with stat
 * -4 and msg. A logged-in account becomes an object with username, openid and vivotoken.
 */
package com.evmerel.account.base.manager;

import com.evmerel.account.base.OnAccountDataListener;
import com.evmerel.account.base.utils.AccountUtils;

import org.json.JSONObject;

import java.util.HashMap;

/**
 * Turns the account app's account data into the JSON that the listeners registered with
 * EncryptUtils wait for.
 */
public class GetAccountInfoAidlManager implements OnAccountDataListener {
    @Override
    public void onAccountInfo(String userName, String openid, String vivotoken, boolean isLogin) {
        onAccountInfoResult(userName, openid, vivotoken, isLogin);
    }

    public void onAccountInfoResult(String username, String openid, String vivotoken, boolean isLogin) {
        // Only the error object carries stat, so the success object, which has no stat key,
        // differs from it.
        if (!isLogin) {
            notifyError(-4, "account is not login");
            return;
        }
        HashMap<String, String> result = new HashMap<>();
        result.put("username", username);
        result.put("openid", openid);
        result.put("vivotoken", vivotoken);
        notifyResult(AccountUtils.jsonEnclose(result).toString());
    }

    /** A server reply for the account is passed on as it is. */
    public void callBackSuccess(JSONObject resultJson, String username, String openid, String token) {
        // The server's JSON is forwarded unchanged.
        notifyResult(resultJson.toString());
    }

    public void notifyResult(String json) {
        // EncryptUtils calls each registered listener in turn on the current thread, all with the
        // same string.
        EncryptUtils.getInstance().notifyResult(json);
    }

    public void notifyError(int stat, String msg) {
        HashMap<String, Object> error = new HashMap<>();
        error.put("stat", stat);
        error.put("msg", msg);
        notifyResult(AccountUtils.jsonEnclose(error).toString());
    }
}
