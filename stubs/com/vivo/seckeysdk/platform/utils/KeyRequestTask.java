package com.vivo.seckeysdk.platform.utils;

import com.vivo.seckeysdk.utils.SecurityKeyException;

import java.util.Locale;
import java.util.concurrent.Callable;

/**
 * Stand-in for the client of the vendor key server, which cannot be reached from here: every
 * request is answered with "network is not Available" (157), so the platform cipher keeps its
 * current keys and takes its own fallbacks.
 */
public final class KeyRequestTask implements Callable<KeyResponse> {
    public KeyRequestTask(CipherState state, String query, String url, boolean updateAll, boolean cacheResponse, long cacheMaxTime) {
    }

    public static boolean isSupportedRegion(String region) {
        return region != null;
    }

    public static String toCountryCode(String region) {
        return region == null ? "" : region.toUpperCase(Locale.ROOT);
    }

    @Override
    public KeyResponse call() {
        return new KeyResponse(new SecurityKeyException("network is not Available", 157));
    }
}
