package com.vivo.analytics.settings;

/**
 * The collection servers of a region, one host name per channel.
 */
public interface Host {
    /**
     * Host names, one per channel; HostCache.getHost can replace any of them with a device setting
     * under that channel's key.
     */
    String getConfHost();

    String getMonitorHost();

    String getSingleImdHost();

    String getSingleDelayHost();

    String getTraceImdHost();

    String getTraceDelayHost();
}
