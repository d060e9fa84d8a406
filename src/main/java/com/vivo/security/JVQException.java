package com.vivo.security;

/**
 * Error of the security SDK: a message and a numeric error code (501 bad input, 503 not
 * initialised, 520 cipher failure, ...).
 */
public class JVQException extends Exception {
    private final int errorCode;

    public JVQException(String message, int errorCode) {
        super(message);
        this.errorCode = errorCode;
    }

    public JVQException(int errorCode) {
        // Example: code 520 gives the message "error code: 520".
        this("error code: " + errorCode, errorCode);
    }

    public int getErrorCode() {
        return errorCode;
    }
}
