/*
 * Carries the income and spending totals as strings from the JSON keys incomeTotal and outTotal,
 * and can be parcelled. The values are kept unparsed, so number formatting is up to the reader.
 */
package com.vivo.wallet.appwidget.bean;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

public class HeadInfo implements Parcelable {
    /**
     * 收入
     */
    @SerializedName("incomeTotal")
    private String mIncomeTotal;
    /**
     * 支出
     */
    @SerializedName("outTotal")
    private String mOutTotal;

    /**
     * Reads income, then spending, matching writeToParcel; both orders must change together.
     */
    protected HeadInfo(Parcel in) {
        mIncomeTotal = in.readString();
        mOutTotal = in.readString();
    }

    public static final Creator<HeadInfo> CREATOR = new Creator<HeadInfo>() {
        @Override
        public HeadInfo createFromParcel(Parcel in) {
            return new HeadInfo(in);
        }

        @Override
        public HeadInfo[] newArray(int size) {
            return new HeadInfo[size];
        }
    };

    public String getIncomeTotal() {
        return mIncomeTotal;
    }

    public void setIncomeTotal(String incomeTotal) {
        mIncomeTotal = incomeTotal;
    }

    public String getOutTotal() {
        return mOutTotal;
    }

    public void setOutTotal(String outTotal) {
        mOutTotal = outTotal;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
        dest.writeString(mIncomeTotal);
        dest.writeString(mOutTotal);
    }

    @NonNull
    @Override
    public String toString() {
        return "HeadInfo{" +
                "mIncomeTotal='" + mIncomeTotal + '\'' +
                ", mOutTotal='" + mOutTotal + '\'' +
                '}';
    }
}
