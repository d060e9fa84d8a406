/*
 * Copies material drawing settings for a widget's root view from a configuration Bundle into
 * RemoteViews, as named method calls for the host to run on that view. setMaterialForRootView is
 * the entry point. It first compares the blur style the config was made for with the host's style
 * in secure settings. It then applies the main material bundle with its optional extras, or else
 * forwards a clear request. Each apply helper checks for its own key and reports whether it added
 * anything.
 */
package app.util;

import android.content.Context;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.RemoteViews;

/**
 * 主要用于RemoteView进行材质绘制
 */
public class RemoteViewMaterialUtils {

    /**
     * Bundle is launcher style
     */
    public static final String STATE_BLUR_STYLE = "state_blur_style";

    /**
     * Bundle is night mode
     */
    public static final String STATE_NIGHT_MODE = "state_night_mode";

    /**
     * Each of these keys does double duty: it is the Bundle key read from the config and the name
     * of the method that RemoteViews calls on the target view.
     */
    public static final String SET_MATERIAL_CUSTOMIZED = "setMaterialCustomized";

    public static final String SET_MATERIAL_G2_STYLE = "enableMaterialG2Style";

    public static final String SET_MATERIAL_BLUR_ITERATION = "chooseMaterialBlurIteration";

    public static final String CLEAR_MATERIAL = "clearMaterial";

    /**
     * Bundle is host type
     */
    public static final String STATE_HOST = "state_host";

    public static final int HOST_HIBOARD_ID = 2;

    private static final float NOT_USE_CUSTOMIZED_ALPHA = 0.0f;

    public static boolean isNightMode(Bundle bundle) {
        return bundle != null && bundle.getBoolean(STATE_NIGHT_MODE, false);
    }

    public static boolean applyBlurIteration(RemoteViews remoteViews, int view, Bundle bundle) {
        // The apply helpers dereference their Bundle without a null check. setMaterialForRootView
        // calls them only after ruling out a null config.
        if (!bundle.containsKey(SET_MATERIAL_BLUR_ITERATION)) {
            return false;
        }
        int blurIteration = bundle.getInt(SET_MATERIAL_BLUR_ITERATION);
        remoteViews.setInt(view, SET_MATERIAL_BLUR_ITERATION, blurIteration);
        return true;
    }

    /**
     * 透传系统，图文绘制到系统模糊
     */
    public static boolean applyClearMaterial(RemoteViews remoteViews, int view, Bundle extras) {
        Bundle bundle = extras.getBundle(CLEAR_MATERIAL);
        if (bundle == null) {
            return false;
        }
        //透传主题模糊信息
        remoteViews.setBundle(view, CLEAR_MATERIAL, bundle);
        return true;
    }

    /**
     * 透传系统，使用G2的材质
     */
    public static boolean applyMaterialG2Style(RemoteViews remoteViews, int view, Bundle extras) {
        if (!extras.containsKey(SET_MATERIAL_G2_STYLE)) {
            return false;
        }
        boolean isG2 = extras.getBoolean(SET_MATERIAL_G2_STYLE);
        remoteViews.setBoolean(view, SET_MATERIAL_G2_STYLE, isG2);
        return true;
    }

    private static float getLauncherMaterialAlpha(Context context) {
        if (context == null) {
            return NOT_USE_CUSTOMIZED_ALPHA;
        }
        try {
            // Reads a float from secure settings. The 0 default comes back when the key is absent,
            // the read fails, or there is no context.
            float alpha = Settings.Secure.getFloat(context.getContentResolver(), "vivo.widget.material.launcher.alpha", NOT_USE_CUSTOMIZED_ALPHA);
            return alpha;
        } catch (Exception e) {
            Logger.error("RemoteViewMaterialUtils", "getLauncherMaterialAlpha error return 0");
        }
        return NOT_USE_CUSTOMIZED_ALPHA;
    }

    public static int getBlurStyle(Bundle bundle) {
        if (bundle == null) {
            return -1;
        }
        // A missing bundle or entry gives -1, and setMaterialForRootView then skips the style
        // comparison.
        return bundle.getInt(STATE_BLUR_STYLE, -1);
    }

    /**
     * Host id 2 reads one secure setting and every other host reads the other. A missing setting
     * gives -1, and a read failure leaves 0.
     */
    private static int getSettingBlurStyle(Context context, int hostId) {
        int settingBlurStyle = 0;
        try {
            if (HOST_HIBOARD_ID == hostId) {
                settingBlurStyle = Settings.Secure.getInt(context.getContentResolver(), "hiboard_card_blur_style", -1);
            } else {
                settingBlurStyle = Settings.Secure.getInt(context.getContentResolver(), "launcher_folder_blur_style", -1);
            }
        } catch (Exception e) {
            Logger.error("RemoteViewMaterialUtils", "getSettingBlurStyle error return 0");
        }
        return settingBlurStyle;
    }

    public static int getHostId(Bundle bundle) {
        if (bundle == null) {
            return -1;
        }
        return bundle.getInt(STATE_HOST, -1);
    }

    public static boolean applyMaterial(RemoteViews remoteViews, int view, Bundle extras) {
        Bundle bundle = extras.getBundle(SET_MATERIAL);
        if (bundle == null) {
            return false;
        }
        remoteViews.setBundle(view, SET_MATERIAL, bundle);
        return true;
    }

