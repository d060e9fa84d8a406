/*
 * Holds one page's title and spending amount as strings, read from the JSON keys title and
 * expenditure and passed between components as a Parcelable. The Parcel order is title then
 * amount, in both writeToParcel and the Parcel constructor. Equality and the hash both use the two
 * fields, so two infos with the same title and amount are equal.
 */
package com.vivo.wallet.appwidget.bean;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.Objects;

public class BookKeepInfo implements Parcelable {
    @SerializedName("title")
    private String mTitle;
    @SerializedName("expenditure")
    private String mExpendAmount;

    /**
     * Reads the fields in the order writeToParcel writes them; changing one order without the
     * other swaps the two values.
     */
    protected BookKeepInfo(Parcel in) {
        mTitle = in.readString();
        mExpendAmount = in.readString();
    }

    public static final Creator<BookKeepInfo> CREATOR = new Creator<BookKeepInfo>() {
        @Override
        public BookKeepInfo createFromParcel(Parcel in) {
            return new BookKeepInfo(in);
        }

        @Override
        public BookKeepInfo[] newArray(int size) {
            return new BookKeepInfo[size];
        }
    };

    /**
     * Returned as a raw string; the adapter converts it to a number before formatting it.
     */
    public String getExpendAmount() {
        return mExpendAmount;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setExpendAmount(String expendAmount) {
        mExpendAmount = expendAmount;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mTitle);
        dest.writeString(mExpendAmount);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }

        BookKeepInfo info = (BookKeepInfo) obj;
        return Objects.equals(mTitle, info.mTitle) && Objects.equals(mExpendAmount, info.mExpendAmount);
    }

    @Override
    public int hashCode() {
        // Uses the same two fields as equals, so equal objects get equal hashes.
        return Objects.hash(mTitle, mExpendAmount);
    }

    @Override
    public String toString() {
        return "BookKeepInfo{" +
            "mTitle='" + mTitle + '\'' +
            ", mExpendAmount='" + mExpendAmount + '\'' +
            '}';
    }
}
