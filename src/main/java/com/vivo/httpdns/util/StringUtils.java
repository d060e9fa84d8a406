package com.vivo.httpdns.util;

import android.text.TextUtils;

public class StringUtils {

    /**
     * Splits a comma-separated list, trimming each entry; null or empty gives an empty array.
     */
    public static String[] toArray(String str) {
        if (TextUtils.isEmpty(str)) {
            return new String[0];
        }
        // Trailing empty entries are dropped, inner ones kept: "a, ,b," gives ["a", "", "b"].
        String[] items = str.split(",");
        for (int i = 0; i < items.length; i++) {
            items[i] = items[i].trim();
        }
        return items;
    }
}
