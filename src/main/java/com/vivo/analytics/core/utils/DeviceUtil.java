/*
 * Reads the device type and tier level through reflection on platform build classes, caching the
 * type and defaulting it to "phone"; isTablet compares that type with "tablet".
 */
package com.vivo.analytics.core.utils;

import android.text.TextUtils;

import com.vivo.analytics.internal.log.Logger;

import java.lang.reflect.Method;

public class DeviceUtil {
    private static final String logTag = "DeviceUtil";

    /**
     * Empty until the first call. After that it holds the result, including the "phone" default,
     * and is never cleared, so a failed lookup is not retried.
     */
    private static String deviceType = "";

    /**
     * 反射获取设备类型，获取不到时默认为phone
     */
    public static String getDeviceType() {
        if (!TextUtils.isEmpty(deviceType)) {
            return deviceType;
        }
        String devType = "";
        try {
            Class c = Class.forName("android.util.FtDeviceInfo");
            Method m = c.getMethod("getDeviceType");
            Object obj = m.invoke(null);
            if (obj instanceof String) {
                devType = (String) obj;
            }
        } catch (Exception e) {
            Logger.warn(logTag, "getDeviceType failed: " + e.getMessage());
        }
        if (TextUtils.isEmpty(devType)) {
            devType = "phone";
        }
        deviceType = devType;
        return deviceType;
    }

    /**
     * Returns 0 unless RomUtils.isFtRom is set and the reflected call succeeds. A null or
     * non-Integer result makes the unboxing cast throw, which is caught and also yields 0. Nothing
     * is cached.
     */
    public static int getTierLevel() {
        if (RomUtils.isFtRom) {
            //通过反射获取
            try {
                Class c = Class.forName("android.os.FtBuild");
                Method m = c.getMethod("getTierLevel");
                int tier = (int) m.invoke(null);
                return tier;
            } catch (Exception e) {
                if(Logger.DEBUG){
                    Logger.warn(logTag, "getTierLevel exception", e);
                } else {
                    Logger.warn(logTag, "getTierLevel exception: " + e.getMessage());
                }
            }
        }
        return 0;
    }

    /**
     * 是否是pad设备
     */
    public static boolean isTablet() {
        String devType = getDeviceType();
        return "tablet".equals(devType);
    }
}
