/*
 * Decides whether the app runs under the extra user whose id the platform exposes as
 * UserHandle.XSPACE_USER_ID. The current user id comes from UserHandle.myUserId via reflection, or
 * from the app's uid when that fails. isPrivacyFileManager compares that id with the field's value
 * and caches the answer. The field value is cached only once a valid id is read, while the
 * comparison result is cached after the first call, whatever it is.
 */
package com.torviria.core.utils;

import android.content.Context;
import android.os.UserHandle;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * XSpace 用户工具类。
 */
public class XSpaceUtils {
    /**
     * Resolved once and reused; setAccessible is reapplied on each call.
     */
    private static Method mMyUserIdMethod = null;

    /**
     * Marker for a missing or unreadable user id.
     */
    public static int mInvalidUserId = -1;
    private static boolean mXSpaceUserIdCached = false;
    private static int mCachedXSpaceUserId = -1;
    public static int sDefaultUserId = 0;
    private static boolean mIsPrivacyFileManager = false;
    private static boolean mPrivacyFileManagerChecked = false;

    /**
     * 获取当前用户 id，失败返回 null
     */
    private static Integer getCurrentUserId() {
        Integer userId = null;
        try {
            if (mMyUserIdMethod == null) {
                mMyUserIdMethod = UserHandle.class.getDeclaredMethod("myUserId");
            }
            mMyUserIdMethod.setAccessible(true);
            Object object = mMyUserIdMethod.invoke(null);
            // A non-Integer result leaves null, the same as a reflection failure.
            if (object instanceof Integer) {
                userId = (Integer) object;
            }
        } catch (Exception e) {
            LogUtils.errorWithThrowable("VVXSpaceUtils", "getUserId error = ", e);
        }

        LogUtils.debug("VVXSpaceUtils", "getCurrentUserId:" + userId);
        return userId;
    }

    /**
     * 获取 XSpace 用户 id
     */
    public static int getXSpaceUserId() {
        // -1 is never cached, so a missing field is looked up again on every call.
        if (mXSpaceUserIdCached) {
            LogUtils.debug("VVXSpaceUtils", "getXSpaceUserId:" + mCachedXSpaceUserId);
            return mCachedXSpaceUserId;
        }
        int userId = mInvalidUserId;
        try {
            Field xSpaceField = ReflectionUtils.findFieldInHierarchy(UserHandle.class, "XSPACE_USER_ID");
            if (xSpaceField != null) {
                xSpaceField.setAccessible(true);
                userId = (int) xSpaceField.get(null);
            }
        } catch (Exception e) {
            LogUtils.error("VVXSpaceUtils", "getXSpaceUserId error:" + e.getMessage());
        }
        if (userId != mInvalidUserId) {
            mXSpaceUserIdCached = true;
            mCachedXSpaceUserId = userId;
        }
        LogUtils.debug("VVXSpaceUtils", "getXSpaceUserId:" + mCachedXSpaceUserId);
        return userId;
    }

    /**
     * 是否是私隐文件管理应用
     */
    public static boolean isPrivacyFileManager(Context context) {
        if (mPrivacyFileManagerChecked) {
            LogUtils.debug("VVXSpaceUtils", "isPrivacyFileManager:" + mIsPrivacyFileManager);
            return mIsPrivacyFileManager;
        }
        Integer userId = getCurrentUserId();
        int currentUserId = userId != null ? userId : mInvalidUserId;
        if (currentUserId == mInvalidUserId) {
            // 反射获取失败时由 uid 推算用户 id
            currentUserId = Math.max(context.getApplicationInfo().uid / 100000, 0);
            LogUtils.info("VVXSpaceUtils", "==isPrivacyFileManager==currentUserId:" + currentUserId);
        } else {
            LogUtils.info("VVXSpaceUtils", "==isPrivacyFileManager==currentUserId:" + currentUserId);
        }
        // An unreadable extra-user id is -1, which never equals the non-negative ids from the uid
        // fallback. The result is stored permanently either way.
        mIsPrivacyFileManager = currentUserId == getXSpaceUserId();
        mPrivacyFileManagerChecked = true;
        LogUtils.debug("VVXSpaceUtils", "isPrivacyFileManager:" + mIsPrivacyFileManager);
        return mIsPrivacyFileManager;
    }
}
