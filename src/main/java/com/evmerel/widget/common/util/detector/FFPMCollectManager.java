package com.evmerel.widget.common.util.detector;

import android.os.Debug;
import android.text.TextUtils;
import android.view.View;

import com.evmerel.widget.common.util.Logit;

import vivo.app.ffpm.FFPMBuilder;

/**
 * Records what the detectors find through the FFPM fault recorder: an animation or a view update
 * started while the host shows nothing (a fault), and the widget process's memory (information).
 * Each record carries the widget's FFPM type, the sub-type the DetectParam names for the kind of
 * record, and the package and version code as extra data.
 */
public class FFPMCollectManager {
    private static final String TAG = "FFPMCollectManager";
    /**
     * Background animation and view update records use the fault level. Memory records use the
     * info level.
     */
    private static final int LEVEL_FAULT = 3;
    private static final int LEVEL_INFO = 1;

    private final boolean supportFFPM;
    private final boolean memoryEnable;

    public FFPMCollectManager(DetectParam param) {
        // Decided once, at construction. It needs the global FFPM switch, a positive type and a
        // version name, so values passed in later DetectParams cannot turn recording on.
        supportFFPM = FFPMBuilder.FFPM_SWITCH && param.getFFPMType() > 0
                && !TextUtils.isEmpty(param.getVersionName());
        // This looks only at the memory sub-type. newBuilder still needs supportFFPM before
        // anything is recorded.
        memoryEnable = !TextUtils.isEmpty(param.getFFPMMemoryType());
    }

    public boolean isSupportFFPM() {
        return supportFFPM;
    }

    public boolean isMemoryEnable() {
        return memoryEnable;
    }

    public void collectBackgroundAnimation(String event, DetectParam param) {
        // Faults pass 1 as the trouble argument; memory records pass 0.
        FFPMBuilder builder = newBuilder(param, param == null ? null : param.getFFPMAnimType(), event, LEVEL_FAULT, 1);
        if (builder != null) {
            builder.buildAndRecord();
        }
    }

    public void collectBackgroundViewUpdate(String event, View view, DetectParam param) {
        FFPMBuilder builder = newBuilder(param, param == null ? null : param.getFFPMViewDrawType(), event, LEVEL_FAULT, 1);
        if (builder != null) {
            // Extra-data slots 0 and 1 already hold the package and version code, so the view
            // class goes in slot 2. It is empty when no view is given.
            builder.setExData(2, view == null ? "" : view.getClass().getName()).buildAndRecord();
        }
    }

    public void collectWidgetProcessMemory(Debug.MemoryInfo memoryInfo, DetectParam param) {
        if (!memoryEnable || memoryInfo == null) {
            return;
        }
        FFPMBuilder builder = newBuilder(param, param == null ? null : param.getFFPMMemoryType(), "memory", LEVEL_INFO, 0);
        if (builder != null) {
            // The PSS values come in kilobytes, as Debug.MemoryInfo reports them. The total is the
            // info value, and slots 2 to 4 split it into native, dalvik and other.
            builder.setInfoKey("totalPss")
                    .setInfoValue(memoryInfo.getTotalPss())
                    .setExData(2, String.valueOf(memoryInfo.nativePss))
                    .setExData(3, String.valueOf(memoryInfo.dalvikPss))
                    .setExData(4, String.valueOf(memoryInfo.otherPss))
                    .buildAndRecord();
        }
    }

    /** Null when FFPM is off or the param names no sub-type for this kind of record. */
    private FFPMBuilder newBuilder(DetectParam param, String subType, String reason, int level, int trouble) {
        // Logs and returns null instead of throwing, so callers only need a null check.
        if (!supportFFPM || param == null || TextUtils.isEmpty(subType)) {
            Logit.w(TAG, "skip record " + reason + ", support:" + supportFFPM + ",subType:" + subType);
            return null;
        }
        return new FFPMBuilder(param.getFFPMType(), param.getVersionName(), level, trouble)
                .setSubType(subType)
                .setReason(subType + "_" + reason)
                .setExData(0, param.getBasePackage())
                .setExData(1, String.valueOf(param.getVersionCode()));
    }
}
