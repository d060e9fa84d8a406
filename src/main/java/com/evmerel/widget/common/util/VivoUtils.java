/*
 * Static helpers a widget uses to probe its host and device. They find the enclosing
 * AppWidgetHostView and read data from it by reflection, read system properties and feature flags
 * by reflection, convert between dp and px, measure the window, bucket the refresh rate and ask
 * whether a child view can scroll in a given direction. Reflection goes through findMethod and
 * findField, which look only at members declared on the exact class, make them accessible and
 * return null on failure. The reflective lookups catch their exceptions and fall back to null,
 * false or a default value instead of throwing.
 */
package com.evmerel.widget.common.util;

import android.app.Activity;
import android.appwidget.AppWidgetHostView;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Debug;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ListView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Locale;

import widget.ListViewScroller;
import widget.NightModeHelper;

import versioncheck.VersionWhitelist;

public class VivoUtils {
    public static final String TAG = "VivoUtils";
    public static final String SUPPORT_POP_UP_WINDOW = "vivo.supprot.widget.popup.window";
    public static final int NIGHT_MODE_SUPPORT = 1;
    public static final int NIGHT_MODE_NOT_SUPPORT = 0;
    /**
     * Maps a child view's hashCode to the getViewAttribute Method found on its host's class; this
     * class only ever adds entries.
     */
    public static final HashMap<Integer, Method> methodCache = new HashMap<>();

    /**
     * <p>获取滚动方向是否是可左滑</p>
     *
     * @param view View
     * @return 是否可以左滑
     */
    public static boolean canChildScrollLeft(View view) {
        if (view instanceof ListView) {
            // A ListView's own list scrolls down, not left, so only its horizontal scroll counts.
            return view.canScrollHorizontally(1);
        } else {
            // Direction 1 asks whether content remains further along the horizontal axis, to the
            // right.
            return view.canScrollHorizontally(1);
        }
    }

    /**
     * <p>获取滚动方向是否是可右滑</p>
     * @param view View
     * @return 是否可以右滑
     */
    public static boolean canChildScrollRight(View view) {
        // Direction -1 asks whether the view has scrolled horizontally and content remains to the
        // left.
        if (view instanceof ListView) {
            return view.canScrollHorizontally(-1);
        } else {
            return view.canScrollHorizontally(-1);
        }
    }

    /**
     * Walks up from the view's parent, not from the view itself, and returns the nearest
     * AppWidgetHostView ancestor. The walk stops at the first parent that is not a View, such as
     * the view root, which gives null.
     */
    public static AppWidgetHostView getLauncherAppWidgetHostView(View view) {
        AppWidgetHostView result = null;
        if (view != null) {
            View parent = view;
            while (parent.getParent() != null && (parent.getParent() instanceof View)) {
                parent = (View) parent.getParent();
                if (parent instanceof AppWidgetHostView) {
                    result = (AppWidgetHostView) parent;
                    break;
                }
            }
        }
        return result;
    }

    public static Bundle getLauncherExtraWidgetParameters(View view) {
        Bundle result = null;
        Method method = null;
        if (view != null) {
            // The cache key is the child view's hashCode, so each distinct view does its own
            // lookup once, and a later view with the same hash reuses that entry.
            int hashCodeKey = view.hashCode();
            try {
                if (!methodCache.containsKey(hashCodeKey)) {
                    View hostView = getLauncherAppWidgetHostView(view);
                    // If the view has no host ancestor, hostView is null; the resulting exception
                    // is caught below, and the result stays null.
                    method = VivoUtils.findMethod(hostView.getClass(), "getViewAttribute");
                    if (method != null) {
                        methodCache.put(hashCodeKey, method);
                    }
                } else {
                    method = methodCache.get(hashCodeKey);
                }
                if (method != null) {
                    // The host is looked up again for the call, so the cached Method is invoked on
                    // the current ancestor; the cast expects getViewAttribute to return a Bundle.
                    result = (Bundle) method.invoke(getLauncherAppWidgetHostView(view));
                }
            } catch (Exception e) {
                VivoLog.e(TAG, e.getMessage());
            }
        }
        return result;
    }

