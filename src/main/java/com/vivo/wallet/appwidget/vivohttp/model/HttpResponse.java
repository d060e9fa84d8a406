/*
 * Response model that adds a Gson-mapped "data" string to NetworkResult and can be passed in a
 * Parcel. writeToParcel and the Parcel constructor must handle the same fields in the same order,
 * currently mData alone.
 */
package com.vivo.wallet.appwidget.vivohttp.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class HttpResponse extends NetworkResult implements Parcelable {

    @SerializedName(value = "data")
    private String mData;

    public String getData() {
        return mData;
    }

    public void setData(String data) {
        this.mData = data;
    }

    @Override
    public String toString() {
        return "HttpResponse{" +
                "mData='" + mData + '\'' +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.mData);
    }

    public HttpResponse() {
    }

    protected HttpResponse(Parcel in) {
        this.mData = in.readString();
    }

    /**
     * Android looks up this static CREATOR field by name when unparcelling; it rebuilds through
     * the Parcel constructor, and newArray allocates a typed array.
     */
    public static final Parcelable.Creator<HttpResponse> CREATOR =
            new Parcelable.Creator<HttpResponse>() {
                @Override
                public HttpResponse createFromParcel(Parcel source) {
                    return new HttpResponse(source);
                }

                @Override
                public HttpResponse[] newArray(int size) {
                    return new HttpResponse[size];
                }
            };
}
