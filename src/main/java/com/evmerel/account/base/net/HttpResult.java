package com.evmerel.account.base.net;

/**
 * http POST http return result.
 */
public class HttpResult {
    /** http return code */
    public int code;
    /** http return message */
    public String message;
    
    /** http exeception */
    public Exception exception;

    /**
     * The connection argument is ignored; message stays null.
     */
    public HttpResult(HttpConnect connection, int code, Exception exception) {
        this.code = code;
        this.exception = exception;
    }

    /**
     * The connection argument is ignored; exception stays null.
     */
    public HttpResult(HttpConnect connection, int code, String message) {
        this.code = code;
        this.message = message;
    }
}
