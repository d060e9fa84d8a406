/*
 * Describes one widget's corner radii, scale and grid span, all kept as strings from the JSON keys
 * id, icon_corner_value, outter_corner_value, scale_value, span_height and span_width. It is
 * Parcelable and writes and reads the six strings in one fixed order. No value is parsed or
 * checked here, so callers convert the strings themselves.
 */
package com.vivo.wallet.appwidget.bean;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

public class WidgetRadiusInfo implements Parcelable {
    /**
     * icon_corner_value：小部件卡片内部icon的圆角值
     * outter_corner_value：小部件卡片外部边框的圆角值
     * scale_value：小部件在缩放时候的缩放比例值
     * span_width：小部件的宽度对应的单元格数
     * span_height：小部件的高度对应的单元格数
     */
    @SerializedName("id")
    private String mId;
    @SerializedName("icon_corner_value")
    private String mIconCornerValue;
    /**
     * The JSON key is spelled outter_corner_value, which differs from the field name, so any JSON
     * must use that exact key.
     */
    @SerializedName("outter_corner_value")
    private String mOuterCornerValue;
    @SerializedName("scale_value")
    private String mScaleValue;
    /**
     * span_height comes before span_width in both parcel methods; keep that order when adding
     * fields.
     */
    @SerializedName("span_height")
    private String mSpanHeight;
    @SerializedName("span_width")
    private String mSpanWidth;

    /**
     * The order is id, icon corner, outer corner, scale, span height, span width, the same as
     * writeToParcel. Because all six fields are strings, a mismatch would not throw; it would put
     * values into the wrong fields.
     */
    protected WidgetRadiusInfo(Parcel in) {
        mId = in.readString();
        mIconCornerValue = in.readString();
        mOuterCornerValue = in.readString();
        mScaleValue = in.readString();
        mSpanHeight = in.readString();
        mSpanWidth = in.readString();
    }

    public static final Creator<WidgetRadiusInfo> CREATOR = new Creator<WidgetRadiusInfo>() {
        @Override
        public WidgetRadiusInfo createFromParcel(Parcel in) {
            return new WidgetRadiusInfo(in);
        }

        @Override
        public WidgetRadiusInfo[] newArray(int size) {
            return new WidgetRadiusInfo[size];
        }
    };

    public String getIconCornerValue() {
        return mIconCornerValue;
    }

    public String getId() {
        return mId;
    }

    public String getOuterCornerValue() {
        return mOuterCornerValue;
    }

    public String getScaleValue() {
        return mScaleValue;
    }

    public String getSpanHeight() {
        return mSpanHeight;
    }

    public String getSpanWidth() {
        return mSpanWidth;
    }

    public void setIconCornerValue(String iconCornerValue) {
        mIconCornerValue = iconCornerValue;
    }

    public void setId(String id) {
        mId = id;
    }

    public void setOuterCornerValue(String outerCornerValue) {
        mOuterCornerValue = outerCornerValue;
    }

    public void setScaleValue(String scaleValue) {
        mScaleValue = scaleValue;
    }

    public void setSpanHeight(String spanHeight) {
        mSpanHeight = spanHeight;
    }

    public void setSpanWidth(String spanWidth) {
        this.mSpanWidth = spanWidth;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        return "WidgetRadiusInfo{" +
            "mId='" + mId + '\'' +
            ", mIconCornerValue='" + mIconCornerValue + '\'' +
            ", mOuterCornerValue='" + mOuterCornerValue + '\'' +
            ", mScaleValue='" + mScaleValue + '\'' +
            ", mSpanHeight='" + mSpanHeight + '\'' +
            ", mSpanWidth='" + mSpanWidth + '\'' +
            '}';
    }

    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
        dest.writeString(mId);
        dest.writeString(mIconCornerValue);
        dest.writeString(mOuterCornerValue);
        dest.writeString(mScaleValue);
        dest.writeString(mSpanHeight);
        dest.writeString(mSpanWidth);
    }
}
