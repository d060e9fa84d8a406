/*
 * Sends a password check to the account service and relays the answer to an
 * OnPasswordInfoVerifyListener. requestVerify builds POST parameters with the encrypted password
 * and a fresh random secretUUID kept in a field. onSuccess requires the response to echo that
 * value before acting on it. On stat 200 a returned auth token is stored through AccountOperator,
 * the body is passed on, and the local account may then be removed. Other bodies are passed on
 * unchanged, and each delivery is posted to the main handler and skipped if the listener has been
 * cleared.
 */
package com.evmerel.account.base.presenter;

import android.text.TextUtils;

import com.evmerel.account.base.OnPasswordInfoVerifyListener;
import com.evmerel.account.base.abspresenter.BasePresenter;
import com.evmerel.account.base.manager.EncryptUtils;
import com.evmerel.account.base.net.HttpCallback;
import com.evmerel.account.base.net.HttpMethod;
import com.evmerel.account.base.net.NetworkManager;
import com.evmerel.account.base.utils.AccountLog;
import com.evmerel.account.base.utils.AccountUtils;
import com.evmerel.account.base.utils.CommonParamsUtil;
import com.evmerel.account.base.utils.MainHandler;

import java.util.HashMap;
import java.util.UUID;

import org.json.JSONObject;

public class VerifyPasswordPresenter extends BasePresenter implements HttpCallback{
    private static final String TAG = "VerifyPasswordPresenter";

    public OnPasswordInfoVerifyListener listener;
    /**
     * Read when the response arrives, not when the request is sent.
     */
    public boolean removeLocal;
    /**
     * Replaced on every requestVerify, so only the latest request's value is matched; a late
     * response to an earlier request fails the check.
     */
    public String secretUuid;

    @Override
    public void unregisterListener() {
        AccountLog.debug(TAG, "unregister verify password input listener");
        listener = null;
    }

    public final void callbackResult(final String result) {
        MainHandler.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    AccountLog.debug(TAG, "callback verify password input result");
                    listener.onPasswordInfoVerifyResult(result);
                }
            }
        });
    }

    @Override
    public void onFailure(int resultCode, Exception ex) {
        AccountLog.debug(TAG, "verify password input failed");
        JSONObject resp = new JSONObject();
        try {
            resp.put("stat", 13);
            resp.put("msg", "网络连接错误");
            callbackResult(resp.toString());
        } catch (Exception e) {
            AccountLog.errorWithException(TAG, "", e);
        }
    }

    @Override
    public void onSuccess(int resultCode, String result) {
        // Both fields are read once, so the rest of the method works on a single snapshot of each.
        boolean removeLocal = this.removeLocal;
        String secretUuid = this.secretUuid;
        AccountLog.debug(TAG, "verify password input success");
        try {
            JSONObject resultObj = new JSONObject(result);
            int stat = resultObj.optInt("stat");
            String resultUuid = resultObj.optString("secretUUID");
            // An empty expected value skips the check; otherwise a mismatch, including a response
            // without secretUUID (optString gives ""), yields stat 400 instead of the server's
            // answer.
            if (!TextUtils.isEmpty(secretUuid) && !secretUuid.equals(resultUuid)) {
                showPasswordError();
                return;
            }
            if (stat == 200) {
                String vivoToken = resultObj.optString("authtoken");
                if (!TextUtils.isEmpty(vivoToken)) {
                    // The token is stored twice, through saveVivoToken and under the "vivoToken"
                    // account key.
                    AccountOperator.getOperator().saveVivoToken(vivoToken);
                    AccountOperator.getOperator().updateAccountInfo("vivoToken", vivoToken);
                }
                // Delivery is only queued here, so removeAccount below may finish before the
                // listener runs.
                callbackResult(result);

                if (removeLocal) {
                    AccountLog.debug(TAG, "remove local account");
                    AccountOperator.getOperator().removeAccount();
                }
                return;
            }
        } catch (Exception e) {
            AccountLog.errorWithException(TAG, "", e);
        }

        // Reached for any non-200 stat and for unparsable bodies; the raw text is forwarded as-is,
        // whether or not it is JSON.
        callbackResult(result);
    }

    public final void showPasswordError() {
        AccountLog.debug(TAG, "verify password input error");
        JSONObject resp = new JSONObject();
        try {
            resp.put("stat", 400);
            resp.put("msg", "密码错误，请重新输入");
            callbackResult(resp.toString());
        } catch (Exception e) {
            AccountLog.errorWithException(TAG, "", e);
        }
    }

    public final void requestVerify(String password, String uuid, String openid) {
        AccountLog.info(TAG,"startRequest");
        HashMap<String , String> params = new HashMap<String , String>();
        AccountUtils.checkPut(params,"uuid", uuid);

        // make sure the common params singleton exists before the password params are added
        if (CommonParamsUtil.instance == null) {
            synchronized (CommonParamsUtil.class) {
                if (CommonParamsUtil.instance == null) {
                    CommonParamsUtil.instance = new CommonParamsUtil();
                }
            }
        }

        // With a null or empty password, neither "e" nor "pwd" is sent.
        if (!TextUtils.isEmpty(password)) {
            params.put("e", "3");
            try {
                password = EncryptUtils.encryptPassword(password);
            } catch (Exception e1) {
                try {
                    password = EncryptUtils.encryptPassword(password);
                } catch (Exception ex) {
                    AccountLog.errorWithException("RSAUtil", "encodePwdByRsa()", ex);
                }
            }
            params.put("pwd", password);
        } else {
            AccountLog.info("CommonParamsPassWordImpl", "addCommonParams  null");
        }

        AccountUtils.checkPut(params, "openid", openid);
        // A new 32-character hex value per call, stored before sending so that onSuccess can
        // compare the response against it.
        secretUuid = UUID.randomUUID().toString().replace("-", "");
        params.put("secretUUID", secretUuid);

        // This presenter is the callback, so the result comes back through onSuccess or onFailure
        // above.
        NetworkManager.getInstance().request(HttpMethod.POST, "https://account-service.example/v2/main/verifyPwd", params, true, this);
    }

}
