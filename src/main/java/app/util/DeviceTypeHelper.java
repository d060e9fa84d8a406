/*
 * Reports whether the device is a foldable and whether its real screen has a tablet-like shape.
 * The device type is read once through reflection on a platform class, defaults to "phone", and is
 * cached in a static field. The real width and height come from the default display and are -1 on
 * failure. isFoldAndScreenAsPad combines these: only a foldable whose longer side is under 1.8
 * times its shorter side counts.
 */
package app.util;

import android.annotation.SuppressLint;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.vivo.ic.BaseLib;

import java.lang.reflect.Method;

/**
 * 用于判断设备类型
 */
@SuppressLint({"SecDev_Quality_DR_34"})
public class DeviceTypeHelper {

    // Cache of the type string, where empty means not read yet. It is not synchronized, so first
    // calls on several threads may each do the reflective read.
    private static String deviceType = "";

    /**
     * get device type, such as foldable, default phone
     */
    public static String getDeviceType() {
        if (TextUtils.isEmpty(deviceType)) {
            deviceType = readDeviceType();
        }
        return deviceType;
    }

    /**
     * 直接read
     */
    public static String readDeviceType() {
        String tempType = "phone";
        try {
            // A failed lookup or call is logged and keeps the "phone" default, and an empty result
            // is replaced by it too.
            Class<?> aClass = Class.forName("android.util.FtDeviceInfo");
            Method getDeviceTypeMethod = aClass.getDeclaredMethod("getDeviceType");
            getDeviceTypeMethod.setAccessible(true);
            tempType = (String) getDeviceTypeMethod.invoke(null);
            if (TextUtils.isEmpty(tempType)) {
                tempType = "phone";
            }
        } catch (Exception e) {
            Logger.errorWithThrowable("DeviceTypeHelper", "getDeviceType Exception: ", e);
        }
        return tempType;
    }


    /**
     * 获取物理屏幕高（px）
     */
    public static int getRealWindowHeight() {
        int height = -1;
        try {
            // getRealMetrics gives the full physical display size, not the app window. The -1 left
            // on failure is what isFoldAndScreenAsPad tests for.
            DisplayMetrics dm = new DisplayMetrics();
            android.content.Context context = BaseLib.getContext();
            WindowManager windowManager = (WindowManager) context.getSystemService("window");
            windowManager.getDefaultDisplay().getRealMetrics(dm);
            height = dm.heightPixels;
        } catch (Exception e) {
            Logger.errorWithThrowable("DeviceTypeHelper", "getRealWindowHeight Exception: ", e);
        }
        return height;
    }

    /**
     * 获取物理屏幕宽（px）
     */
    public static int getRealWindowWidth() {
        int width = -1;
        try {
            DisplayMetrics dm = new DisplayMetrics();
            android.content.Context context = BaseLib.getContext();
            WindowManager windowManager = (WindowManager) context.getSystemService("window");
            windowManager.getDefaultDisplay().getRealMetrics(dm);
            width = dm.widthPixels;
        } catch (Exception e) {
            Logger.errorWithThrowable("DeviceTypeHelper", "getRealWindowWidth Exception: ", e);
        }
        return width;
    }

    /**
     * 判断当前设备是否是折叠屏
     */
    public static boolean isFoldable() {
        if (TextUtils.isEmpty(deviceType)) {
            deviceType = getDeviceType();
        }
        return "foldable".equals(deviceType);
    }


    /**
     * 判断当前设备是否是折叠屏（展开态）并且屏幕为pad态
     *
     * @return true：是折叠屏展开态并且屏幕为pad态；false：不是折叠屏展开态或者屏幕不是pad态
     */
    public static boolean isFoldAndScreenAsPad() {
        if (!isFoldable()) {
            return false;
        }
        float screenHeight = DeviceTypeHelper.getRealWindowHeight();
        float screenWidth = DeviceTypeHelper.getRealWindowWidth();
        if (screenHeight < 1 || screenWidth < 1) {
            Logger.error("DeviceTypeHelper", "isDeviceFoldAndScreenAsPad failed to get device size");
            return false;
        }
        // Dividing the longer side by the shorter makes the test independent of orientation. A
        // 2200x1800 screen gives about 1.22 and counts as pad. A 2400x1080 screen gives about 2.22
        // and does not.
        float ratio = screenHeight > screenWidth ? (screenHeight / screenWidth) : (screenWidth / screenHeight);
        return ratio < 1.8f;
    }

}
