/*
 * Typed readers over org.json JSONObject that tolerate a null object, fall back to a
 * caller-supplied default, and can report badly typed fields to an optional FieldErrorListener.
 * Each getter without a listener delegates to its overload, passing a null listener. The int, long
 * and boolean readers return the opt* conversion and only notify the listener afterwards, so a
 * report never changes the value returned.
 */
package com.vivo.analytics.core.utils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * JSONObject类的扩展,主要是对{@link JSONObject#get(String)}的扩展,当KEY不存在时,返回默认值;
 * 同时,对获取到的值进行正确性检查.
 */
public class JsonUtils {

    /**
     * 获取JSONArray,当KEY不存在或值为null时,返回null
     */
    public static JSONArray getJSONArray(JSONObject obj, String key) {
        // isNull is true both for a missing key and for an explicit JSON null. Otherwise
        // optJSONArray still returns null when the value is not an array.
        return obj.isNull(key) ? null : obj.optJSONArray(key);
    }

    /**
     * 获取JSONObject,当KEY不存在或值为null时,返回null
     */
    public static JSONObject getJSONObject(JSONObject obj, String key) {
        return obj.isNull(key) ? null : obj.optJSONObject(key);
    }

    /**
     * 从JSONObject中获取String,当KEY不存在时,返回defaultValue
     *
     * @param defaultValue 当KEY不存在时,返回该值
     */
    public static String getString(JSONObject obj, String key, String defaultValue) {
        return getString(obj, key, defaultValue, null);
    }

    /**
     * 从JSONObject中获取String,当KEY不存在时,返回defaultValue
     *
     * @param defaultValue 当KEY不存在时,返回该值
     */
    public static String getString(JSONObject obj, String key, String defaultValue,
                                   FieldErrorListener listener) {
        if (obj != null) {
            // A missing key and an explicit JSON null are reported alike, with an empty value, and
            // the default is returned.
            if (obj.isNull(key)) {
                if (listener != null)
                    listener.onFieldError(key, "");
            } else {
                // Any other value is coerced to text by optString, so numbers and booleans come
                // back as strings with no report.
                return obj.optString(key, defaultValue);
            }
        }
        return defaultValue;
    }

    /**
     * 从JSONObject中获取INT,当KEY不存在时,返回defaultValue
     *
     * @param defaultValue 当KEY不存在时,返回该值
     */
    public static int getInt(JSONObject obj, String key, int defaultValue) {
        return getInt(obj, key, defaultValue, null);
    }

    /**
     * 从JSONObject中获取INT,当KEY不存在时,返回defaultValue
     *
     * @param defaultValue 当KEY不存在时,返回该值
     */
    public static int getInt(JSONObject obj, String key, int defaultValue,
                             FieldErrorListener listener) {
        if (obj != null) {
            // optInt coerces numeric strings, e.g. "42" yields 42, yet the listener still fires
            // because the stored value is a String. A missing key is reported as "null", since opt
            // returns null and the concatenation prints it.
            defaultValue = obj.optInt(key, defaultValue);
            Object value = obj.opt(key);
            if (listener != null && !(value instanceof Number)) {
                listener.onFieldError(key, "" + value);
            }
        }
        return defaultValue;
    }

    /**
     * 从JSONObject中获取LONG,当KEY不存在时,返回defaultValue
     *
     * @param defaultValue 当KEY不存在时,返回该值
     */
    public static long getLong(JSONObject obj, String key, long defaultValue) {
        return getLong(obj, key, defaultValue, null);
    }

    /**
     * 从JSONObject中获取LONG,当KEY不存在时,返回defaultValue
     *
     * @param defaultValue 当KEY不存在时,返回该值
     */
    public static long getLong(JSONObject obj, String key, long defaultValue,
                               FieldErrorListener listener) {
        if (obj != null) {
            // Same rules as getInt. A double such as 3.9 is a Number, so it passes the check,
            // while optLong truncates it to 3.
            defaultValue = obj.optLong(key, defaultValue);
            Object value = obj.opt(key);
            if (listener != null && !(value instanceof Number)) {
                listener.onFieldError(key, "" + value);
            }
        }
        return defaultValue;
    }

    /**
     * 从JSONObject中获取BOOLEAN,当KEY不存在时,返回defaultValue
     *
     * @param defaultValue 当KEY不存在时,返回该值
     */
    public static boolean getBoolean(JSONObject obj, String key, boolean defaultValue) {
        return getBoolean(obj, key, defaultValue, null);
    }

    /**
     * 从JSONObject中获取BOOLEAN,当KEY不存在时,返回defaultValue
     *
     * @param defaultValue 当KEY不存在时,返回该值
     */
    public static boolean getBoolean(JSONObject obj, String key, boolean defaultValue,
                                     FieldErrorListener listener) {
        if (obj != null) {
            defaultValue = obj.optBoolean(key, defaultValue);
            Object value = obj.opt(key);
            // Boolean values and the strings "true" and "false" in any case pass, matching what
            // optBoolean coerces. Anything else, including a missing key, is reported.
            if (listener != null && !isBooleanValue(value)) {
                listener.onFieldError(key, "" + value);
            }
        }
        return defaultValue;
    }

    private static boolean isBooleanValue(Object value) {
        if (value instanceof Boolean) {
            return true;
        } else if (value instanceof String) {
            String val = (String) value;
            return "true".equalsIgnoreCase(val) || "false".equalsIgnoreCase(val);
        } else
            return false;
    }

    /**
     * Receives fields whose stored value has the wrong type or, for strings, is missing or null.
     * The value is what was found, converted to text.
     */
    public interface FieldErrorListener {
        /**
         * 从JSONObject中获取某一字段的值时,如果发生类型转换错误,那么会调用该方法.
         * @param key 字段名字
         * @param value 字段对应的值
         */
        public void onFieldError(String key, Object value);
    }
}
