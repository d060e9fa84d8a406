package com.vivo.analytics.internal.params;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.vivo.analytics.core.params.identifier.ExternalIdentifier;
import com.vivo.analytics.core.utils.CommonUtils2;
import com.vivo.analytics.core.utils.DeviceProperties;
import com.vivo.analytics.core.utils.DeviceUtil;
import com.vivo.analytics.core.utils.FlagUtils;
import com.vivo.analytics.core.utils.ImeiUtils;
import com.vivo.analytics.core.utils.VersionUtil;
import com.vivo.analytics.internal.log.Logger;

import java.util.AbstractMap;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The parameters that go with the events: the device and app values of every report's common
 * data, the identifiers the flags ask for, and what the tracker was told per appId (user tag,
 * app key, mode) or globally (external identifiers).
 */
public final class EventSettings {
    private static final String TAG = "EventSettings";

    private final Context context;
    private final Map<String, String> globalParams;
    private final JsonHelper jsonHelper = new JsonHelper();
    private final Map<String, String> userIds = new ConcurrentHashMap<>();
    private final Map<String, String> appKeys = new ConcurrentHashMap<>();
    private final Map<String, String> modes = new ConcurrentHashMap<>();
    private final Map<String, String> regions = new ConcurrentHashMap<>();
    private volatile ExternalIdentifier externalIdentifier;

    /**
     * The values are read once here and do not follow later changes.
     */
    public EventSettings(Context context) {
        this.context = context;
        Map<String, String> params = new HashMap<>();
        params.put("model", DeviceProperties.MODEL);
        params.put("market_name", DeviceProperties.MARKETING_NAME);
        params.put("os_version", DeviceProperties.VERSION);
        params.put("android_version", Build.VERSION.RELEASE);
        params.put("device_type", DeviceUtil.getDeviceType());
        params.put("package_name", context.getPackageName());
        params.put("app_version", VersionUtil.getVersionName(context));
        params.put("app_version_code", VersionUtil.getVersionCode(context));
        // Unmodifiable and shared, so callers that need to add values use getCommonParamMap.
        this.globalParams = Collections.unmodifiableMap(params);
    }

    public Context getContext() {
        return context;
    }

    /** The device and app values every report carries. */
    public Map<String, String> getGlobalParams() {
        return globalParams;
    }

    /** A new map of the common values, for a caller to add to. */
    public Map<String, String> getCommonParamMap() {
        return new HashMap<>(globalParams);
    }

    /**
     * The values of the appId: the mode it reports in (1 through the SDK entry, 0 as the app) and
     * the region it was initialised for.
     */
    public Map<String, String> getAppParams(String appId) {
        Map<String, String> params = new HashMap<>(2);
        // Always present; an appId that was never set up gives "0".
        params.put("sdk_mode", String.valueOf(getMode(appId)));
        String region = regions.get(appId);
        if (region != null) {
            params.put("region", region);
        }
        return params;
    }

    /** The app-defined identifiers set with setExternalIdentifier. */
    public Map<String, String> getExtParams() {
        ExternalIdentifier identifier = externalIdentifier;
        Map<String, String> ids = identifier != null ? identifier.getIdentifiers() : null;
        // Returns a copy, so caller changes never reach the identifier. The map is empty when no
        // identifier is set.
        return ids != null ? new HashMap<>(ids) : new HashMap<String, String>();
    }

    /**
     * The identifiers named by the flags that the mask allows, by their flag names. The user id is
     * per event and the advertising ids come from the vendor's id service, so neither is read
     * here. With keepEmpty an identifier that has no value is sent as "".
     */
    public Map<String, String> getFlagParams(int flags, int allowedMask, boolean keepEmpty) {
        Map<String, String> params = new HashMap<>();
        // Flags 0x203 with mask 0x201 leave 0x201, so only the identifiers of bits 1 and 512 are
        // read.
        int wanted = flags & allowedMask;
        for (Map.Entry<String, Integer> flag : FlagUtils.FLAG_BITS.entrySet()) {
            if ((wanted & flag.getValue()) == 0) {
                continue;
            }
            String value = identifierValue(flag.getValue());
            // A null value is dropped even with keepEmpty; keepEmpty keeps only "".
            if (value != null && (keepEmpty || !TextUtils.isEmpty(value))) {
                params.put(flag.getKey(), value);
            }
        }
        return params;
    }

