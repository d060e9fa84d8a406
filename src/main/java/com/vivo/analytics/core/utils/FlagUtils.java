package com.vivo.analytics.core.utils;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The identifier flags by name, as {@link CommonUtils2#getFlagNames} prints them.
 */
public final class FlagUtils {
    public static final Map<String, Integer> FLAG_BITS;

    static {
        Map<String, Integer> bits = new LinkedHashMap<>();
        // Bit i is 1 << i in this order: "imei" is 1, "oaid" 16, "sn" 512. Reordering changes what
        // stored flags mean, so new names go at the end.
        String[] names = {"imei", "emmc_id", "user_id", "aaid", "oaid", "vaid", "udid", "gaid", "guid", "sn"};
        for (int i = 0; i < names.length; i++) {
            bits.put(names[i], 1 << i);
        }
        FLAG_BITS = Collections.unmodifiableMap(bits);
    }

    private FlagUtils() {
    }

    /**
     * Whether any flag named in the list (such as "[oaid,vaid,]") is set in flags.
     */
    public static boolean isFlagSet(int flags, String names) {
        // Names not in FLAG_BITS are ignored. An empty list gives false.
        for (String name : CommonUtils2.splitToList(names)) {
            Integer bit = FLAG_BITS.get(name);
            if (bit != null && (flags & bit) != 0) {
                return true;
            }
        }
        return false;
    }
}
