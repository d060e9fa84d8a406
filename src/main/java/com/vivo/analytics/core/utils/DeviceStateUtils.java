/*
 * Process-wide store of device state: the screen-on flag and battery level that
 * DeviceStateObserver writes, an OS name found once by reflection, and a power-save check. Atomic
 * and volatile fields make writes from receiver threads visible to readers without locking. The
 * power-save check picks its source by OS name: one name reads a settings value on every call,
 * while all others ask PowerManager at most once per ten seconds and serve a cached answer in
 * between.
 */
package com.vivo.analytics.core.utils;

import android.content.Context;
import android.os.BatteryManager;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.SystemProperties;
import android.provider.Settings;
import android.text.TextUtils;

import com.vivo.analytics.internal.log.Logger;

import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 工具类：
 * 1. 管理设备相关状态信息，比如电量，屏幕点亮状态等
 */
public final class DeviceStateUtils {
    private static final String logTag = "DeviceStateUtils";
    /**
     * These defaults assume the screen is on, the battery is at 100% and power saving is off,
     * until a receiver or query says otherwise.
     */
    private static AtomicBoolean screenOn = new AtomicBoolean(true); // 默认点亮模式
    private static AtomicInteger batteryLevel = new AtomicInteger(100);// 默认100%
    private static AtomicBoolean powerSaveCache = new AtomicBoolean(false);//初始化为省电模式关闭

    public static void setScreenOn(boolean screenOn) {
        DeviceStateUtils.screenOn.set(screenOn);
    }

    /**
     * Empty means not yet resolved; a lookup that yields nothing leaves it empty, so the next call
     * tries again.
     */
    private static volatile String osNameCache = "";
    private static final Object osNameLock = new Object();

    /**
     * 反射获取系统名称
     */
    public static String getOsName() {
        return getOsNameByReflection();
    }

    /**
     * Elapsed-realtime of the last PowerManager query. A value of 0 forces a query on the first
     * call, unless the device booted less than ten seconds ago, in which case the cached false is
     * served.
     */
    private static volatile long powerSaveCheckTime = 0L;

    /**
     * In the cached branch, a query at 5000 ms elapsed is reused at 12000 ms (7000 < 10000) and
     * repeated at 15000 ms. The stamp is set before querying, so a concurrent caller during the
     * query gets the previous cached value.
     */
    public static boolean isPowerSaveMode2(Context context) {
        String osName = getOsName();
        boolean res = false;
        // This branch reads the setting on every call, without caching.
        if ("Funtouch".equals(osName)) {
            res = isSavePowerModeFos(context);
            if (Logger.DEBUG) { Logger.debug(logTag, "fos, calculate directly, isSavePowerMode: " + res); }
        } else {
            if (Math.abs(SystemClock.elapsedRealtime() - powerSaveCheckTime) < 10000L) {
                res = powerSaveCache.get();
                if (Logger.DEBUG) { Logger.debug(logTag, "vos, get from cache, isSavePowerMode: " + res); }
            } else {
                powerSaveCheckTime = SystemClock.elapsedRealtime();
                res = queryPowerSaveMode(context);
                powerSaveCache.set(res);
                if (Logger.DEBUG) { Logger.debug(logTag, "vos, calculate from cross-process, isSavePowerMode: " + res); }
            }
        }
        return res;
    }

    /**
     * 获取屏幕点亮状态
     *
     * @return true-点亮状态;false-息屏状态
     */
    public static boolean isScreenOn() {
        return screenOn.get();
    }

    /**
     * 获取电池当前电量
     *
     * @return 电池当前电量0-100
     */
    public static int getBatteryLevel() {
        return batteryLevel.get();
    }

    /**
     * 判断是否为省电模式
     * @param context 上下文对象
     */
    private static boolean isSavePowerModeFos(Context context) {
        // True only when the setting is 2; an absent setting defaults to 1 and reads as off.
        return Settings.System.getInt(context.getContentResolver(), "power_save_type", 1) == 2;
    }

    /**
     * 判断是否为省电模式（vos）
     * @param context 上下文对象
     */
    private static boolean queryPowerSaveMode(Context context) {
        boolean isPowerSaveMode = false;
        try {
            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            // Any failure, including a null service, counts as not being in power-save mode.
            isPowerSaveMode = powerManager.isPowerSaveMode();
        } catch (Throwable tr) {
            if (Logger.DEBUG) {
                Logger.warn(logTag, "isPowerSaveMode Exception:", tr);
            } else {
                Logger.warn(logTag, "isPowerSaveMode Exception:" + tr.getMessage());
            }
        }
        return isPowerSaveMode;
    }

    public static void setBatteryLevel(int level) {
        DeviceStateUtils.batteryLevel.set(level);
    }

    /**
     * Asks BatteryManager for the current capacity percentage; DeviceStateObserver stores it as
     * the initial battery level.
     */
    public static int getBatteryCapacity(Context context) {
        BatteryManager batteryManager = context.getSystemService(BatteryManager.class);
        return batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
    }

    /**
     * Double-checked read of the cache: the re-check under the lock stops two threads from both
     * doing the reflection.
     */
    private static String getOsNameByReflection(){
        if(!TextUtils.isEmpty(osNameCache)){
            if(Logger.DEBUG){Logger.debug(logTag,"getOsNameByReflection, use cached reflection to get os name (osName): " + osNameCache);}
            return osNameCache;
        } else {
            synchronized (osNameLock){
                if(!TextUtils.isEmpty(osNameCache)){
                    if(Logger.DEBUG){Logger.debug(logTag,"getOsNameByReflection, use reflection to get os name (osName): " + osNameCache);}
                    return osNameCache;
                } else {
                    try {
                        Class c = Class.forName("android.os.FtBuild");
                        Method m = c.getMethod("getOsName");
                        // A null result counts as empty for TextUtils.isEmpty, so the lookup is
                        // retried on a later call.
                        osNameCache = (String) m.invoke(null);
                        if(Logger.DEBUG){Logger.debug(logTag,"getOsNameByReflection, use reflection to get os name (osName): " + osNameCache);}
                    } catch (Throwable tr) {
                        // On failure, the system property is used only when it is non-empty;
                        // otherwise the cache stays empty and the empty string is returned.
                        String _osName = SystemProperties.get("ro.vivo.os.name", "");
                        if (!TextUtils.isEmpty(_osName)) {
                            osNameCache = _osName;
                        }
                        Logger.warn(logTag, "Exception: exception in getOsNameByReflection");
                    }
                }
            }
            return osNameCache;
        }
    }

}
