/*
 * Determines whether the account has a bound email for retrieval and reports the answer to an
 * OnRetrievedInfoListener as JSON text holding stat and msg. retrieveAccountInfo first tries to
 * answer from the cached retrievedinfo flag. Otherwise it posts the uuid and token to the user
 * service, and handleResponse maps the reply onto stat codes while updating the stored email and
 * flag. Every result, failures included, goes through callBackStat, which posts a
 * RetrievedInfoCallback to the MainHandler handler.
 */
package com.evmerel.account.base.presenter;

import android.os.Handler;
import android.text.TextUtils;

import com.evmerel.account.base.OnRetrievedInfoListener;
import com.evmerel.account.base.abspresenter.AbsAccountInfoPresenter;
import com.evmerel.account.base.net.HttpCallback;
import com.evmerel.account.base.net.HttpMethod;
import com.evmerel.account.base.net.NetworkManager;
import com.evmerel.account.base.proxy.AccountManagerProxy;
import com.evmerel.account.base.utils.AccountLog;
import com.evmerel.account.base.utils.AccountUtils;
import com.evmerel.account.base.utils.MainHandler;

import java.util.HashMap;

import org.json.JSONObject;

public class RetrievedInfoPresenter extends AbsAccountInfoPresenter implements HttpCallback {

    public OnRetrievedInfoListener infoListener;

    /**
     * 网络请求返回失败
     *
     * @param errorNo  错误码
     * @param errorMsg 异常信息
     */
    @Override
    public void onFailure(int errorNo, Exception errorMsg) {
        callBackFailure(13, "网络连接错误");
    }

    /**
     * For example, stat 34 with msg "true" posts JSON holding those two values. A JSON error here
     * is only logged, and the listener then hears nothing.
     */
    public final void callBackStat(final int stat, final String stateMsg) {
        AccountLog.debug("RetrievedInfoPresenter", "callBackStat , state:" + stat + ", msg:" + stateMsg);
        try {
            JSONObject obj = new JSONObject();
            obj.put("stat", stat);
            obj.put("msg", stateMsg);
            final String infoJson = obj.toString();

            Handler handler = MainHandler.getInstance();
            handler.post(new RetrievedInfoCallback(this, infoJson));
        } catch (Exception e) {
            AccountLog.errorWithException("RetrievedInfoPresenter", "", e);
        }
    }

    public final void callBackFailure(final int stat, final String errorMsg) {
        AccountLog.debug("RetrievedInfoPresenter", "retrieved account request failed, state:" + stat + ", msg:" + errorMsg);
        callBackStat(stat, errorMsg);
    }

    @Override
    public void unregisterListener() {
        AccountLog.debug("RetrievedInfoPresenter", "unregister retrieved account info listener");
        this.infoListener = null;
    }

    @Override
    public void onSuccess(int i, String result) {

        // A body that is not JSON, or fails in handleResponse, is reported as stat 13, the same as
        // a transport failure.
        try {
            JSONObject obj = new JSONObject(result);
            handleResponse(obj);
        } catch (Exception e) {
            AccountLog.errorWithException("RetrievedInfoPresenter", "", e);
            callBackFailure(13, "网络连接错误");
        }

    }

    @Override
    public void retrieveAccountInfo(OnRetrievedInfoListener listener) {
        AccountLog.debug("RetrievedInfoPresenter", "start retrieved account info");
        // The listener is stored before any branch, so every outcome below, cached or from the
        // network, can reach it.
        this.infoListener = listener;
        String retrievedInfo = AccountManagerProxy.getInstance().getAccountInfo("retrievedinfo");
        // The cached answer is used only when all of these hold: retrievedinfo is "true", an email
        // is stored, and at least one of the new token, AIDL support and openid is missing. For
        // example, with all three present the server is queried even though the flag is set.
        if ("true".equals(retrievedInfo) && AccountUtils.isNotEmpty(AccountManagerProxy.getInstance().getEmail(false))) {
            String vivoToken = AccountManagerProxy.getInstance().getvivoTokenNew();
            boolean tokenRight = !TextUtils.isEmpty(vivoToken) && AccountUtils.isAccountAppSupportAIDL();
            boolean tokenRightOne = tokenRight && !TextUtils.isEmpty(AccountManagerProxy.getInstance().getOpenid());
            if (!tokenRightOne) {
                AccountLog.debug("RetrievedInfoPresenter", "account info is complete");
                // Stat 34 with msg "true" is the same pair handleResponse produces for a bound
                // email.
                callBackStat(34, "true");
                return;
            }
        }

        String uuid = AccountManagerProxy.getInstance().getUuid();
        // Without a uuid no request is made, and the listener gets stat 35.
        if (TextUtils.isEmpty(uuid)) {
            AccountLog.warn("RetrievedInfoPresenter", "retrieved account: no uuid error");
            callBackFailure(35, "uuid does not exist");
        } else {
            AccountLog.debug("RetrievedInfoPresenter", "start retrieved account request");
            HashMap<String, String> map = new HashMap<>();
            map.put("uuid", AccountManagerProxy.getInstance().getUuid());
            // The token sent here comes from a different getter than the one tested above.
            map.put("vivotoken", AccountManagerProxy.getInstance().getvivoToken());
            NetworkManager.getInstance().request(HttpMethod.POST, "https://usrsys.example/v2/main/user/show", map, true, this);
        }
    }

    public final void handleResponse(JSONObject response) {
        int state = response.optInt("stat");
        String msg = "";
        AccountLog.debug("RetrievedInfoPresenter", "retrieved account request success, state:" + state);
        switch (state) {
            // Stat 200: upemail "0" or an empty email means not bound, recorded as retrievedinfo
            // false. Otherwise the email and a true flag are saved. Both cases report stat 34,
            // with msg "false" or "true".
            case 200:
                String email = response.optString("email");
                if ("0".equals(response.optString("upemail")) || TextUtils.isEmpty(email)) {
                    AccountLog.debug("RetrievedInfoPresenter", "email was not bound");
                    AccountManagerProxy.getInstance().infoInterface.updateAccountInfo("retrievedinfo", "false");
                    msg = "false";
                } else {
                    AccountLog.debug("RetrievedInfoPresenter", "email is already bound");
                    AccountManagerProxy.getInstance().infoInterface.updateAccountInfo("email", email);
                    AccountManagerProxy.getInstance().infoInterface.updateAccountInfo("retrievedinfo", "true");
                    msg = "true";
                }
                state = 34;
                break;
            // These three server stats are passed on as stat 23, with the whole reply JSON as msg.
            case 400:
            case 441:
            case 20002:
                msg = response.toString();
                state = 23;
                break;
            // Any other stat, including a missing one read as 0, becomes 35 with the reply's msg.
            default:
                state = 35;
                msg = response.optString("msg");
        }
        callBackStat(state, msg);
    }
}
