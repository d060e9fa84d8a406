/*
 * Mutable settings holder for a context, a package name, a packed version, a level, a fallback tag
 * and process and sdk names. Two values are derived from it: a tag chosen by sdk level, and single
 * bytes of the packed version. The package setter also computes a short simple name.
 */
package com.vivo.seckeysdk.utils;

import android.content.Context;
import android.text.TextUtils;

public final class SdkConfig {

    // Tag for sdk types 1 and 2; any other type uses the fallback tag.
    final String buildTag(int sdkLevel) {
        String tag;
        switch (sdkLevel) {
            case 1:
                tag = "jnisgmain@" + packageName;
                break;
            case 2:
                tag = "jnisgmain_v2@" + packageName;
                break;
            default:
                // This is null if setFallbackTag was never called.
                tag = fallbackTag;
        }
        return tag;
    }

    // Returns one byte of the packed version for positions 1, 2 and 4, else 0.
    public final int extractByte(int pos) {
        int value;
        switch (pos) {
            case 1:
                value = packedVersion & 0xFF;
                break;
            case 2:
                value = (packedVersion >> 8) & 0xFF;
                break;
            // Position 4 reads bits 16-23, so 0x00030201 gives 1, 2 and 3 for positions 1, 2 and
            // 4. Position 3 gives 0, and bits 24-31 are never returned.
            case 4:
                value = (packedVersion >> 16) & 0xFF;
                break;
            default:
                value = 0;
        }
        return value;
    }

    private Context context;
    private int packedVersion;
    private String packageName;
    /**
     * Defaults to 4, and resetLevel restores that value; setCipherMode sets 3 or 4.
     */
    private int level = 4;

    private String simpleName;
    private String fallbackTag;

    private String processName;

    private String sdkName;

    public final void setContext(Context context) {
        this.context = context;
    }

    public final Context getContext() {
        return this.context;
    }

    public final void setPackedVersion(int packedVersion) {
        this.packedVersion = packedVersion;
    }

    /**
     * "com.example.myapp" gives simpleName "myapp", and a name with no dot is used whole. A null
     * or empty name gives "unknown".
     */
    public final void setPackageName(String name) {
        this.packageName = name;
        this.simpleName = name;
        if (name != null && !TextUtils.isEmpty(name)) {
            int lastDot = name.lastIndexOf('.');
            if (lastDot != -1) {
                this.simpleName = name.substring(lastDot + 1);
            }
        } else {
            this.simpleName = "unknown";
        }

        // Names longer than 16 characters are cut to their first 15, so a 17-character name keeps
        // 15 while a 16-character one stays intact.
        if (this.simpleName.length() > 16) {
            this.simpleName = this.simpleName.substring(0, 15);
        }

    }

    public final void setSdkName(String sdkName) {
        this.sdkName = sdkName;
    }

    public final void setProcessName(String processName) {
        this.processName = processName;
    }

    public final void resetLevel() {
        this.level = 4;
    }

    /**
     * Accepts any value without a range check; resetLevel restores 4.
     */
    public final void setLevel(int level) {
        this.level = level;
    }

    public final void setFallbackTag(String fallbackTag) {
        this.fallbackTag = fallbackTag;
    }

    public final String getFallbackTag() {
        return this.fallbackTag;
    }

    public final int getLevel() {
        return this.level;
    }

    public final String getPackageName() {
        return this.packageName;
    }

    public final String getProcessName() {
        return this.processName;
    }
}
