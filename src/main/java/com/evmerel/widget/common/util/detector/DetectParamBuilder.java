/*
 * Chainable builder for DetectParam. Each setter stores one value and returns the same builder,
 * and build hands the builder to DetectParam's constructor, which reads these package-private
 * fields directly. Each build call therefore snapshots the values set so far.
 */
package com.evmerel.widget.common.util.detector;

public final class DetectParamBuilder {
    String basePackage;
    /**
     * -1 marks an unset id. The other ints default to 0 and the strings to null, and
     * FFPMCollectManager treats an FFPM type of 0 or an empty version name as no FFPM support.
     */
    int baseDetectorId = -1;
    int versionCode;
    String versionName;
    int ffpmType;
    String ffpmAnimType;
    String ffpmViewDrawType;
    String ffpmMemoryType;

    public DetectParamBuilder setBasePackage(String basePackage) {
        this.basePackage = basePackage;
        return this;
    }

    public DetectParamBuilder setBaseDetectorId(int baseDetectorId) {
        this.baseDetectorId = baseDetectorId;
        return this;
    }

    public DetectParamBuilder setVersionCode(int versionCode) {
        this.versionCode = versionCode;
        return this;
    }

    public DetectParamBuilder setVersionName(String versionName) {
        this.versionName = versionName;
        return this;
    }

    public DetectParamBuilder setFFPMType(int ffpmType) {
        this.ffpmType = ffpmType;
        return this;
    }

    public DetectParamBuilder setFFPMAnimType(String ffpmAnimType) {
        this.ffpmAnimType = ffpmAnimType;
        return this;
    }

    public DetectParamBuilder setFFPMViewDrawType(String ffpmViewDrawType) {
        this.ffpmViewDrawType = ffpmViewDrawType;
        return this;
    }

    public DetectParamBuilder setFFPMMemoryType(String ffpmMemoryType) {
        this.ffpmMemoryType = ffpmMemoryType;
        return this;
    }

    public DetectParam build() {
        return new DetectParam(this);
    }
}
