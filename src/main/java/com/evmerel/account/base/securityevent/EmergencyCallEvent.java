/*
 * Builds a type-1, always high-risk event for an emergency call that is never marked as recently
 * reported. The builder gathers the number, whether the call is active and its duration, and the
 * constructor turns them into a JSON details string.
 */
package com.evmerel.account.base.securityevent;

import android.content.Context;
import android.text.TextUtils;

import com.evmerel.account.base.utils.AccountLog;

import org.json.JSONException;
import org.json.JSONObject;

public final class EmergencyCallEvent extends BaseSecurityEvent {

    private static final String TAG = "security_event_client_EmergencyCallEvent";

    public EmergencyCallEvent(Builder builder) {
        super(builder);
        // With no number, details stays null even if the active flag or duration were set.
        if (TextUtils.isEmpty(builder.emergencyNum)) {
            return;
        }
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("emergencyNum", builder.emergencyNum);
            // activeCall stays null unless activeCall() was called, and putting a null value
            // leaves the key out of the JSON.
            jsonObject.put("activeCall", builder.activeCall);
            // callDuration is a plain int, so an unset duration is written as 0 rather than
            // omitted.
            jsonObject.put("callDuration", builder.callDuration);
        } catch (JSONException exception) {
            // The partly filled object is still serialized into details after a failure.
            AccountLog.debug(TAG, "emergencyCallEvent content to json error " + exception.getMessage());
        }
        details = jsonObject.toString();
    }

    @Override
    public int getType() {
        return 1;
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
        /**
         * Boxed, so an unset flag is null rather than false.
         */
        public Boolean activeCall;
        public String emergencyNum;
        public int callDuration;

        public Builder(Context context) {
            super(context);
        }

        public Builder activeCall(boolean activeCall) {
            this.activeCall = activeCall;
            return this;
        }

        @Override
        public BaseSecurityEvent build() {
            return new EmergencyCallEvent(this);
        }

        public Builder duration(int duration) {
            this.callDuration = duration;
            return this;
        }

        public Builder num(String num) {
            this.emergencyNum = num;
            return this;
        }
    }
}
