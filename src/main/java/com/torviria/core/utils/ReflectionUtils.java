/*
 * Wraps Java reflection so that callers can look up fields and methods by name along a class chain
 * and call them, with failures turned into null or a caller-supplied default instead of an
 * exception. The invoke and static-field helpers all go through findMethodInHierarchy or
 * findFieldInHierarchy. Those two walk from the given class toward Object and stop before reaching
 * Object itself. A second group reads platform build facts (OS name, ROM version, overseas flag)
 * from the android.os.FtBuild class. It keeps the Method handles and the results in static fields,
 * so a successful lookup costs reflection only once per process.
 */
package com.torviria.core.utils;

import android.graphics.Canvas;
import android.text.TextUtils;

import animation.util.SystemPropertyReader;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * 反射工具类。
 *
 * <p>常用封装方法：
 * <ul>
 *   <li>反射调用静态方法（普通 public 或 hidden API） -> {@link #invokeStaticMethod}</li>
 *   <li>反射调用实例方法 -> {@link #invokeMethod}</li>
 *   <li>反射读取静态字段值 -> {@link #getStaticFieldValue}</li>
 * </ul>
 */
public class ReflectionUtils {
    /**
     * Method handles resolved on first use and then reused, by getRomVersion, setCanvasNightMode
     * and getOsName respectively.
     */
    private static Method mRomVersionMethod = null;
    private static Method mSetNightModeMethod = null;
    private static Method mOsNameMethod2 = null;

    /**
     * Result caches: an empty mOsName and a negative mRomVersionCache mean not yet resolved.
     * mOverSeasCached marks mIsOverSeas as valid, and mOverSeasDisabled, when true, makes
     * isOverSeas return false without any lookup.
     */
    private static String mOsName = "";
    private static float mRomVersionCache = -1f;
    private static boolean mIsOverSeas = false;
    private static boolean mOverSeasCached = false;
    private static boolean mOverSeasDisabled = false;

    /**
     * 获取字段，支持父类查找
     *
     * @param clazz     类
     * @param fieldName 字段名
     * @return Field，找不到返回 null
     */
    public static Field findFieldInHierarchy(Class<?> clazz, String fieldName) {
        // Each getDeclaredField failure moves one step up to the superclass. Because
        // getDeclaredField also sees private members, a private field declared in a parent class
        // is found once the loop reaches that parent.
        while (clazz != Object.class) {
            try {
                return clazz.getDeclaredField(fieldName);
            } catch (Exception e) {
                clazz = clazz.getSuperclass();
            }
        }
        return null;
    }

    /**
     * 获取方法，支持直接反射和父类查找
     *
     * @param instance   实例（用于获取类）
     * @param methodName 方法名
     * @param paramTypes 参数类型数组
     * @return Method，找不到返回 null
     */
    public static Method findMethod(Object instance, String methodName, Class<?>[] paramTypes) {
        // A null instance gives null here rather than failing on getClass.
        if (instance == null) return null;
        return findMethodInHierarchy(instance.getClass(), methodName, paramTypes);
    }

    /**
     * 获取方法，支持父类查找
     *
     * @param clazz      类
     * @param methodName 方法名
     * @param paramTypes 参数类型数组
     * @return Method，找不到返回 null
     */
    public static Method findMethodInHierarchy(
            Class<?> clazz, String methodName, Class<?>[] paramTypes) {
        // Only exact parameter types match: a method declared with an Object parameter is not
        // found when paramTypes asks for String. Methods declared on Object itself are never
        // returned.
        while (clazz != Object.class) {
            try {
                return clazz.getDeclaredMethod(methodName, paramTypes);
            } catch (Exception e) {
                clazz = clazz.getSuperclass();
            }
        }
        return null;
    }

    /** 获取 OS 名称 */
    public static String getOsName() {
        try {
            // Only a non-empty cached name short-circuits. A null or empty result from the
            // platform call is stored but not treated as cached, so the next call invokes again.
            if (!TextUtils.isEmpty(mOsName)) {
                return mOsName;
            }
            if (mOsNameMethod2 == null) {
                Class<?> ftBuild = Class.forName("android.os.FtBuild");
                mOsNameMethod2 = ftBuild.getDeclaredMethod("getOsName");
            }
            mOsName = (String) mOsNameMethod2.invoke(null);
            return mOsName;
        } catch (Exception e) {
            // Any failure stores the fixed fallback name, which is then served from the cache on
            // every later call. Such failures include a missing class or method, or a non-String
            // result failing the cast.
            mOsName = "Funtouch";
            return mOsName;
        }
    }

    /**
     * Fallback for getRomVersion: reads the first non-empty of two system properties and parses a
     * number from it. With an underscore, the second segment is parsed, e.g. "X_13.5" splits into
     * ["X", "13.5"] and yields 13.5. Without one, the whole string is parsed, so "4.0" yields 4.0.
     * Parsing passes 0 as the fallback value, and an empty property gives 0 directly.
     */
    private static float readRomVersionFromProps() {
        String version = SystemPropertyReader.getProperty("ro.vivo.os.version", "");
        if (TextUtils.isEmpty(version)) {
            version = SystemPropertyReader.getProperty("ro.vivo.rom.version", "");
        }
        if (TextUtils.isEmpty(version)) {
            return 0f;
        }

        String[] parts = version.split("_");
        if (ArrayUtils.length(parts) >= 2) {
            return StringUtils.toFloat(parts[1], 0f);
        }
        return StringUtils.toFloat(version, 0f);
    }

    /** 获取 ROM 版本号 */
    public static float getRomVersion() {
        try {
            // -1 is the unset marker, so any cached value, including 0 from the property fallback,
            // is returned without further reflection.
            if (mRomVersionCache > -1f) {
                return mRomVersionCache;
            }

            if (mRomVersionMethod == null) {
                Class<?> ftBuild = Class.forName("android.os.FtBuild");
                mRomVersionMethod = ftBuild.getDeclaredMethod("getRomVersion");
            }
            // The cast unboxes a Float. Any other result type throws and lands in the property
            // fallback below.
            mRomVersionCache = (float) mRomVersionMethod.invoke(null);
            return mRomVersionCache;
        } catch (Exception e) {
            LogUtils.error("ReflectionUtils", "getRomVersion failed: ");
            // The property-derived value is cached too, so a failed reflection attempt is not
            // repeated on later calls.
            mRomVersionCache = readRomVersionFromProps();
            return mRomVersionCache;
        }
    }

    /**
     * 获取静态字段值
     *
     * @param className 类名
     * @param fieldName 字段名
     * @return Object，失败返回 null
     */
    public static Object getStaticFieldValue(String className, String fieldName) {
        return getStaticFieldOrDefault(className, fieldName, null);
    }

    /**
     * 获取静态字段值（带默认返回值）
     *
     * @param className    类名
     * @param fieldName    字段名
     * @param defaultValue 默认返回值
     * @return Object，失败返回 defaultValue
     */
    public static Object getStaticFieldOrDefault(
            String className, String fieldName, Object defaultValue) {
        try {
            Class<?> clazz = Class.forName(className);
            // A missing field comes back as null, and the following setAccessible then throws
            // inside the try, so that case also yields defaultValue.
            Field field = findFieldInHierarchy(clazz, fieldName);
            field.setAccessible(true);
            // A null receiver reads a static field. For an instance field, get throws, and the
            // default is returned.
            return field.get(null);
        } catch (Exception e) {
            return defaultValue;
        }
    }

    /**
     * 反射调用实例方法（从实例所属类查找方法）。
     *
     * @param instance   目标实例（null 时返回默认值）
     * @param methodName 方法名
     * @param paramTypes 参数类型数组
     * @param params     参数值数组
     * @return Object，失败返回 null
     */
    public static Object invokeMethod(
            Object instance, String methodName, Class<?>[] paramTypes, Object[] params) {
        return invokeMethodOrDefault(instance, methodName, paramTypes, params, null);
    }

    /**
     * 反射调用实例方法（带默认返回值）。
     *
     * @param instance   目标实例（null 时返回默认值）
     * @param methodName 方法名
     * @param paramTypes 参数类型数组
     * @param params     参数值数组
     * @param defaultVal 失败时的默认返回值
     * @return Object，失败返回 defaultVal
     */
    public static Object invokeMethodOrDefault(
            Object instance,
            String methodName,
            Class<?>[] paramTypes,
            Object[] params,
            Object defaultVal) {
        if (instance == null) return defaultVal;
        // A failed lookup gives a null Method, which invokeMethodSafely turns into defaultVal.
        Method method = findMethod(instance, methodName, paramTypes);
        return invokeMethodSafely(instance, method, params, defaultVal);
    }

    /** 安全调用反射方法。 */
    public static Object invokeMethodSafely(
            Object target, Method method, Object[] params, Object defaultVal) {
        if (method == null) return defaultVal;
        try {
            // setAccessible lets private or package-private methods found in a superclass be
            // called. Exceptions thrown by the invoked method itself arrive wrapped and are also
            // swallowed, yielding defaultVal.
            if (!method.isAccessible()) {
                method.setAccessible(true);
            }
            return method.invoke(target, params);
        } catch (Exception e) {
            return defaultVal;
        }
    }

    /**
     * 静态方法反射调用（无默认返回值，失败返回 null）。
     *
     * @param className  目标类名
     * @param methodName 方法名
     * @param paramTypes 参数类型数组
     * @param params     参数值数组
     * @return 方法返回值，失败返回 null
     */
    public static Object invokeStaticMethod(
            String className, String methodName, Class<?>[] paramTypes, Object[] params) {
        return invokeStaticMethodOrDefault(className, methodName, paramTypes, params, null);
    }

    public static boolean isOverSeas() {
        // When disabled, the cached flag is ignored entirely and false is returned.
        if (mOverSeasDisabled) return false;
        if (mOverSeasCached) {
            return mIsOverSeas;
        }
        // A failed lookup leaves mOverSeasCached false. The reflection is then retried on each
        // call, and the last stored value, initially false, is returned.
        try {
            Class<?> ftBuild = Class.forName("android.os.FtBuild");
            Method method = ftBuild.getDeclaredMethod("isOverSeas");
            mIsOverSeas = (boolean) method.invoke(null);
            LogUtils.info("ReflectionUtils", "isOverSeas sOverSeas : " + mIsOverSeas);
            mOverSeasCached = true;
        } catch (Exception e) {
        }
        return mIsOverSeas;
    }

    /**
     * 静态方法反射调用（带默认返回值）。
     *
     * @param className  目标类名
     * @param methodName 方法名
     * @param paramTypes 参数类型数组
     * @param params     参数值数组
     * @param defaultVal 失败时的默认返回值
     * @return 方法返回值，失败返回 defaultVal
     */
    public static Object invokeStaticMethodOrDefault(
            String className,
            String methodName,
            Class<?>[] paramTypes,
            Object[] params,
            Object defaultVal) {
        try {
            Class<?> clazz = Class.forName(className);
            Method method = findMethodInHierarchy(clazz, methodName, paramTypes);
            if (method == null) return defaultVal;
            method.setAccessible(true);
            // Invoked with a null receiver, so a non-static method matched by name throws here and
            // gives defaultVal.
            return method.invoke(null, params);
        } catch (Exception e) {
            return defaultVal;
        }
    }

    /** 使用反射设置画布的夜间模式标记。 */
    public static void setCanvasNightMode(Canvas canvas, int nightMode) {
        try {
            // The handle is resolved and made accessible once; later calls only invoke it. Any
            // failure, such as a missing class or method, is ignored and leaves the canvas
            // unchanged.
            if (mSetNightModeMethod == null) {
                Class<?> baseCanvasClz = Class.forName("android.graphics.BaseCanvas");
                mSetNightModeMethod =
                        baseCanvasClz.getDeclaredMethod("setNightMode", int.class);
                mSetNightModeMethod.setAccessible(true);
            }
            mSetNightModeMethod.invoke(canvas, nightMode);
        } catch (Exception e) {
        }
    }
}
