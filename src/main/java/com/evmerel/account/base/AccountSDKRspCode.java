package com.evmerel.account.base;

/**
 * Result code handed to the SDK's listeners with a message, or with the exception that caused a
 * failure.
 */
public class AccountSDKRspCode {
    public final int code;
    public final String msg;

    public AccountSDKRspCode(int code, String msg) {
        this.code = code;
        this.msg = msg;
    }

    public AccountSDKRspCode(int code, Exception e) {
        // String.valueOf gives "null" for a null exception and otherwise its toString.
        this(code, String.valueOf(e));
    }
}
