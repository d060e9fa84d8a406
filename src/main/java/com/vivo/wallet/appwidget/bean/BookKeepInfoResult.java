/*
 * Adds a list of BookKeepInfo under the JSON key data to NetworkResult's fields; getData returns
 * whatever was parsed, or null if nothing was set.
 */
package com.vivo.wallet.appwidget.bean;

import com.google.gson.annotations.SerializedName;
import com.vivo.wallet.appwidget.vivohttp.model.NetworkResult;

import java.util.List;

public class BookKeepInfoResult extends NetworkResult {
    @SerializedName("data")
    private List<BookKeepInfo> mData;

    public List<BookKeepInfo> getData() {
        return mData;
    }

    public void setData(List<BookKeepInfo> data) {
        mData = data;
    }
}
