/*
 * Stateless static helpers: a thread-pool size derived from the core count, readable labels for
 * mode codes and identifier bit flags, closing a stream while logging instead of throwing on
 * IOException, splitting bracketed comma lists, and formatting the current time as bytes.
 */
package com.vivo.analytics.core.utils;

import android.text.TextUtils;

import com.vivo.analytics.internal.log.Logger;

import java.io.Closeable;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 通用工具类
 */
public class CommonUtils2 {
    private static final String logTag = "CommonUtils";
    public static final int PROCESSOR_COUNT = Runtime.getRuntime().availableProcessors();
    /**
     * Core count minus one, clamped to the range 2 to 4. With 8 cores, min(7,4) gives 4. With 2
     * cores, min(1,4) gives 1, which is raised to 2. A single core also yields 2.
     */
    public static final int THREAD_POOL_SIZE = Math.max(2, Math.min(PROCESSOR_COUNT - 1, 4));

    /**
     * Only codes 101 to 104 have names; any other value maps to "unKnow".
     */
    public static String getModeName(int mode) {
        String value;
        switch (mode) {
            case 101:
                value = "trace";
                break;

            case 102:
                value = "single";
                break;

            case 103:
                value = "monitor";
                break;

            case 104:
                value = "warn";
                break;

            default:
                value = "unKnow";
        }
        return value;
    }

    /**
     * Each set bit adds its label with a trailing comma, in bit order, so flag 5 (bits 1 and 4)
     * gives "[imei,user_id,]". Zero or a negative value returns "[]". Bits above 0x200 add
     * nothing, so 1024 also gives "[]".
     */
    public static String getFlagNames(int flag) {
        if (flag <= 0) {
            return "[]";
        }
        StringBuilder sb = new StringBuilder();
        sb.append("[")
                .append((flag & 1) == 1 ? "imei," : "")
                .append((flag & 2) == 2 ? "emmc_id," : "")
                .append((flag & 4) == 4 ? "user_id," : "")
                .append((flag & 8) == 8 ? "aaid," : "")
                .append((flag & 0x10) == 16 ? "oaid," : "")
                .append((flag & 0x20) == 32 ? "vaid," : "")
                .append((flag & 0x40) == 64 ? "udid," : "")
                .append((flag & 0x80) == 128 ? "gaid," : "")
                .append((flag & 0x100) == 256 ? "guid," : "")
                .append((flag & 0x200) == 512 ? "sn," : "")
                .append("]");
        return sb.toString();
    }

    /**
     * For example, 255 gives "255[0xff]"; negatives print in two's complement, so -1 gives
     * "-1[0xffffffff]".
     */
    public static String formatWithHex(int value) {
        return value + "[0x" + Integer.toHexString(value) + "]";
    }

    /**
     * Only IOException is swallowed; a RuntimeException from close still propagates. Debug builds
     * log the stack trace, others log just the message.
     */
    public final static void closeQuietly(final Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ex) {
                if (Logger.DEBUG) {
                    Logger.warn(logTag, "closeIO Exception:", ex);
                } else {
                    Logger.warn(logTag, "closeIO Exception:" + ex.getMessage());
                }
            }
        }
    }

    public static List<String> splitToList(String str) {
        List<String> strList = new ArrayList<>();
        if (TextUtils.isEmpty(str)) {
            return strList;
        }
        // Removes spaces and square brackets but not tabs, so " [a, b,,c] " becomes "a,b,,c".
        // Splitting then yields a, b, an empty piece and c; the empty piece is skipped, giving [a,
        // b, c].
        String validStr = str.replaceAll(" |\\[|\\]", "");
        if (TextUtils.isEmpty(validStr)) {
            return strList;
        }
        // A single item without commas skips the split, so "[x]" gives [x].
        if (!validStr.contains(",")) {
            strList.add(validStr);
            return strList;
        }
        String[] param = validStr.split(",");
        if (null == param || param.length <= 0) {
            return strList;
        }
        for (String item : param) {
            if (!TextUtils.isEmpty(item)) {
                strList.add(item);
            }
        }
        return strList;
    }

    /**
     * The pattern uses the default locale and time zone, and the bytes use the default charset.
     */
    public static byte[] formatCurrentTime(long ts) {
        Date date = new Date();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String currentTime = simpleDateFormat.format(date);
        return currentTime.getBytes();
    }

}
