package com.vivo.seckeysdk.platform.utils;

import com.vivo.seckeysdk.utils.SecurityKeyException;

/** Outcome of a key request: the key data on success, the error otherwise. */
public final class KeyResponse {
    private final byte[] keys;
    private final SecurityKeyException error;

    public KeyResponse(byte[] keys) {
        // A response built from keys always counts as success, even when keys is null.
        this.keys = keys;
        this.error = null;
    }

    public KeyResponse(SecurityKeyException error) {
        this.keys = null;
        // One built from an error never carries keys; a null error would count as success.
        this.error = error;
    }

    public boolean isSuccess() {
        return error == null;
    }

    public SecurityKeyException getError() {
        return error;
    }

    public byte[] getKeys() {
        return keys;
    }
}