    /**
     * <p>获取窗口可视高度</p>
     */
    public static int getWindowHeight(Context context) {
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (wm != null) {
            // Without a WindowManager the metrics stay zero and the fallback below applies.
            wm.getDefaultDisplay().getMetrics(dm);
        }
        // The fallback is in dp, not pixels: at density 3.0 the 2400 dp becomes 7200 px.
        if (dm.heightPixels == 0) {
            // 获取失败时使用默认尺寸
            dm.heightPixels = dpToPx(context, 2400);
        }
        return dm.heightPixels;
    }

    /**
     * <p>获取窗口可视宽度</p>
     */
    public static int getWindowWidth(Context context) {
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (wm != null) {
            wm.getDefaultDisplay().getMetrics(dm);
        }
        // At density 2.75 the 1080 dp fallback becomes 2970 px (2970.0 + 0.5, truncated).
        if (dm.widthPixels == 0) {
            // 获取失败时使用默认尺寸
            dm.widthPixels = dpToPx(context, 1080);
        }
        return dm.widthPixels;
    }

    /**
     * <p>将PX值转换为DP值</p>
     * @param context Context
     * @param px px
     */
    public static int pxToDp(Context context, int px) {
        final float scale = context
                .getApplicationContext()
                .getResources()
                .getDisplayMetrics()
                .density;
        // Adding 0.5 before the int cast rounds to nearest for positive values: 300 px at density
        // 2.75 is 109.09 + 0.5, truncated to 109 dp.
        return (int) (px / scale + 0.5f);
    }

    /**
     * <p>将DP值转换为PX值</p>
     * @param context Context
     * @param dp dpi
     */
    public static int dpToPx(Context context, float dp) {
        final float scale = context
                .getApplicationContext()
                .getResources()
                .getDisplayMetrics()
                .density;
        // The float overload keeps fractional dp, e.g. 1.5 dp at density 3.0 gives 4.5 + 0.5 = 5
        // px.
        return (int) (dp * scale + 0.5f);
    }

    /**
     * <p>当前语言是否从右向左显示</p>
     * @return 从右向左显示返回true, 否则返回false
     */
    public static boolean isRtl() {
        // Follows the process default Locale, not any view's or context's configured layout
        // direction.
        return TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_RTL;
    }

    /**
     * <p>将DP值转换为PX值</p>
     * @param context Context
     * @param dp dpi
     */
    public static int dpToPx(Context context, int dp) {
        final float scale = context
                .getApplicationContext()
                .getResources()
                .getDisplayMetrics()
                .density;
        // Integer arguments such as the window-size fallbacks resolve to this overload; the
        // rounding is the same as in the float version.
        return (int) (dp * scale + 0.5f);
    }

    /**
     * <p>获取滚动方向是否是可下滑</p>
     *
     * @param view View
     * @return 是否可以下滑
     */
    public static boolean canChildScrollDown(View view) {
        if (view instanceof ListView) {
            // ListViews are checked through ListViewScroller; other views use
            // canScrollVertically(1), which is true when content remains below.
            return ListViewScroller.canScrollList((ListView) view, 1);
        } else {
            return view.canScrollVertically(1);
        }
    }

    /**
     * <p>获取MemoryInfo</p>
     */
    public static Debug.MemoryInfo getMemoryInfo() {
        // Returns null if filling the MemoryInfo throws, so callers must null-check the result.
        Debug.MemoryInfo mmi = null;
        try {
            mmi = new Debug.MemoryInfo();
            Debug.getMemoryInfo(mmi);
        } catch (Exception e) {
            Logit.e(TAG, "getMemoryInfo exception:", e);
            mmi = null;
        }
        return mmi;
    }

    public static String getSystemProperty(String key, String defaultValue) {
        String result = defaultValue;
        try {
            // android.os.SystemProperties is reached by reflection; get is static, so the receiver
            // passed to invoke is ignored.
            Class<?> systemPropertiesClass = Class.forName("android.os.SystemProperties");
            Method get = systemPropertiesClass.getMethod("get", new Class[]{String.class, String.class});
            result = (String) get.invoke(systemPropertiesClass, new Object[]{key, defaultValue});
        } catch (Exception e) {
        }
        // Any reflective failure is swallowed and the caller's default comes back, so an absent
        // key and an unreadable one look the same.
        return result;
    }

