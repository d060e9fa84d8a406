package com.vivo.analytics.core.utils;

/**
 * The server's "noNetReport" setting: 1 turns the network check off, so that delayed reports wait
 * for wifi.
 */
public final class NetReportUtils {
    private static final int NO_NET_REPORT_ON = 1;

    private NetReportUtils() {
    }

    public static boolean isNetworkCheckEnabled(int noNetReport) {
        // Any value but 1, such as 0, keeps the network check on.
        return noNetReport != NO_NET_REPORT_ON;
    }
}
