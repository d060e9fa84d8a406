/*
 * Response model holding the Gson-mapped "msg" and "code" strings, also Parcelable so it can be
 * put in a Parcel. Parcel support is a matched pair: writeToParcel writes message then code, and
 * the protected constructor reads them back in that order.
 */
package com.vivo.wallet.appwidget.vivohttp.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class NetworkResponse implements Parcelable {
    /**
     * 消息体
     */
    @SerializedName(value = "msg")
    private String mMessage;

    /**
     * 返回码
     */
    @SerializedName(value = "code")
    private String mCode;

    public String getCode() {
        return mCode;
    }

    public void setCode(String code) {
        this.mCode = code;
    }

    public String getMessage() {
        return mMessage;
    }

    public void setMessage(String message) {
        this.mMessage = message;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        return "NetworkResponse{" +
                "mMessage='" + mMessage + '\'' +
                ", mCode='" + mCode + '\'' +
                '}';
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.mMessage);
        // Strings are read back by position, so reordering either side alone would swap message
        // and code on the receiving end.
        dest.writeString(this.mCode);
    }

    protected NetworkResponse(Parcel in) {
        this.mMessage = in.readString();
        this.mCode = in.readString();
    }

    /**
     * CREATOR rebuilds instances through the protected Parcel constructor, the only constructor
     * declared here; newArray allocates a typed array.
     */
    public static final Parcelable.Creator<NetworkResponse> CREATOR =
            new Parcelable.Creator<NetworkResponse>() {
                @Override
                public NetworkResponse createFromParcel(Parcel source) {
                    return new NetworkResponse(source);
                }

                @Override
                public NetworkResponse[] newArray(int size) {
                    return new NetworkResponse[size];
                }
            };
}
