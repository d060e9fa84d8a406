/*
 * Thin wrappers over Settings.System that read and write values through a ContentResolver without
 * letting exceptions escape. Each call is skipped when the resolver is null or the key is empty.
 * Any exception is logged, with the full stack only in debug builds. Readers then return a fixed
 * fallback and writers do nothing, so callers cannot tell a failure from a stored zero or null.
 */
package com.vivo.analytics.core.utils;

import android.content.ContentResolver;
import android.provider.Settings;
import android.text.TextUtils;

import com.vivo.analytics.internal.log.Logger;

/**
 * SystemSettings
 */
public final class SystemSettingUtils {
    private static final String TAG = "SystemSettingUtils";

    /**
     * Null, so getString reports a skipped or failed lookup the same way as a missing key.
     */
    private static final String DEFAULT_STRING_VALUE = null;

    /**
     * Look up a system setting value by the key.
     */
    public static int getInt(ContentResolver resolver, String key) {
        int ret = 0;
        if (resolver != null && !TextUtils.isEmpty(key)) {
            try {
                // Settings.System.getInt without a default throws when the key is missing or not a
                // number; that exception is caught, so such keys read as 0.
                ret = Settings.System.getInt(resolver, key);
            } catch (Exception e) {
                if (Logger.DEBUG) {
                    Logger.error(TAG, "getInt exception", e);
                } else {
                    Logger.error(TAG, "getInt exception: " + e.getMessage());
                }
            }
        }
        return ret;
    }

    /**
     * Look up a system setting value by the key.
     */
    public static long getLong(ContentResolver resolver, String key) {
        long ret = 0;
        if (resolver != null && !TextUtils.isEmpty(key)) {
            try {
                // As with getInt, a missing or non-numeric key throws and is reported as 0.
                ret = Settings.System.getLong(resolver, key);
            } catch (Exception e) {
                if (Logger.DEBUG) {
                    Logger.error(TAG, "getLong exception", e);
                } else {
                    Logger.error(TAG, "getLong exception: " + e.getMessage());
                }
            }
        }
        return ret;
    }

    /**
     * Look up a system setting value by the key.
     */
    public static String getString(ContentResolver resolver, String key) {
        String ret = DEFAULT_STRING_VALUE;
        if (resolver != null && !TextUtils.isEmpty(key)) {
            try {
                ret = Settings.System.getString(resolver, key);
            } catch (Exception e) {
                if (Logger.DEBUG) {
                    Logger.error(TAG, "getString Exception: ", e);
                } else {
                    Logger.error(TAG, "getString Exception: " + e.getMessage());
                }
            }
        }
        return ret;
    }

    /**
     * Look up a system setting value by the key.
     */
    public static String getStringWithDefault(ContentResolver resolver, String key,
                                              String defaultValue) {
        String ret = defaultValue;
        if (resolver != null && !TextUtils.isEmpty(key)) {
            try {
                // The default survives only when the lookup is skipped or throws. When the key is
                // absent, getString returns null and that null replaces the default.
                ret = Settings.System.getString(resolver, key);
            } catch (Exception e) {
                if (Logger.DEBUG) {
                    Logger.error(TAG, "getString Exception", e);
                } else {
                    Logger.error(TAG, "getString Exception: " + e.getMessage());
                }
            }
        }
        return ret;
    }

    /**
     * Set a system setting for a specified key and value.
     */
    public static void putString(ContentResolver resolver, String key, String value) {
        // A null or empty value is never written, so this method cannot clear a setting.
        if (resolver != null && !TextUtils.isEmpty(key) && !TextUtils.isEmpty(value)) {
            try {
                // Writing system settings needs the WRITE_SETTINGS permission; without it the
                // platform throws and the write is only logged.
                Settings.System.putString(resolver, key, value);
            } catch (Exception e) {
                if (Logger.DEBUG) {
                    Logger.error(TAG, "putString exception: ", e);
                } else {
                    Logger.error(TAG, "putString exception: " + e.getMessage());
                }
            }
        }
    }

    /**
     * Set a system setting for a specified key and value.
     */
    public static void putInt(ContentResolver resolver, String key, int value) {
        if (resolver != null && !TextUtils.isEmpty(key)) {
            try {
                // Any int value is written, 0 included; a failure, such as a missing permission,
                // is only logged.
                Settings.System.putInt(resolver, key, value);
            } catch (Exception e) {
                if (Logger.DEBUG) {
                    Logger.error(TAG, "putInt exception: ", e);
                } else {
                    Logger.error(TAG, "putInt exception: " + e.getMessage());
                }
            }
        }
    }

    /**
     * Set a system setting for a specified key and value.
     */
    public static void putLong(ContentResolver resolver, String key, long value) {
        if (resolver != null && !TextUtils.isEmpty(key)) {
            try {
                Settings.System.putLong(resolver, key, value);
            } catch (Exception e) {
                if (Logger.DEBUG) {
                    Logger.error(TAG, "putLong exception: ", e);
                } else {
                    Logger.error(TAG, "putLong exception: " + e.getMessage());
                }
            }
        }
    }
}
