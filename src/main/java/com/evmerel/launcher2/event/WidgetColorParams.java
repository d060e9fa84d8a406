/*
 * Carries a map from widget component id to color string, plus an extra Bundle, through a Parcel.
 * writeToParcel writes the map and then the bundle, and the Parcel constructor reads them back in
 * that same order, so the two methods must change together. CREATOR is the hook Android uses to
 * rebuild instances through that constructor. The four string constants name light or dark styles
 * with or without a backing panel, and they equal the like-named values in IVivoWidgetBase.
 */
package com.evmerel.launcher2.event;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;

/**
 * 颜色参数类，包含组件id到颜色的映射和Bundle参数
 */
public final class WidgetColorParams implements Parcelable {
    public HashMap<Integer, String> colorMap; // 组件id，颜色map
    public Bundle extras;

    /**
     * newArray only allocates an array of nulls; createFromParcel delegates to the Parcel
     * constructor.
     */
    public static final Parcelable.Creator<WidgetColorParams> CREATOR =
            new Parcelable.Creator<WidgetColorParams>() {
                @Override
                public WidgetColorParams createFromParcel(Parcel in) {
                    return new WidgetColorParams(in);
                }

                @Override
                public WidgetColorParams[] newArray(int size) {
                    return new WidgetColorParams[size];
                }
            };

    /**
     * Keeps the given map and bundle as passed, without copying them.
     */
    public WidgetColorParams(HashMap<Integer, String> colorMap, Bundle extras) {
        this.colorMap = colorMap;
        this.extras = extras;
    }
    
    public HashMap<Integer, String> getColorMap() {
        return colorMap;
    }
    
    public Bundle getExtras() {
        return extras;
    }

    public WidgetColorParams(Parcel in) {
        // readHashMap returns a raw HashMap, which is assigned unchecked to the Integer-to-String
        // field.
        this.colorMap = in.readHashMap(HashMap.class.getClassLoader());
        this.extras = in.readBundle(Bundle.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        // Reports no special contents, so the file-descriptor flag is not set.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeMap(colorMap);
        dest.writeBundle(extras);
    }

    // 浅色无背板组件
    public static final String WHITE_NO_SHADOW = "white_no_shadow";
    // 浅色组件
    public static final String WHITE_HAVE_SHADOW = "white_have_shadow";
    // 深色无背板组件
    public static final String BLACK_NO_SHADOW = "black_no_shadow";
    // 深色组件
    public static final String BLACK_HAVE_SHADOW = "black_have_shadow";

}
