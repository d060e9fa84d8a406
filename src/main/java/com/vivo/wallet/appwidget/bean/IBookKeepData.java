/*
 * Pairs an int flag with a data string and can be parcelled. It has no JSON annotations, so it is
 * built through its public constructor or from a Parcel. The Parcel order is the int, then the
 * string.
 */
package com.vivo.wallet.appwidget.bean;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import java.util.Objects;

public class IBookKeepData implements Parcelable {
    /**
     * Set from the constructor's showDefaultPage argument; this class only stores it and returns
     * it.
     */
    private int mShowDefault;
    private String mData;

    public IBookKeepData(int showDefaultPage, String data) {
        mShowDefault = showDefaultPage;
        mData = data;
    }

    /**
     * Reads the int before the string, the same order writeToParcel uses.
     */
    protected IBookKeepData(Parcel in) {
        mShowDefault = in.readInt();
        mData = in.readString();
    }

    public static final Creator<IBookKeepData> CREATOR = new Creator<IBookKeepData>() {
        @Override
        public IBookKeepData createFromParcel(Parcel in) {
            return new IBookKeepData(in);
        }

        @Override
        public IBookKeepData[] newArray(int size) {
            return new IBookKeepData[size];
        }
    };

    public String getData() {
        return mData;
    }

    public int getShowDefault() {
        return mShowDefault;
    }

    @Override
    public int hashCode() {
        // Combines the int and the string; Objects.hash accepts a null string.
        return Objects.hash(mShowDefault, mData);
    }

    public void setData(String data) {
        mData = data;
    }

    public void setShowDefault(int isDefaultPage) {
        mShowDefault = isDefaultPage;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mShowDefault);
        dest.writeString(mData);
    }

    @NonNull
    @Override
    public String toString() {
        return "BookKeepData{" +
                "mShowDefault='" + mShowDefault + '\'' +
                ", mData='" + mData + '\'' +
                '}';
    }
}
