/*
 * Account data callback that stores its key argument, not its value, as the openid in
 * UserInfoStore. It ignores event, value and isIntent.
 */
package com.evmerel.account.base.presenter;

import android.text.TextUtils;

import com.evmerel.account.base.OnAccountDataListener;
import com.evmerel.account.base.data.UserInfoStore;

/**
 * 获取openid数据的监听器
 */
public class OpenIdDataListener implements OnAccountDataListener {

    public OpenIdDataListener(OpenIdPresenter presenter) {
    }

    @Override
    public void onAccountInfo(String event, String key, String value, boolean isIntent) {
        // An empty or null key is skipped, so a blank key never overwrites the stored openid.
        if (!TextUtils.isEmpty(key)) {
            UserInfoStore.getInstance().put("openid", key);
        }
    }
}
