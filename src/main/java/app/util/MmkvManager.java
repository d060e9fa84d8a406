/*
 * Key-value storage over MMKV for two named stores, chosen by the isAppPreferences flag. Each
 * public accessor maps that flag to a store id and delegates to a private overload, which opens
 * the store through getMmkv. Opening first makes sure MMKV has a root directory and initializes it
 * from the global application context if needed. If the store cannot be opened, reads return the
 * caller's default and writes and removals do nothing.
 */
package app.util;

import android.os.Parcelable;
import android.text.TextUtils;

import com.tencent.mmkv.MMKV;
import com.vivo.ic.BaseLib;

/**
 * 使用mmkv进行存储
 */
public class MmkvManager {
    /**
     * Store ids: the private one is used when isAppPreferences is false, the public one when it is
     * true.
     */
    private static final String APPWIDGET_PRIVATE_SP = "com.vivo.wallet.appwidget_preferences";
    private static final String APPWIDGET_PUBLIC_SP = "com.vivo.wallet.appwidget_app_preferences";

    public static void init(android.content.Context context) {
        // An empty root directory is taken to mean MMKV is not initialized yet, so the call does
        // nothing once a root directory exists.
        if (TextUtils.isEmpty(MMKV.getRootDir())) {
            initMmkv(context);
        }
    }

    private static void ensureInitialized() {
        // MMKV 未初始化时先进行初始化
        if (TextUtils.isEmpty(MMKV.getRootDir())) {
            initMmkv(BaseLib.getContext());
        }
    }

    private static MMKV getMmkv(String mmkvId) {
        // A null crypt key opens the store without encryption.
        return openMmkv(mmkvId, null, 1);
    }

    private static MMKV openMmkv(String mmkvId, String cryptKey, int mode) {
        try {
            ensureInitialized();
            // Initialization and opening share one try, so any failure in either is logged and
            // becomes null. Every caller below checks for that null before use.
            return MMKV.mmkvWithID(mmkvId, mode, cryptKey);
        } catch (Exception e) {
            Logger.error("VivoMmkvManager", e.getMessage());
            return null;
        }
    }

    private static boolean getBoolean(String key, boolean defaultValue, String mmkvId) {
        MMKV mmkv = getMmkv(mmkvId);
        return mmkv != null ? mmkv.decodeBool(key, defaultValue) : defaultValue;
    }

    private static long getLong(String key, long defaultValue, String mmkvId) {
        MMKV mmkv = getMmkv(mmkvId);
        return mmkv != null ? mmkv.decodeLong(key, defaultValue) : defaultValue;
    }

    private static <T extends Parcelable> T getParcelable(String key, T defaultValue, Class<T> clazz, String mmkvId) {
        try {
            MMKV mmkv = getMmkv(mmkvId);
            if (mmkv != null) {
                // Unlike the other reads, decoding is inside the try as well, so an exception
                // while reading the Parcelable also gives back the default.
                return mmkv.decodeParcelable(key, clazz, defaultValue);
            }
            return defaultValue;
        } catch (Exception e) {
            Logger.error("VivoMmkvManager", e.getMessage());
            return defaultValue;
        }
    }

    private static String getString(String key, String defaultValue, String mmkvId) {
        MMKV mmkv = getMmkv(mmkvId);
        return mmkv != null ? mmkv.decodeString(key, defaultValue) : defaultValue;
    }

    private static String initMmkv(android.content.Context context) {
        if (context == null) {
            return "";
        }
        try {
            // Returns the root directory from MMKV.initialize, or empty when there is no context
            // or initialization throws. Callers ignore the value, and the next access checks
            // getRootDir again.
            return MMKV.initialize(context);
        } catch (Exception e) {
            return "";
        }
    }

    private static void putBoolean(String key, boolean value, String mmkvId) {
        MMKV mmkv = getMmkv(mmkvId);
        // Writes are dropped without notice when the store could not be opened.
        if (mmkv != null) {
            mmkv.encode(key, value);
        }
    }

    private static void putLong(String key, long value, String mmkvId) {
        MMKV mmkv = getMmkv(mmkvId);
        if (mmkv != null) {
            mmkv.encode(key, value);
        }
    }

    private static void putParcelable(String key, Parcelable parcelable, String mmkvId) {
        MMKV mmkv = getMmkv(mmkvId);
        if (mmkv != null) {
            mmkv.encode(key, parcelable);
        }
    }

    private static void putString(String key, String value, String mmkvId) {
        MMKV mmkv = getMmkv(mmkvId);
        if (mmkv != null) {
            mmkv.encode(key, value);
        }
    }

    private static void remove(String key, String mmkvId) {
        MMKV mmkv = getMmkv(mmkvId);
        if (mmkv != null) {
            mmkv.remove(key);
        }
    }

    public static boolean getBoolean(String key, boolean defaultValue, boolean isAppPreferences) {
        return getBoolean(key, defaultValue, isAppPreferences ? APPWIDGET_PUBLIC_SP : APPWIDGET_PRIVATE_SP);
    }

    public static String getString(String key, String defaultValue, boolean isAppPreferences) {
        return getString(key, defaultValue, isAppPreferences ? APPWIDGET_PUBLIC_SP : APPWIDGET_PRIVATE_SP);
    }

    public static void putBoolean(String key, boolean value, boolean isAppPreferences) {
        putBoolean(key, value, isAppPreferences ? APPWIDGET_PUBLIC_SP : APPWIDGET_PRIVATE_SP);
    }

    public static void putString(String key, String value, boolean isAppPreferences) {
        putString(key, value, isAppPreferences ? APPWIDGET_PUBLIC_SP : APPWIDGET_PRIVATE_SP);
    }

    public static long getLong(String key, long defaultValue, boolean isAppPreferences) {
        return getLong(key, defaultValue, isAppPreferences ? APPWIDGET_PUBLIC_SP : APPWIDGET_PRIVATE_SP);
    }

    public static void remove(String key, boolean isAppPreferences) {
        remove(key, isAppPreferences ? APPWIDGET_PUBLIC_SP : APPWIDGET_PRIVATE_SP);
    }

    public static void putLong(String key, long value, boolean isAppPreferences) {
        putLong(key, value, isAppPreferences ? APPWIDGET_PUBLIC_SP : APPWIDGET_PRIVATE_SP);
    }

    public static void putParcelable(String key, Parcelable parcelable, boolean isAppPreferences) {
        putParcelable(key, parcelable, isAppPreferences ? APPWIDGET_PUBLIC_SP : APPWIDGET_PRIVATE_SP);
    }

    public static <T extends Parcelable> T getParcelable(String key, T defaultValue, Class<T> clazz, boolean isAppPreferences) {
        return getParcelable(key, defaultValue, clazz, isAppPreferences ? APPWIDGET_PUBLIC_SP : APPWIDGET_PRIVATE_SP);
    }
}
