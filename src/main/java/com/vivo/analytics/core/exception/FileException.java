/*
 * Unchecked exception with a message only; no cause or code is kept.
 */
package com.vivo.analytics.core.exception;

public class FileException extends RuntimeException {
    public FileException(String message) {
        super(message);
    }
}