    /**
     * Matches single bit values. Any other bit in FLAG_BITS gives null, so getFlagParams never
     * sends it.
     */
    private String identifierValue(int flag) {
        switch (flag) {
            case 1:
                return ImeiUtils.getImei(context, false);
            case 2:
                return ImeiUtils.getStorageId(context);
            case 512:
                return DeviceProperties.getSerialNumber();
            default:
                return null;
        }
    }

    /**
     * The region's identifiers an SDK-mode report may have forbidden by the server's "spl" bits:
     * the advertising ids at home (0x38), the Google ids oversea (0x180).
     */
    public Map.Entry<String, String> findSetting(int mode, boolean oversea) {
        // The key is the mode as text; the value is the flag names of the region's mask.
        return new AbstractMap.SimpleImmutableEntry<>(String.valueOf(mode),
                CommonUtils2.getFlagNames(oversea ? 0x180 : 0x38));
    }

    /** The bit of each identifier name the server may forbid ("param-forbid"). */
    public Map<String, Integer> getForbidBitsMap() {
        return FlagUtils.FLAG_BITS;
    }

    /**
     * Whether the appId's identifier setting (value, under the named config slot) is unusable: it
     * is when the app never set its identifiers.
     */
    public boolean isInvalidIdentifier(String key, int value) {
        // A negative value means the identifiers were never set; the debug line is the only side
        // effect.
        if (value < 0 && Logger.DEBUG) {
            Logger.debug(TAG, "no " + key + " set");
        }
        return value < 0;
    }

    public String getUserId(String appId) {
        return userIds.get(appId);
    }

    public void setUserId(String appId, String userId) {
        // A null user id removes the entry, since this map takes no null values.
        if (userId == null) {
            userIds.remove(appId);
        } else {
            userIds.put(appId, userId);
        }
    }

    public String getAppKey(String appId) {
        return appKeys.get(appId);
    }

    /**
     * An empty appKey or region keeps the earlier value; the mode is always replaced.
     */
    public void setApp(String appId, String appKey, boolean sdk, String region) {
        if (!TextUtils.isEmpty(appKey)) {
            appKeys.put(appId, appKey);
        }
        if (!TextUtils.isEmpty(region)) {
            regions.put(appId, region);
        }
        modes.put(appId, sdk ? "1" : "0");
    }

    public int getMode(String appId) {
        // Anything but "1", unset included, gives 0.
        return "1".equals(modes.get(appId)) ? 1 : 0;
    }

    public void setExternalIdentifier(ExternalIdentifier identifier) {
        this.externalIdentifier = identifier;
    }

    public JsonHelper getJsonHelper() {
        return jsonHelper;
    }

    /**
     * Fluent helpers to fill maps and turn them into JSON.
     */
    public static final class JsonHelper {
        public JsonHelper put(Map<String, String> map, String key, String value) {
            // A null key or value is skipped rather than stored, so this also works on maps that
            // reject nulls.
            if (key != null && value != null) {
                map.put(key, value);
            }
            return this;
        }

        public JsonHelper putAll(Map<String, String> map, Map<String, String> values) {
            if (values != null) {
                map.putAll(values);
            }
            return this;
        }

        public JSONObject toJson(Map<String, String> map) {
            return new JSONObject(map);
        }

        public JsonHelper putJson(JSONObject json, String key, JSONObject value) {
            try {
                // A failure is logged, the object keeps its earlier state, and the chain goes on.
                json.put(key, value);
            } catch (JSONException e) {
                Logger.error(TAG, "putJson " + key + " failed: " + e.getMessage());
            }
            return this;
        }
    }
}