    private static final String SET_MATERIAL_GROUP_ID = "setMaterialGroupID";

    public static boolean applyMaterialGroupId(RemoteViews remoteViews, int view, Bundle extras) {
        if (extras.containsKey(SET_MATERIAL_GROUP_ID)) {
            int groupId = extras.getInt(SET_MATERIAL_GROUP_ID);
            remoteViews.setInt(view, SET_MATERIAL_GROUP_ID, groupId);
            return true;
        }
        return false;
    }

    private static final String SET_MATERIAL = "setMaterial";

    private static final String SET_MATERIAL_FORCE_UPDATE_BG = "setMaterialForceUpdateBg";

    public static boolean applyMaterialForceUpdateBg(RemoteViews remoteViews, int view, Bundle extras) {
        if (extras.containsKey(SET_MATERIAL_FORCE_UPDATE_BG)) {
            boolean onlyUpdateBg = extras.getBoolean(SET_MATERIAL_FORCE_UPDATE_BG);

            remoteViews.setBoolean(view, SET_MATERIAL_FORCE_UPDATE_BG, onlyUpdateBg);
            return true;
        }
        return false;
    }


    public static final String SET_MATERIAL_CORNER_RADIUS = "setMaterialCornerRadius";

    public static boolean applyMaterialCornerRadius(RemoteViews remoteViews, int view, Bundle extras) {
        if (!extras.containsKey(SET_MATERIAL_CORNER_RADIUS)) {
            return false;
        }
        // The radius may be a Bundle or a float under the same key. A non-Bundle value makes
        // getBundle return null, so the float path is taken.
        Bundle bundle = extras.getBundle(SET_MATERIAL_CORNER_RADIUS);
        if (bundle != null) {
            remoteViews.setBundle(view, SET_MATERIAL_CORNER_RADIUS, bundle);
        } else {
            float cornerRadius = extras.getFloat(SET_MATERIAL_CORNER_RADIUS);
            remoteViews.setFloat(view, SET_MATERIAL_CORNER_RADIUS, cornerRadius);
        }
        return true;
    }

    public static boolean applyMaterialCustomized(Context context, RemoteViews remoteViews, int view, Bundle extras) {
        Bundle bundle = extras.getBundle(SET_MATERIAL_CUSTOMIZED);
        if (bundle == null) {
            return false;
        }
        int host = extras.getInt(STATE_HOST);
        // For host 1, the launcher alpha from secure settings is written into the forwarded bundle
        // under maskOpacity3. This changes the caller's nested bundle in place.
        if (host == 1) {
            bundle.putFloat("maskOpacity3", getLauncherMaterialAlpha(context));
        }

        remoteViews.setBundle(view, SET_MATERIAL_CUSTOMIZED, bundle);
        return true;
    }

    /**
     * 设置处理RootView的材质绘制
     *
     * @return 返回1 已设置材质，返回 0 移除材质，返回-1 未处理
     */
    public static int setMaterialForRootView(Context context, RemoteViews remoteViews, int rootId, Bundle materialConfig) {
        int hostId = getHostId(materialConfig);
        int blurStyle = getBlurStyle(materialConfig);
        // 根据host和blurStyle判断效果是否一样，不一样不回传
        if (blurStyle > -1 && hostId > -1) {
            float settingBlurStyle = getSettingBlurStyle(context, hostId);
            if (blurStyle != settingBlurStyle && settingBlurStyle != 0) {
                if (settingBlurStyle == -1) {
                    clearMaterial(remoteViews, rootId);
                    Logger.warn("RemoteViewMaterialUtils", "setMaterialForRootView clearMaterial, settingBlurStyle is -1");
                    return 0;
                } else {
                    Logger.warn("RemoteViewMaterialUtils", "setMaterialForRootView MATERIAL_SET skip, settingBlurStyle = " + settingBlurStyle + ", blurStyle = " + blurStyle);
                    return 1;
                }
            }
        }

        // This check comes after the style test because the getters handle null but the apply
        // helpers below do not.
        if (materialConfig == null) {
            return -1;
        }
        // 普通材质绘制
        if (applyMaterial(remoteViews, rootId, materialConfig)) {
            // The extras are applied only with the main material, and each is optional. Their
            // results are ignored, so the method returns 1 whichever extras were present.
            applyMaterialForceUpdateBg(remoteViews, rootId, materialConfig);
            applyMaterialGroupId(remoteViews, rootId, materialConfig);
            applyMaterialG2Style(remoteViews, rootId, materialConfig);
            applyMaterialCustomized(context, remoteViews, rootId, materialConfig);

            applyBlurIteration(remoteViews, rootId, materialConfig);
            applyMaterialCornerRadius(remoteViews, rootId, materialConfig);
            return 1;
        }
        // With no main material, a clear bundle is forwarded instead. When neither is present, -1
        // tells the caller nothing was done.
        if (applyClearMaterial(remoteViews, rootId, materialConfig)) {
            return 0;
        }

        return -1;
    }


    public static boolean clearMaterial(RemoteViews remoteViews, int view) {
        // An empty bundle under the clear key is what setMaterialForRootView sends when the host's
        // style setting is missing.
        remoteViews.setBundle(view, RemoteViewMaterialUtils.CLEAR_MATERIAL, new Bundle());
        return true;
    }
}
