/*
 * Switches the bookkeeping widget root view between a live blur and a plain day or night
 * background. It works from Settings.Secure values and platform feature checks read by reflection.
 * The constructor computes showRealTimeBlur once, and three ContentObservers on the main-thread
 * handler react to changes in the blur switch, corner radius and blur style. Listener registration
 * and removal run on the thread pool, and release() also clears pending handler work.
 * dealRealTimeBlurring is the single place that applies the chosen background.
 */
package app.util2;

import app.resource.ids.AttrIds;
import app.util.Logger;
import app.util.ReflectUtils;
import app.util.WalletUtils;

import android.appwidget.AppWidgetHostView;
import android.content.Context;
import android.database.ContentObserver;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import com.torviria.core.utils.OooO_2;
import com.vivo.wallet.appwidget.component.BookKeepWidgetRootView;

import java.lang.reflect.Method;

/**
 * 模糊效果管理类
 */
public class BlurManager {
    private static final String TAG = "BlurManager";
    /**
     * Bound to the main looper, so observer callbacks and the async query result land on the main
     * thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final BookKeepWidgetRootView rootView;
    private final Context appContext;
    /**
     * Live blur needs all three conditions: the launcher blur setting is non-zero, the platform
     * supports the feature at version 3 or higher, and the launcher supports the material style.
     */
    private boolean showRealTimeBlur = false;

    // 缓存的Settings键名
    private String cachedBlurStyleKey;
    /**
     * Guard against registering the radius and style observers twice. The blur-switch observer has
     * no such flag.
     */
    private boolean radiusObserverRegistered = false;
    private boolean blurStyleObserverRegistered = false;

    public BlurManager(Context context, BookKeepWidgetRootView rootView) {
        this.rootView = rootView;
        this.appContext = context.getApplicationContext();
        initBlurState();
    }

