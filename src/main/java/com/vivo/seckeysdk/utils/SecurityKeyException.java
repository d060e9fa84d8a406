package com.vivo.seckeysdk.utils;

import com.vivo.security.JVQException;

/**
 * Error of the key-cipher SDK. It shares the security SDK's exception type, so the entry format in
 * crypto.entry can be used by both SDKs.
 */
public class SecurityKeyException extends JVQException {

    public SecurityKeyException(String message, int errorCode) {
        super(message, errorCode);
    }

    /**
     * The message becomes "error code: N".
     */
    public SecurityKeyException(int errorCode) {
        super(errorCode);
    }

    /**
     * 153 ("security key not match") means the data was made with a key version the device does
     * not hold.
     */
    public static boolean keyVersionNotMatched(int errorCode) {
        return errorCode == 153;
    }

    /**
     * True only for code 153; other errors do not call for a key update.
     */
    public boolean needUpdateKey() {
        return keyVersionNotMatched(getErrorCode());
    }
}
