/*
 * Immutable snapshot of a widget's detection settings. DetectParamBuilder fills it, and readers
 * such as FFPMCollectManager decide from its getters whether and how to record. Once built, none
 * of its values can change.
 */
package com.evmerel.widget.common.util.detector;

/**
 * What a widget tells the detectors about itself: its package, detector id, version and the FFPM
 * event type with the sub-types for background animation, background view update and memory.
 * Built with DetectParamBuilder.
 */
public final class DetectParam {
    private final String basePackage;
    /**
     * Stays -1 when the builder's setBaseDetectorId was never called.
     */
    private final int baseDetectorId;
    private final int versionCode;
    private final String versionName;
    private final int ffpmType;
    private final String ffpmAnimType;
    private final String ffpmViewDrawType;
    private final String ffpmMemoryType;

    /**
     * Package-private, so the only shown way to get an instance is DetectParamBuilder.build. It
     * copies the builder's fields as they are at that moment, so setter calls made on the builder
     * afterwards do not reach this instance.
     */
    DetectParam(DetectParamBuilder builder) {
        basePackage = builder.basePackage;
        baseDetectorId = builder.baseDetectorId;
        versionCode = builder.versionCode;
        versionName = builder.versionName;
        ffpmType = builder.ffpmType;
        ffpmAnimType = builder.ffpmAnimType;
        ffpmViewDrawType = builder.ffpmViewDrawType;
        ffpmMemoryType = builder.ffpmMemoryType;
    }

    public String getBasePackage() {
        return basePackage;
    }

    public int getBaseDetectorId() {
        return baseDetectorId;
    }

    public int getVersionCode() {
        return versionCode;
    }

    public String getVersionName() {
        return versionName;
    }

    public int getFFPMType() {
        return ffpmType;
    }

    public String getFFPMAnimType() {
        return ffpmAnimType;
    }

    public String getFFPMViewDrawType() {
        return ffpmViewDrawType;
    }

    public String getFFPMMemoryType() {
        return ffpmMemoryType;
    }

    @Override
    public String toString() {
        // Lists all eight fields; an unset string field prints as "null".
        return "DetectParam{basePackage=" + basePackage + ", baseDetectorId=" + baseDetectorId
                + ", versionCode=" + versionCode + ", versionName=" + versionName
                + ", ffpmType=" + ffpmType + ", ffpmAnimType=" + ffpmAnimType
                + ", ffpmViewDrawType=" + ffpmViewDrawType + ", ffpmMemoryType=" + ffpmMemoryType + "}";
    }
}
