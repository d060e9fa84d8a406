/*
 * Fetches an open token for a caller's appId by posting the cached openid and account token to a
 * server. It turns the JSON reply into one string and hands it to an OnOpentokenResultListener on
 * the main thread. requestOpenToken stores its arguments in fields before doing anything else,
 * because onSuccess and onFailure read needPasswordVerify, activity and listener later. Every
 * outcome ends in callbackResult; failures are first wrapped by callbackFailed into a stat/msg
 * JSON object.
 */
package com.evmerel.account.base.presenteroversea;

import android.app.Activity;
import android.text.TextUtils;

import com.evmerel.account.base.BBKAccountManager;
import com.evmerel.account.base.OnOpentokenResultListener;
import com.evmerel.account.base.abspresenter.AbsOpenTokenPresenter;
import com.vivo.ic.BaseLib;
import com.evmerel.account.base.net.HttpCallback;
import com.evmerel.account.base.net.HttpMethod;
import com.evmerel.account.base.net.NetworkManager;
import com.evmerel.account.base.proxy.AccountManagerProxy;
import com.evmerel.account.base.utils.AccountLog;
import com.evmerel.account.base.utils.AccountUtils;
import com.evmerel.account.base.utils.MainHandler;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class OverseaSysAppOpenTokenPresenter extends AbsOpenTokenPresenter implements HttpCallback {
	
	private final String TAG = "OverseaSysAppOpenTokenPresenter";
	/**
	 * Read only when the posted result runs on the main thread, so clearing it before then
	 * suppresses delivery.
	 */
	public OnOpentokenResultListener listener;
	
	@Override
	public void unregisterListener() {
		listener = null;
	}
	
	@Override
	public void onFailure(int requestCode, Exception e) {
		notifyNetworkError();
	}

	@Override
	public void onSuccess(int requestCode, String json) {
		try {
			JSONObject jsonObject = new JSONObject(json);
			int stat = jsonObject.optInt("stat");
			String msg = jsonObject.optString("msg");
			switch (stat) {
			case 200:
				// If data is absent, resJsonObj is null and the next optString throws, which the
				// catch below reports as code 13.
				JSONObject resJsonObj = jsonObject.optJSONObject("data");
				AccountLog.debug(TAG, "callBackSuccess");
				Map<String, String> map = new HashMap<String, String>();
				String partnerOpenid = resJsonObj.optString("partnerOpenid");
				String openToken = resJsonObj.optString("openToken");
				// Empty fields are left out, so a reply carrying only openToken yields a map with
				// one key.
				if (AccountUtils.isNotEmpty(partnerOpenid)) {
					map.put("partnerOpenid", partnerOpenid);
				}
				if (AccountUtils.isNotEmpty(openToken)) {
					map.put("openToken", openToken);
				}
				
				// A null result from jsonEnclose is reported as a network error instead of
				// delivering an empty value.
				Object rspResult = AccountUtils.jsonEnclose(map);
				
				if (rspResult != null) {
					callbackResult(rspResult.toString());
				} else {
					notifyNetworkError();
				}
				break;
			// 帐号token过期，则需要传递此值给第三方应用,要求其弹重输密码框
			case 20002:
				AccountLog.debug(TAG, "callbackForVivoTokenInvalid");
				// The password prompt appears only when the caller asked for it and the stored
				// activity is still alive; either way the raw reply JSON is passed back unchanged.
				if (needPasswordVerify) {
					if (activity != null && !activity.isFinishing()) {
						// 弹出密码输入框
						BBKAccountManager.getInstance(BaseLib.getContext()).verifyPasswordInfo(
								1, BaseLib.getContext().getPackageName(), activity, null);
					}
				}
				callbackResult(json);
				break;
			default:
				// Other stat values go out with the server message.
				callbackFailed(stat, msg);
			}
		} catch (Exception e) {
			// Any parse or runtime failure is reported as code 13, the same code onFailure uses
			// for a transport failure.
			notifyNetworkError();
		}
		
	}
	
	public final void callbackResult(final String retResult) {
		// Posting to the main handler lets listeners touch UI; the null check runs at delivery
		// time, so unregistering between post and run drops the result.
		MainHandler.getInstance().post(new Runnable() {
			@Override
			public void run() {
				if (listener != null) {
					AccountLog.debug(TAG, "callBackResult callback");
					listener.onOpentokenResult(retResult);
				}
			}
		});
	}
	
	public final void notifyNetworkError() {
		callbackFailed(13, "网络连接错误");
	  }

	/**
	 * The code and message go out wrapped, e.g. code 13 gives {"stat":13,"msg":"网络连接错误"}.
	 */
	public final void callbackFailed(int errorCode, String msg) {
		AccountLog.debug(TAG, "getOpentokenFailed failed: " + msg);
		// If building the JSON throws, the error is only logged and the listener gets no callback
		// at all.
		try {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("stat", errorCode);
			jsonObject.put("msg", msg);
			msg = jsonObject.toString();
		  callbackResult(msg);
		} catch (Exception e) {
		  AccountLog.errorWithException(TAG, "", e);
		}
	}

	/**
	 * Kept as fields because onSuccess runs later and needs them to decide on the password prompt.
	 */
	public boolean needPasswordVerify;
	public Activity activity;
	public String appId;
	@Override
	public void requestOpenToken(boolean needPasswordVerify,
		Activity activity, String appId, OnOpentokenResultListener listener) {
		
		this.needPasswordVerify = needPasswordVerify;
		this.activity = activity;
		this.listener = listener;
		this.appId = appId;
		
		// An empty appId fails with code 1 before any network call; the listener is already stored
		// above, so it still receives this failure.
		if (TextUtils.isEmpty(appId)) {
			AccountLog.error(TAG, "AppId is null");
			callbackFailed(1, "请传入appid");
			return ;
		}
		
	    AccountLog.debug(TAG, "SysAppOpenTokenRequest start");
	    Map<String, String> map = new HashMap<String, String>();
	    String openid = AccountManagerProxy.getInstance().getOpenid();
	    if (AccountUtils.isNotEmpty(openid)) {
	      map.put("openid", openid);
	    }
	    
	    int isAuthToken = 0;// 默认从新token字段拿
	    // The newer token is preferred, and isAuthToken tells the server which kind was sent: an
	    // empty newer token sends the older token with isAuthToken 1.
	    String newToken = AccountManagerProxy.getInstance().getvivoTokenNew();
	    if (AccountUtils.isNotEmpty(newToken)) {
	      map.put("token", newToken);
	      isAuthToken = 0;
	    } else {
	      map.put("token", AccountManagerProxy.getInstance().getvivoToken());
	      isAuthToken = 1;
	    }
	    map.put("isAuthToken", isAuthToken + "");
	    if (AccountUtils.isNotEmpty(this.appId)) {
	      map.put("appId", this.appId);
	    }
	    AccountLog.debug(TAG, "SysAppOpenTokenRequest end");
	    // The request completes asynchronously; this presenter is the callback, so the reply
	    // arrives in onSuccess or onFailure.
	    NetworkManager.getInstance().request(HttpMethod.POST, "https://usrsys.example/login/user/getOpenToken", map, true, this);
	    AccountLog.debug(TAG, "getOpenToken end");
	}
}
