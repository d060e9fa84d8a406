package com.vivo.analytics.internal.settings.host;

import com.vivo.analytics.settings.Host;

/**
 * The servers of one region. The project does not name the real hosts, so each region has a
 * reserved placeholder name (".invalid" never resolves); an app or device points the channels at
 * its servers through the Config URLs, the manifest meta-data or the host overrides (HostCache).
 */
abstract class RegionHost implements Host {
    /**
     * Every getter returns this one name, so all six channels of a region go to the same host
     * unless overridden.
     */
    private final String host;

    RegionHost(String host) {
        this.host = host;
    }

    @Override
    public String getConfHost() {
        return host;
    }

    @Override
    public String getMonitorHost() {
        return host;
    }

    @Override
    public String getSingleImdHost() {
        return host;
    }

    @Override
    public String getSingleDelayHost() {
        return host;
    }

    @Override
    public String getTraceImdHost() {
        return host;
    }

    @Override
    public String getTraceDelayHost() {
        return host;
    }
}
