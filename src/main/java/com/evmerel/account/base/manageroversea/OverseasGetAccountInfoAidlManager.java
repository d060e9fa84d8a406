/*
 * Global variant of the account-info AIDL manager: it registers itself with the registry when
 * built and turns account results into JSON strings passed to notifyResult, or calls notifyError
 * when the local credentials are incomplete.
 */
package com.evmerel.account.base.manageroversea;

import android.text.TextUtils;

import com.evmerel.account.base.manager.AidlManagerRegistry;
import com.evmerel.account.base.manager.GetAccountInfoAidlManager;
import com.evmerel.account.base.utils.AccountLog;
import com.evmerel.account.base.utils.AccountUtils;

import java.util.HashMap;

import org.json.JSONObject;

public class OverseasGetAccountInfoAidlManager extends GetAccountInfoAidlManager {
    public OverseasGetAccountInfoAidlManager() {
        AidlManagerRegistry.getInstance().register(this);
    }

    @Override
    public void callBackSuccess(JSONObject resultJson, String username, String openid, String token) {
        AccountLog.debug("GetAccountInfoAidlManager","callBackSuccess");
        // resultJson must carry a "data" object; optJSONObject returns null without one and the
        // optString calls below would throw.
        JSONObject dataJson = resultJson.optJSONObject("data");
        HashMap resultMap = new HashMap();
        String partnerOpenid = dataJson.optString("partnerOpenid");
        String openToken = dataJson.optString("openToken");
        // Empty fields are left out, so a response with neither one still notifies with an empty
        // map's JSON.
        if (AccountUtils.isNotEmpty(partnerOpenid)) {
            resultMap.put("partnerOpenid", partnerOpenid);
        }
        if (AccountUtils.isNotEmpty(openToken)) {
            resultMap.put("openToken", openToken);
        }
        notifyResult(AccountUtils.jsonEnclose(resultMap).toString());
    }

    @Override
    public void onAccountInfoResult(String username, String openid, String vivotoken, boolean isLogin) {
        if (!TextUtils.isEmpty(openid) && !TextUtils.isEmpty(vivotoken)) {
            HashMap resultMap = new HashMap();
            resultMap.put("username", username);
            resultMap.put("openid", openid);
            resultMap.put("vivotoken", vivotoken);

            JSONObject jsonObject = AccountUtils.jsonEnclose(resultMap);
            if (jsonObject != null) {
                notifyResult(jsonObject.toString());
                return;
            }
        }
        // Reached when openid or vivotoken is empty or jsonEnclose returns null; username is never
        // checked and may be sent empty.
        notifyError(13, "网络连接错误");
    }
}