    public static boolean isSupportActiveUnFreeze() {
        // The answer comes entirely from VersionWhitelist.isNotWhitelisted applied to this product
        // version property.
        String value = getSystemProperty("ro.vivo.product.version", "");
        return VersionWhitelist.isNotWhitelisted(value);
    }

    // 可通过此接口检查属性是否存在和值是否是目标值
    public static boolean isSupportPropertyAbility(PackageManager pm, String key, Object value) {
        try {
            if (pm != null && !TextUtils.isEmpty(key) && value != null) {
                // Meta-data is read from the fixed launcher package named here, not from the
                // caller's own package; if that package is not found, the lookup throws and false
                // is returned.
                Bundle metaData = pm.getApplicationInfo("com.evmerel.launcher2", PackageManager.GET_META_DATA).metaData;
                // A missing key gives false. A present key is compared using the getter that
                // matches value's runtime type, e.g. an Integer 1 is compared with getInt(key).
                if (metaData != null && metaData.containsKey(key)) {
                    if (value instanceof Boolean) {
                        return ((Boolean) value).booleanValue() == metaData.getBoolean(key);
                    } else if (value instanceof Integer) {
                        return ((Integer) value).intValue() == metaData.getInt(key);
                    } else if (value instanceof Long) {
                        return ((Long) value).longValue() == metaData.getLong(key);
                    } else if (value instanceof Double) {
                        return ((Double) value).doubleValue() == metaData.getDouble(key);
                    } else if (value instanceof String) {
                        return ((String) value).equals(metaData.getString(key));
                    } else {
                        // This exception is caught by the same try, so an unsupported type is
                        // logged and reported as false rather than thrown to the caller.
                        throw new IllegalArgumentException("Unsupported type " + value.getClass());
                    }
                }
            }
        } catch (Exception e) {
            VivoLog.d(TAG, e.getMessage(), e);
            return false;
        }
        return false;
    }

    public static boolean isSupportVivoPip() {
        try {
            Class<?> clz = Class.forName("android.util.FtFeature");
            Method method = clz.getMethod("isFeatureSupport", new Class[]{String.class});
            method.setAccessible(true);
            // true is returned only when the call yields a Boolean true; a missing class or method
            // is logged and gives false.
            Object obj = method.invoke(null, "vivo.software.widgetpip");
            //第一个参数是null，第二个参数是属性名字
            if (obj instanceof Boolean && (Boolean) obj == Boolean.TRUE) {
                return true;
            }
        } catch (Exception e) {
            VivoLog.d(TAG, e.getMessage(), e);
        }
        return false;
    }

    public static Method reflectOnCommandToLauncherExtra(Class object) {
        // Integer.TYPE is int.class, so this is the same lookup invokeCmdToLauncher performs, over
        // methods declared on the exact class only.
        Method method = VivoUtils.findMethod(object, "onCommandToLauncherExtra", Integer.TYPE, Bundle.class);
        return method;
    }

    /**
     * 刷设置暗黑模式
     *
     * @param view   view
     * @param nightMode support or unsupport
     */
    public static void setNightMode(View view, int nightMode) {
        if (view != null) {
            // The int is passed to NightModeHelper unchanged; NIGHT_MODE_SUPPORT and
            // NIGHT_MODE_NOT_SUPPORT are the two constants defined here for it.
            NightModeHelper.setNightMode(view, nightMode);
        }
    }

    public static int getRefreshRateLevel(Context context) {
        int refereshRateLevel;
        WindowManager m = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = m.getDefaultDisplay();
        float refreshRate = display.getRefreshRate();
        VivoLog.d("getRefreshRate", "rate=" + refreshRate);

        // Buckets the measured rate to a nominal level: 59.94 gives 60, 89.9 gives 72, 143.9 gives
        // 144. Rates below 20, or from 150 up, fall to the last branch and are truncated, e.g.
        // 165.0 gives 165.
        if (refreshRate >= 20f && refreshRate < 59f) {
            refereshRateLevel = 30;
        } else if (refreshRate >= 59f && refreshRate < 65f) {
            refereshRateLevel = 60;
        } else if (refreshRate >= 65f && refreshRate < 90f) {
            refereshRateLevel = 72;
        } else if (refreshRate >= 90f && refreshRate < 120f) {
            refereshRateLevel = 90;
        } else if (refreshRate >= 120f && refreshRate < 140f) {
            refereshRateLevel = 120;
        } else if (refreshRate >= 140f && refreshRate < 150f) {
            refereshRateLevel = 144;
        } else {
            refereshRateLevel = (int)refreshRate;
        }

        return refereshRateLevel;
    }