    private boolean supportSpace = false;
    /**
     * -1 means the version has not been read yet.
     */
    private int spaceSystemVersion = -1;
    /**
     * A change to the blur switch re-reads it off the main thread before reapplying the
     * background.
     */
    private final ContentObserver realBlurStateObserver = new ContentObserver(handler) {
        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            Logger.debug(TAG, "mRealBlurStateObserver onChange");
            queryBlurStateAsync();
        }
    };

    /**
     * A change to the blur style only needs the background reapplied, which reads the style
     * itself.
     */
    private final ContentObserver blurStyleObserver = new ContentObserver(handler) {
        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            Logger.debug(TAG, "mBlurStyleObserver onChange");
            dealRealTimeBlurring();
        }
    };

    /**
     * A change to the corner radius is applied only while live blur is active.
     */
    private final ContentObserver radiusObserver = new ContentObserver(handler) {
        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            Logger.debug(TAG, "mRadiusObserver onChange");
            handleRadiusChange();
        }
    };

    private boolean checkSpaceSupport() {
        // Only a positive result short-circuits. A negative one queries the platform again on each
        // call.
        if (supportSpace && spaceSystemVersion >= 3) {
            return true;
        }
        try {
            Class<?> ftFeatureClass = Class.forName("android.util.FtFeature");
            Method isFeatureSupportMethod = ftFeatureClass.getDeclaredMethod("isFeatureSupport", String.class);
            isFeatureSupportMethod.setAccessible(true);
            supportSpace = (boolean) isFeatureSupportMethod.invoke(null, "vivo.software.spacesystem");

            Method getFeatureAttributeMethod = ftFeatureClass.getDeclaredMethod("getFeatureAttribute", String.class, String.class, String.class);
            getFeatureAttributeMethod.setAccessible(true);
            // The attribute defaults to "1" when absent. That parses to 1, which is below 3, so
            // support is reported as false.
            spaceSystemVersion = Integer.parseInt((String) getFeatureAttributeMethod.invoke(ftFeatureClass, "vivo.software.spacesystem", "version", "1"));
        } catch (Exception e) {
            Logger.errorWithThrowable("BlurManager", "check isFeatureSupport FAILED! Exception!", e);
        }
        Logger.debug(TAG, "checkSupportSpace3nd mSupportSpace = " + supportSpace +
                " , mSpaceSystemVersion = " + spaceSystemVersion);
        // If reflection fails, the fields keep their previous values, which are false and -1 on
        // the first call, so the result is false.
        return supportSpace && spaceSystemVersion >= 3;
    }

    /**
     * 注册需要的监听
     */
    private void registerRelatedListener() {
        try {
            // registerObserver rethrows on failure, so a failure here skips the remaining
            // registrations and leaves their flags unset.
            registerObserver("launcher_widget_support_blur", realBlurStateObserver);

            if (!radiusObserverRegistered) {
                String radiusKey = LiveBlurUtils.getRadiusKey(
                        ReflectUtils.isAttachedToHiboard(rootView));
                registerObserver(radiusKey, radiusObserver);
                radiusObserverRegistered = true;
            }

            if (!blurStyleObserverRegistered) {
                // Computes the style key and caches it, so later reads in dealRealTimeBlurring use
                // the same key this observer watches.
                cachedBlurStyleKey = getBlurStyleKey();
                registerObserver(cachedBlurStyleKey, blurStyleObserver);
                blurStyleObserverRegistered = true;
            }

        } catch (Exception e) {
            Logger.error(TAG, "registerRelatedListener error = " + e.getMessage());
        }
    }

    private String getBlurStyleKey() {
        // Once set, the key is never recomputed, even if the view later moves to a different host.
        if (cachedBlurStyleKey != null) {
            return cachedBlurStyleKey;
        }

        if (rootView != null && ReflectUtils.isAttachedToHiboard(rootView)) {
            cachedBlurStyleKey = "hiboard_card_blur_style";
        } else {
            cachedBlurStyleKey = "launcher_folder_blur_style";
        }

        return cachedBlurStyleKey;
    }

    private void unregisterRelatedListener() {
        try {
            // 解绑定模糊度变化监听
            if (radiusObserverRegistered) {
                // Each flag is cleared after unregistering, so a later registerRelatedListener
                // call registers again.
                unregisterObserver(radiusObserver);
                radiusObserverRegistered = false;
            }

            // 解绑定模糊样式变化监听
            if (blurStyleObserverRegistered) {
                unregisterObserver(blurStyleObserver);
                blurStyleObserverRegistered = false;
            }

            unregisterObserver( realBlurStateObserver);

        } catch (Exception e) {
            Logger.error(TAG, "unRegisterRelatedListener error = " + e.getMessage());
        }
    }

    // 读取Settings.Secure中的整型值，失败时返回默认值
    private int getSecureInt(String key, int defaultValue) {
        try {
            // Any failure, including a missing key, yields defaultValue. The callers use 0 for the
            // switch and -1 for the style.
            return Settings.Secure.getInt(appContext.getContentResolver(), key, defaultValue);
        } catch (Exception e) {
            Logger.error(TAG, "getSecureInt error key = " + key + ", e = " + e);
            return defaultValue;
        }
    }

    private void handleRadiusChange() {
        // Does nothing while blur is off, so radius changes only matter for the live-blur path.
        if (!showRealTimeBlur || rootView == null) return;

        try {
            LiveBlurUtils.applyCornerRadius(appContext, rootView, true);
        } catch (Exception e) {
            Logger.error(TAG, "handleRadiusChange error = " + e);
        }
    }

    private void initBlurState() {
        // 读取桌面卡片模糊开关
        int blurState = getSecureInt("launcher_widget_support_blur", 0);
        Logger.debug(TAG, "initBlurState blurState = " + blurState);
        // Runs on the constructor's thread, including the reflective feature check, so the first
        // dealRealTimeBlurring already knows the mode.
        showRealTimeBlur = (blurState != 0) && checkSpaceSupport()
                && WalletUtils.isLauncherSupportMaterial(appContext);
    }

    private void queryBlurStateAsync() {
        // The settings read runs on the pool. The handler is passed along so the result is
        // delivered there.
        ThreadPoolUtil.getInstance().execute(new ThreadPoolUtil.AsyncCallback<Integer>() {
            @Override
            public Integer compute() {
                return getSecureInt("launcher_widget_support_blur", 0);
            }

            @Override
            public void onResult(Integer result) {
                if (rootView == null) return;
                // Recomputed with the same three conditions as initBlurState, then applied right
                // away.
                showRealTimeBlur = (result != 0) && checkSpaceSupport()
                        && WalletUtils.isLauncherSupportMaterial(appContext);
                dealRealTimeBlurring();
            }
        }, handler);
    }

    private void registerObserver(String key, ContentObserver observer) {
        try {
            appContext.getContentResolver().registerContentObserver(
                    Settings.Secure.getUriFor(key), true, observer);
        } catch (Exception e) {
            Logger.error(TAG, "registerContentObserver error key = " + key + ", e = " + e.getMessage());
            // Rethrown after logging so registerRelatedListener can abort the remaining
            // registrations.
            throw e;
        }
    }

    private void unregisterObserver(ContentObserver observer) {
        try {
            appContext.getContentResolver().unregisterContentObserver(observer);
        } catch (Exception e) {
            Logger.error(TAG, "unregisterContentObserver error e = " + e.getMessage());
        }
    }

    /**
     * 处理Launcher页面实时模糊的逻辑
     */
    public void dealRealTimeBlurring() {
        if (rootView == null) {
            Logger.warn(TAG, "dealRealTimeBlurring mRootView is null");
            return;
        }
        // Walks up from the root view. Nothing is applied until the view is inside an
        // AppWidgetHostView.
        AppWidgetHostView widgetHostView = ReflectUtils.findWidgetHostView(rootView);
        if (widgetHostView == null) {
            Logger.warn(TAG, "dealRealTimeBlurring widgetHostView is null");
            return;
        }
        Logger.debug(TAG, "dealRealTimeBlurring mIsShowRealTimeBlur = " + showRealTimeBlur);

        // 此方法中需要处理白天黑夜切换的逻辑
        boolean isNightMode = WalletUtils.isNightMode(appContext);
        String blurSytleSetting = getBlurStyleKey();
        // 模糊样式
        int blurStyle = getSecureInt(blurSytleSetting, -1);
        // A style of -1 means the setting could not be read, so the code falls back to the static
        // background even when live blur is on.
        if (showRealTimeBlur && blurStyle != -1) {
            // 实时模糊
            rootView.setBackground(null);
            // Styles 1 to 3 each set a fixed tint under the blur. Style 4 and any unknown style
            // use the same value.
            if (blurStyle == 1) {
                rootView.setBackgroundColor(0x40FFFFFF);
            } else if (blurStyle == 2) {
                rootView.setBackgroundColor(0x4DE5E5E5);
            } else if (blurStyle == 3) {
                rootView.setBackgroundColor(0x1A000000);
            } else if (blurStyle == 4) {
                rootView.setBackgroundColor(0x00000000);
            } else {
                rootView.setBackgroundColor(0x00000000);
            }
            // The tint must be set before the blur view is applied, because setBackground(null)
            // above cleared the previous background.
            LiveBlurUtils.applyBlurView(appContext, widgetHostView, rootView, isNightMode, true);
        } else {
            // 非实时模糊
            OooO_2.OooO00o(rootView);
            // 根据白天黑夜拿到颜色值
            int color = isNightMode ? rootView.getResources().getColor(AttrIds.nightBackgroundColor) : rootView.getResources().getColor(AttrIds.dayBackgroundColor);
            // The static path picks the day or night colour resource on each call, so a theme
            // switch is handled by calling this method again.
            rootView.setBackgroundColor(color);
        }
    }

    public void registerListenersAsync() {
        // Registration runs on the pool and not the caller's thread, so observers may still be
        // unregistered for a short time after this returns.
        ThreadPoolUtil.getInstance().executeTask(this::registerRelatedListener);
    }

    public void release() {
        // Unregistering is queued on the pool, while the handler is cleared at once, which drops
        // any result or callback still waiting to run.
        unregisterListenersAsync();
        handler.removeCallbacksAndMessages(null);
    }

    public void unregisterListenersAsync() {
        // Safe to call more than once, since the flags stop the radius and style observers from
        // being unregistered twice.
        ThreadPoolUtil.getInstance().executeTask(this::unregisterRelatedListener);
    }

}
