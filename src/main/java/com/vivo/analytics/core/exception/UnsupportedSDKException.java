/*
 * Carries just a message; being unchecked, it passes through undeclared.
 */
package com.vivo.analytics.core.exception;

public class UnsupportedSDKException extends RuntimeException {
    public UnsupportedSDKException(String message) {
        super(message);
    }
}