    public static boolean canChildScrollUp(View view) {
        if (view instanceof ListView) {
            return ListViewScroller.canScrollList((ListView) view, -1);
        } else {
            // canScrollVertically(-1) is true when the view has scrolled down and content remains
            // above.
            return view.canScrollVertically(-1);
        }
    }

    /**
     * getDeclaredField sees only fields of tClass itself, not inherited ones; null or empty inputs
     * and any lookup failure return null.
     */
    public static Field findField(Class tClass, String fName) {
        if (tClass == null || TextUtils.isEmpty(fName)) {
            return null;
        }

        try {
            Field fld = tClass.getDeclaredField(fName);
            fld.setAccessible(true);
            return fld;
        } catch (Exception e) {
            VivoLog.d(TAG, e.getMessage());
        }

        return null;
    }

    /**
     * As in findField, only methods declared on tClass are searched, with parameter types matched
     * exactly; failures are logged and give null.
     */
    public static Method findMethod(Class tClass, String methodName, Class<?>... p) {
        if (tClass == null || TextUtils.isEmpty(methodName)) {
            return null;
        }

        try {
            Method method = tClass.getDeclaredMethod(methodName, p);
            method.setAccessible(true);
            return method;
        } catch (Exception e) {
            VivoLog.d(TAG, e.getMessage());
        }

        return null;
    }

    /**
     * Detaches and drops the shadow and background drawables held by the object in the decor
     * view's mVivoDecorView field.
     */
    public static void clearActivityDrawables(Activity activity) {
        if (activity != null) {
            try {
                Window wd = activity.getWindow();
                if (wd == null) {
                    VivoLog.d(TAG, "window null, return");
                    return;
                }
                View decorView = wd.getDecorView();
                if (decorView == null) {
                    VivoLog.d(TAG, "decorView null, return");
                    return;
                }
                Field vivo = decorView.getClass().getDeclaredField("mVivoDecorView");
                vivo.setAccessible(true);
                Object vivoDecorView = vivo.get(decorView);
                if (vivoDecorView == null) {
                    VivoLog.d(TAG, "vivoDecorView null, return");
                    return;
                }
                Class<?> vivoC = vivoDecorView.getClass();
                // All three inner fields are looked up before any is modified, so a missing field
                // ends in the catch with nothing changed.
                Field focusBg = vivoC.getDeclaredField("mFreeformShadowBackgroundDrawable");
                focusBg.setAccessible(true);
                Field noFocusBg = vivoC.getDeclaredField("mFreeformNoFocusShadowBackgroundDrawable");
                noFocusBg.setAccessible(true);
                Field bg = vivoC.getDeclaredField("mBackgroundView");
                bg.setAccessible(true);
                Object focusBgObject = focusBg.get(vivoDecorView);
                Object noFocusBgObject = noFocusBg.get(vivoDecorView);
                Object bgObject = bg.get(vivoDecorView);
                // Clearing a drawable's callback drops its reference back to the view it was
                // attached to.
                if (focusBgObject instanceof Drawable) {
                    ((Drawable) focusBgObject).setCallback(null);
                }
                if (noFocusBgObject instanceof Drawable) {
                    ((Drawable) noFocusBgObject).setCallback(null);
                }
                // The background view stays in its field, but its background is removed and that
                // drawable's callback is cleared.
                if (bgObject instanceof View) {
                    Drawable d = ((View) bgObject).getBackground();
                    ((View) bgObject).setBackground(null);
                    d.setCallback(null);
                }
                // Only the two drawable fields are nulled; mBackgroundView is left set.
                focusBg.set(vivoDecorView, null);
                noFocusBg.set(vivoDecorView, null);
                // System.gc is only a request to the runtime, which may ignore it.
                System.gc();
                VivoLog.d(TAG, "setVivoActivityDrawableNull " + focusBgObject + "; " + noFocusBgObject + "; " + bgObject);
            } catch (Exception e) {
                VivoLog.d(TAG, e.getMessage());
            }
        }
    }
}
