package com.vivo.security.utils;

import android.util.Base64;

import java.security.NoSuchAlgorithmException;

import javax.crypto.KeyGenerator;

public final class AESUtils {
    private AESUtils() {
    }

    /** A new random AES key of the given bit length, as Base64 text. */
    public static String generateKey(int bits) throws NoSuchAlgorithmException {
        KeyGenerator generator = KeyGenerator.getInstance("AES");
        // bits must be a size the AES provider accepts, such as 128 or 256; other sizes throw
        // InvalidParameterException.
        generator.init(bits);
        // NO_WRAP keeps the key on one line, without a trailing newline.
        return Base64.encodeToString(generator.generateKey().getEncoded(), Base64.NO_WRAP);
    }
}
