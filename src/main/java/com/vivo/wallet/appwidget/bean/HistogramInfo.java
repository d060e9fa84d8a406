/*
 * One chart entry: a time label with income and spending amounts as floats, from the JSON keys
 * time, incomeAmount and outAmount. The Parcel order is time, income, spending.
 */
package com.vivo.wallet.appwidget.bean;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

public class HistogramInfo implements Parcelable {
    /**
     * 时间
     */
    @SerializedName("time")
    private String mTime;
    /**
     * 收入
     */
    @SerializedName("incomeAmount")
    private float mIncomeAmount;
    /**
     * 支出
     */
    @SerializedName("outAmount")
    private float mOutAmount;

    /**
     * Must mirror writeToParcel: the string first, then the two floats in the same order.
     */
    protected HistogramInfo(Parcel in) {
        mTime = in.readString();
        mIncomeAmount = in.readFloat();
        mOutAmount = in.readFloat();
    }

    public static final Creator<HistogramInfo> CREATOR = new Creator<HistogramInfo>() {
        @Override
        public HistogramInfo createFromParcel(Parcel in) {
            return new HistogramInfo(in);
        }

        @Override
        public HistogramInfo[] newArray(int size) {
            return new HistogramInfo[size];
        }
    };

    public String getTime() {
        return mTime;
    }

    public void setTime(String time) {
        mTime = time;
    }

    public float getIncomeAmount() {
        return mIncomeAmount;
    }

    /**
     * The amounts are primitive floats, so unlike the string totals in HeadInfo they have no null
     * state.
     */
    public void setIncomeAmount(float incomeAmount) {
        mIncomeAmount = incomeAmount;
    }

    public float getOutAmount() {
        return mOutAmount;
    }

    public void setOutAmount(float outAmount) {
        mOutAmount = outAmount;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
        dest.writeString(mTime);
        dest.writeFloat(mIncomeAmount);
        dest.writeFloat(mOutAmount);
    }
}
