package com.vivo.seckeysdk.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * Process-wide settings of the cipher SDK. userConfigs records the settings made through the
 * setters, keyed by the setter's name.
 */
public final class SDKCipherConfig {
    /**
     * Only setCurrentProtectionMode writes here, under its own name; each call overwrites that
     * entry.
     */
    public static final Map<String, String> userConfigs = new HashMap<>();
    /** Whether the key server's answer may be reused, and for how long (ms). */
    public static boolean cacheUpdateKeyResponse = false;
    public static long cacheResponseMaxTime = 0L;

    private static int currentProtectionMode = SecurityLevelProtocolPackage.ProtectionThreadMode.NONE.ordinal();
    private static String securityModeDetail = "";
    /**
     * -1 until setSecurityMode is called, which does not record itself in userConfigs.
     */
    private static int securityMode = -1;

    private SDKCipherConfig() {
    }

    public static synchronized void setCurrentProtectionMode(int mode) {
        currentProtectionMode = mode;
        userConfigs.put("setCurrentProtectionMode", String.valueOf(mode));
    }

    public static synchronized void setSecurityMode(String detail, int mode) {
        securityModeDetail = detail;
        securityMode = mode;
    }
}
