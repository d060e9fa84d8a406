/*
 * A message-only RuntimeException, thrown without any throws clause being needed.
 */
package com.vivo.analytics.core.exception;

public class UnsupportedException extends RuntimeException {
    public UnsupportedException(String message) {
        super(message);
    }
}
