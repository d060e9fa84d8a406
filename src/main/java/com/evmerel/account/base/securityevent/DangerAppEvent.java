/*
 * Builds a type-4 event for a risky app that is never high risk and never treated as recently
 * reported. Its details hold the app name and source as a JSON string; the builder collects both
 * fields and build() passes itself to the constructor.
 */
package com.evmerel.account.base.securityevent;

import android.content.Context;
import android.text.TextUtils;

import com.evmerel.account.base.utils.AccountLog;

import org.json.JSONException;
import org.json.JSONObject;

public final class DangerAppEvent extends BaseSecurityEvent {

    private static final String TAG = "security_event_client_security_event_client_DangerAppEvent";

    public DangerAppEvent(Builder builder) {
        super(builder);
        // Without an app name the event is still created, but details stays null.
        if (TextUtils.isEmpty(builder.appName)) {
            return;
        }
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("appName", builder.appName);
            // org.json drops the key when appSource is null, so details may hold only appName.
            jsonObject.put("appSource", builder.appSource);
        } catch (JSONException exception) {
            AccountLog.debug(TAG, "dangerAppEvent content to json error " + exception.getMessage());
        }
        details = jsonObject.toString();
    }

    @Override
    public int getType() {
        return 4;
    }

    @Override
    public boolean isHighRisk() {
        return false;
    }

    @Override
    public boolean isRecentlyReported() {
        return false;
    }

    public static final class Builder extends EventBuilder {
        public String appName;
        public String appSource;

        public Builder(Context context) {
            super(context);
        }

        public Builder appName(String appName) {
            this.appName = appName;
            return this;
        }

        public Builder appSource(String appSource) {
            this.appSource = appSource;
            return this;
        }

        @Override
        public BaseSecurityEvent build() {
            return new DangerAppEvent(this);
        }
    }
}
