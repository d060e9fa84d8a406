package com.vivo.wallet.appwidget.vivohttp.model;

import com.google.gson.annotations.SerializedName;

/**
 * Base of the Gson results: the JSON "msg" and "code" fields, both kept as strings; code "0" is
 * success.
 */
public class NetworkResult {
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

    /**
     * Gson leaves this null when the JSON has no "code"; "0".equals(code) tests success and also
     * handles null.
     */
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
}
