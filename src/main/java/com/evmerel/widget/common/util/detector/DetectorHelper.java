/*
 * Static helpers shared by the detectors: a cached ROM version read from a system property, time
 * limits per update mode, event tags, broadcast action names, the exported-receiver flag, and view
 * tags for DetectManager's registry. notifyMemoryToDetector is the sending side of the memory
 * path, broadcasting this process's MemoryInfo to one fixed package under the action that
 * DetectManager's receiver listens for.
 */
package com.evmerel.widget.common.util.detector;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Debug;
import android.view.View;

import com.evmerel.widget.common.util.Logit;
import com.evmerel.widget.common.util.VivoUtils;

import java.lang.reflect.Field;

public class DetectorHelper {
    public static final String TAG = "DetectorHelper";
    public static final int SCROLL_STATE_IDLE = 0;
    public static final int SCROLL_STATE_DRAGGING = 1;
    public static final int SCROLL_STATE_SETTLING = 2;
    /**
     * -1 means not yet read. An unparsable value is cached as 0, so the lookup is not repeated,
     * and concurrent first calls at worst read the property more than once.
     */
    public static volatile float mRomVersionFloat = -1f;

    public static float getRomVersionFloat() {
        if (mRomVersionFloat == -1f) {
            try {
                mRomVersionFloat = Float.parseFloat(VivoUtils.getSystemProperty("ro.vivo.os.version", "0"));
            } catch (NumberFormatException e) {
                mRomVersionFloat = 0.0f;
            }
            Logit.d(TAG, "getRomVersionFloat mRomVersionFloat:" + mRomVersionFloat);
        }
        return mRomVersionFloat;
    }

    public static int getDrawMills(int updateMode) {
        if (updateMode == 0) {
            return 60;
        } else if (updateMode == 2) {
            return 200;
        } else {
            return 150;
        }
    }

    /**
     * Matches getDrawMills except in the default case, which gives 120 instead of 150.
     */
    public static int getRuntimeMills(int updateMode) {
        if (updateMode == 0) {
            return 60;
        } else if (updateMode == 2) {
            return 200;
        } else {
            return 120;
        }
    }

    /**
     * Example: type 2, event "open" and id 5 give "anim_5_open", and an unset id gives
     * "anim_-1_open".
     */
    public static String makeEventTag(int type, String eventTag, int baseDetectorId) {
        String prefix;
        if (type == 0) {
            prefix = "init_";
        } else if (type == 1) {
            prefix = "update_";
        } else if (type == 2) {
            prefix = "anim_";
        } else {
            prefix = "invalid_";
        }
        return prefix + baseDetectorId + "_" + eventTag;
    }

    /**
     * The action includes the package name, so the sender and the receiver must pass the same
     * package. DetectManager passes its base package.
     */
    public static String makeNotifyAction(final String packageName) {
        return "com.vivo.widget.memory_action_" + packageName;
    }

    public static String makeNotifyPermission(final String packageName) {
        return "com.vivo.widget.memory_permission_" + packageName;
    }

    /**
     * Reads the constant through reflection, and falls back to the literal below if the field is
     * missing or unreadable.
     */
    public static int getReceiverExportedFlag() {
        int flag;
        try {
            Field field = Context.class.getField("RECEIVER_EXPORTED");
            flag = field.getInt(null);

        } catch (Exception e) {
            Logit.e(TAG, "getReceiverExportedFlag exception", e);
            // value of Context.RECEIVER_EXPORTED
            flag = 2;
        }
        return flag;
    }

    /**
     * Joins the hex hashCode and the simple class name, so a DecorView with hash 0x1a2b gives
     * "1a2b_DecorView". A null view gives the empty string.
     */
    public static String getDetectViewTag(View detectView) {
        return detectView != null ? Integer.toHexString(detectView.hashCode()) + "_" + detectView.getClass().getSimpleName() : "";
    }

    /**
     * Sending depends only on the ROM version, not on the host support flag. The intent is limited
     * to one package and carries the optional bundle under key_memory_bundle.
     */
    public static void notifyMemoryToDetector(Context context, String packageName, Bundle bundle) {
        if (!(getRomVersionFloat() >= DetectorConstant.ROM_VERSION_14_1)) {
            Logit.w(TAG, "notifyMemoryToDetector unSupportDetector romVersion must >=14.1,"
                    + "romVersion:" + mRomVersionFloat);
            return;
        }
        Debug.MemoryInfo memoryInfo = VivoUtils.getMemoryInfo();
        if (memoryInfo != null) {
            int totalPss = memoryInfo.getTotalPss();
            int nativePss = memoryInfo.nativePss;
            int dalvikPss = memoryInfo.dalvikPss;
            int otherPss = memoryInfo.otherPss;
            String action = makeNotifyAction(packageName);
            Logit.d(TAG, "notifyMemoryToDetector widget-process totalPss:" + totalPss + ","
                    + "nativePss:" + nativePss + ",dalvikPss:" + dalvikPss
                    + ",otherPss:" + otherPss + ",action:" + action);
            Intent intent = new Intent();
            intent.setAction(action);
            intent.setPackage("com.evmerel.launcher2");
            intent.putExtra("key_memory_info", memoryInfo);
            if (bundle != null) {
                intent.putExtra("key_memory_bundle", bundle);
            }
            context.sendBroadcast(intent);
        }
    }

    /**
     * Any state other than dragging or settling, including idle and unknown values, maps to
     * _scrollEnd.
     */
    public static String getTraceScrollState(int scrollState, String eventTag) {
        if (scrollState == SCROLL_STATE_DRAGGING) {
            return eventTag + "_scrollStart";
        } else if (scrollState == SCROLL_STATE_SETTLING) {
            return eventTag + "_scrollFling";
        }
        return eventTag + "_scrollEnd";
    }
}
