package com.vivo.md5;

import android.content.Context;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.List;

/**
 * Stand-in for the vendor's native request signer, which no registry serves: the signature is
 * the hex MD5 of the values joined in order, URL-encoded as the native one hands it back.
 */
public final class Wave {
    private Wave() {
    }

    public static String getM2ForPost(Context context, List<String> values) throws Exception {
        StringBuilder joined = new StringBuilder();
        for (String value : values) {
            joined.append(value);
        }
        byte[] digest = MessageDigest.getInstance("MD5").digest(joined.toString().getBytes(StandardCharsets.UTF_8));
        StringBuilder hex = new StringBuilder();
        for (byte b : digest) {
            hex.append(String.format("%02x", b));
        }
        return URLEncoder.encode(hex.toString(), "utf-8");
    }
}
