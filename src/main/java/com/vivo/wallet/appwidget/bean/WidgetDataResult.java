/*
 * Parsed response for the widget chart: NetworkResponse's fields plus a Data object under the JSON
 * key data. Data holds a headline HeadInfo and a detailList of HistogramInfo. Both the outer class
 * and Data are Parcelable. The outer class writes the parent's fields first and then Data, and
 * reads them back in the same order; Data writes the HeadInfo, then the typed histogram list.
 */
package com.vivo.wallet.appwidget.bean;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;
import com.vivo.wallet.appwidget.vivohttp.model.NetworkResponse;

import java.util.List;

public class WidgetDataResult extends NetworkResponse {
    @SerializedName("data")
    private Data mData;

    protected WidgetDataResult(Parcel in) {
        // super(in) must run first so the parent's fields are consumed before Data is read;
        // readParcelable uses Data's class loader to find its CREATOR.
        super(in);
        mData = in.readParcelable(Data.class.getClassLoader());
    }

    public static final Creator<WidgetDataResult> CREATOR = new Creator<WidgetDataResult>() {
        @Override
        public WidgetDataResult createFromParcel(Parcel in) {
            return new WidgetDataResult(in);
        }

        @Override
        public WidgetDataResult[] newArray(int size) {
            return new WidgetDataResult[size];
        }
    };

    public Data getData() {
        return mData;
    }

    public void setData(Data data) {
        mData = data;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Parent fields first, matching the order the constructor reads them.
        super.writeToParcel(dest, flags);
        dest.writeParcelable(mData, flags);
    }

    public static class Data implements Parcelable {
        @SerializedName("headline")
        private HeadInfo mHeadInfo;
        @SerializedName("detailList")
        private List<HistogramInfo> mHistogramInfoList;

        protected Data(Parcel in) {
            mHeadInfo = in.readParcelable(HeadInfo.class.getClassLoader());
            // Each element is rebuilt through HistogramInfo.CREATOR; a list written as null comes
            // back as null.
            mHistogramInfoList = in.createTypedArrayList(HistogramInfo.CREATOR);
        }

        public static final Creator<Data> CREATOR = new Creator<Data>() {
            @Override
            public Data createFromParcel(Parcel in) {
                return new Data(in);
            }

            @Override
            public Data[] newArray(int size) {
                return new Data[size];
            }
        };

        public HeadInfo getHeadInfo() {
            return mHeadInfo;
        }

        public void setHeadInfo(HeadInfo headInfo) {
            mHeadInfo = headInfo;
        }

        public List<HistogramInfo> getHistogramInfoList() {
            return mHistogramInfoList;
        }

        public void setHistogramInfoList(List<HistogramInfo> histogramInfoList) {
            mHistogramInfoList = histogramInfoList;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(@NonNull Parcel dest, int flags) {
            dest.writeParcelable(mHeadInfo, flags);
            // writeTypedList writes each element through its own writeToParcel; the order here
            // must match Data(Parcel).
            dest.writeTypedList(mHistogramInfoList);
        }
    }
}
