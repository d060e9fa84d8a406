/*
 * An unchecked exception that holds only a message, so callers need not declare it.
 */
package com.vivo.analytics.core.exception;

public class CipherException extends RuntimeException {
    public CipherException(String message) {
        super(message);
    }
}
