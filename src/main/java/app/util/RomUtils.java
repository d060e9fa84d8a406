/*
 * Reads the OS version and name and caches both in static fields. Each value is first taken from a
 * platform build class through reflection. If that fails, it is read from system properties
 * through reflection on SystemProperties. isFuntouchOs combines the two and needs version 16 or
 * higher plus an exact name match.
 */
package app.util;

import android.annotation.SuppressLint;
import android.text.TextUtils;

import java.lang.reflect.Method;

/**
 * OS信息汇总
 */
@SuppressLint({"SecDev_Quality_DR_34", "NoTryException"})
public class RomUtils {

    // -1 means not read yet. Only a positive value is served from the cache, so a failed read is
    // tried again on every call, and likewise an empty osName.
    private static float osVersion = -1;

    private static String osName;

    private static String readOsNameProperty() {
        String osName = null;
        try {
            Class<?> SystemProperties = Class.forName("android.os.SystemProperties");
            Method get = getAccessibleMethod(SystemProperties, "get", String.class, String.class);
            osName = (String) get.invoke(null, "ro.vivo.os.name", "");
        } catch (Exception e) {
            Logger.info("RomUtils", "getOsVersionBelowArdQ error :" + e);
        }
        return osName;
    }

    private static float readOsVersionProperty() {
        float osVersion = -1;
        try {
            Class<?> SystemProperties = Class.forName("android.os.SystemProperties");
            Method get = getAccessibleMethod(SystemProperties, "get", String.class, String.class);
            String versionString = (String) get.invoke(null, "ro.vivo.rom.version", "@><@");
            // The first four characters are dropped before parsing. A missing property, a shorter
            // value or a non-numeric rest makes substring or parseFloat throw, which leaves -1.
            float version = Float.parseFloat(versionString.substring(4));
            osVersion = version;
        } catch (Exception e) {
            Logger.info("RomUtils", "getOsVersionBelowArdQ error :" + e);
        }
        return osVersion;
    }

    private static boolean isSupported() {
        return true;
    }

    public static float getOsVersion() {
        if (osVersion > 0) {
            return osVersion;
        }
        if (isSupported()) {
            try {
                //noinspection SecDev_Quality_DR_18
                Class<?> aClass = Class.forName("android.os.FtBuild");
                //noinspection SecDev_Quality_DR_18
                Method method = aClass.getMethod("getOsVersion");
                String osVersionStr = (String) method.invoke(null);
                // A null or non-numeric string throws here, and the property fallback below is
                // then tried.
                osVersion = Float.parseFloat(osVersionStr);
            } catch (Exception e) {
                Logger.info("RomUtils", "getOsVersion error :" + e);
            }
        }
        if (osVersion < 0) {
            osVersion = readOsVersionProperty();
        }
        return osVersion;
    }

    public static boolean isFuntouchOs() {
        // The version is compared as a float, so 16.0 or 16.5 passes. When no version can be read,
        // -1 fails the check.
        return getOsVersion() >= 16.0 && "Funtouch".equals(getOsName());
    }

    public static Method getAccessibleMethod(Class<?> targetClass, String methodName, Class<?>... parameterTypes) throws Exception {
        // getDeclaredMethod finds only methods declared on that class itself, not inherited ones,
        // and setAccessible allows non-public ones to be called.
        Method method = targetClass.getDeclaredMethod(methodName, parameterTypes);
        method.setAccessible(true);
        return method;
    }

    private static String getOsName() {
        if (!TextUtils.isEmpty(osName)) {
            return osName;
        }
        if (isSupported()) {
            try {
                //noinspection SecDev_Quality_DR_18
                Class<?> aClass = Class.forName("android.os.FtBuild");
                //noinspection SecDev_Quality_DR_18
                Method method = aClass.getMethod("getOsName");
                osName = (String) method.invoke(null);
            } catch (Exception e) {
                Logger.info("RomUtils", "getOsVersion error :" + e);
            }
        }
        if (TextUtils.isEmpty(osName)) {
            osName = readOsNameProperty();
        }
        return osName;
    }
}
