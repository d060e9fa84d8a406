package com.vivo.analytics.core.exception;

/**
 * A failed HTTP exchange. The code says how it failed; callers report it as 200 + code.
 */
public class HttpException extends Exception {
    /** The connection or the exchange failed. */
    public static final int CODE_IO = 1;
    /** The exchange timed out. */
    public static final int CODE_TIMEOUT = 2;
    /** The server answered with an HTTP status other than 2xx. */
    public static final int CODE_HTTP_STATUS = 3;

    /**
     * One of the CODE_ values. A timeout is reported as 200 + 2 = 202.
     */
    private final int code;

    /**
     * Checked, unlike the other exceptions of the SDK, so callers must handle it.
     */
    public HttpException(int code, String message, Throwable cause) {
        super(message, cause);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
