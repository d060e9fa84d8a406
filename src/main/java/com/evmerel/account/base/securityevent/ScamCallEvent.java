/*
 * Builds a type-2, always high-risk event for a suspected scam call that is never treated as
 * recently reported. The builder records the risky number and whether the call is active, and the
 * constructor writes them into details as JSON.
 */
package com.evmerel.account.base.securityevent;

import android.content.Context;
import android.text.TextUtils;

import com.evmerel.account.base.utils.AccountLog;

import org.json.JSONException;
import org.json.JSONObject;

public final class ScamCallEvent extends BaseSecurityEvent {

    private static final String TAG = "security_event_client_ScamCallEvent";

    public ScamCallEvent(Builder builder) {
        super(builder);
        // An empty or null number skips the JSON step, leaving details null.
        if (TextUtils.isEmpty(builder.riskNum)) {
            return;
        }
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("riskNum", builder.riskNum);
            // If activeCall() was never called, the Boolean is null and this key is left out, so
            // details holds only riskNum.
            jsonObject.put("activeCall", builder.activeCall);
        } catch (JSONException exception) {
            // On failure the partly filled object is still stored in details.
            AccountLog.debug(TAG, "scamCallEvent content to json error " + exception.getMessage());
        }
        details = jsonObject.toString();
    }

    @Override
    public int getType() {
        return 2;
    }

    @Override
    public boolean isHighRisk() {
        return true;
    }

    @Override
    public boolean isRecentlyReported() {
        return false;
    }

    public static final class Builder extends EventBuilder {
        public Boolean activeCall;
        public String riskNum;

        public Builder(Context context) {
            super(context);
        }

        public Builder activeCall(boolean activeCall) {
            this.activeCall = activeCall;
            return this;
        }

        @Override
        public BaseSecurityEvent build() {
            return new ScamCallEvent(this);
        }

        /**
         * Sets riskNum, the only field that decides whether details gets filled at all.
         */
        public Builder num(String num) {
            this.riskNum = num;
            return this;
        }
    }
}
