/*
 * Builds a type-3, low-risk event for low free storage and throttles it through shared
 * preferences. isRecentlyReported compares the current time with a stored timestamp, and
 * onRecorded writes a new one. Both use the under_storage_time key in the accountSdk_shared_info
 * file, so a record starts a fresh seven-day window.
 */
package com.evmerel.account.base.securityevent;

import android.content.Context;
import android.content.SharedPreferences;

import com.vivo.ic.BaseLib;
import com.evmerel.account.base.utils.AccountLog;

import org.json.JSONException;
import org.json.JSONObject;

public final class UnderStorageEvent extends BaseSecurityEvent {

    private static final String TAG = "security_event_client_UnderStorageEvent";

    public UnderStorageEvent(Builder builder) {
        super(builder);
        // Unlike the other event types, details is always filled, so an unset leftStorage is
        // written as 0 under the key leftRam.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("leftRam", builder.leftStorage);
        } catch (JSONException exception) {
            AccountLog.debug(TAG, "underStorageEvent content to json error " + exception.getMessage());
        }
        details = jsonObject.toString();
    }

    @Override
    public int getType() {
        return 3;
    }

    @Override
    public boolean isHighRisk() {
        return false;
    }

    @Override
    public boolean isRecentlyReported() {
        Context context = BaseLib.getContext();
        // Stays 0 if the key was never written or the read throws, so duration becomes the whole
        // current epoch time and the check returns false.
        long lastUnderStorageTime = 0;
        try {
            lastUnderStorageTime = context.getSharedPreferences("accountSdk_shared_info", Context.MODE_PRIVATE)
                .getLong("under_storage_time", 0);
        } catch (Exception e) {
            AccountLog.error("AccountPreferencesHelper", "getLong failed key: " + "under_storage_time");
        }
        long currentTime = System.currentTimeMillis();
        // For example, a timestamp saved 3 days ago gives 259200000 ms, which is within the limit,
        // so the result is true; 8 days gives 691200000 ms, so false. A stored time later than now
        // gives a negative duration, which also counts as recent.
        long duration = currentTime - lastUnderStorageTime;
        // 上次记录后 7 天内视为最近已上报
        return duration <= 604800000L;
    }

    @Override
    public void onRecorded() {
        // Uses the library's global context, not the builder's, so no Context has to be kept on
        // the event.
        Context context = BaseLib.getContext();
        long currentTime = System.currentTimeMillis();
        try {
            SharedPreferences.Editor editor = context.getSharedPreferences("accountSdk_shared_info", Context.MODE_PRIVATE).edit();
            editor.putLong("under_storage_time", currentTime);
            // apply() updates the in-memory preferences at once and writes to disk in the
            // background, so a following isRecentlyReported call already sees the new time.
            editor.apply();
        } catch (Exception e) {
            // A failed write is only logged, and the next check then won't see this record.
            AccountLog.error("AccountPreferencesHelper", "setLong failed key: " + "under_storage_time");
        }
    }

    public static final class Builder extends EventBuilder {
        public long leftStorage;

        public Builder(Context context) {
            super(context);
        }

        @Override
        public BaseSecurityEvent build() {
            return new UnderStorageEvent(this);
        }

        public Builder leftStorage(long leftStorage) {
            this.leftStorage = leftStorage;
            return this;
        }
    }
}
