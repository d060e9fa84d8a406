/*
 * Builds the HTTPS endpoints for config queries, monitoring and four report channels, choosing a
 * Host implementation from the SDK build flags and a KeyNames set from the same oversea flag.
 * Construction picks the host, checks it against the region the device reports, then calls
 * HostCache.init; afterwards each get*Host method passes a key name and the built-in host name to
 * HostCache.getHost. Each resolve*Url method returns a non-empty caller URL unchanged and
 * otherwise fills the looked-up host into its format string.
 */
package com.vivo.analytics.settings;

import android.content.Context;
import android.text.TextUtils;

import com.vivo.analytics.core.exception.UnsupportedSDKException;
import com.vivo.analytics.core.utils.DeviceUtil;
import com.vivo.analytics.core.utils.DeviceProperties;
import com.vivo.analytics.event.PrivacyHelper;
import com.vivo.analytics.internal.log.Logger;
import com.vivo.analytics.internal.settings.host.DomesticHost;
import com.vivo.analytics.internal.settings.host.IndiaHost;
import com.vivo.analytics.internal.settings.host.OverseasHost;
import com.vivo.analytics.internal.settings.host.SecondaryOverseasHost;

public final class UrlBuilder {
    //region provides
    private static final String PROTOCOL_PREFIX = "https://";

    /**
     * Each format has a single %s for a bare host name; the scheme and path come from the format,
     * so a host value must not carry its own scheme or path or they would appear twice.
     */
    private static final String CONF_QUERY_FORMAT = PROTOCOL_PREFIX + "%s/conf/query";
    private static final String REPORT_SINGLE_IMD_FORMAT = PROTOCOL_PREFIX + "%s/client/upload/reportSingleImd";
    private static final String REPORT_SINGLE_DELAY_FORMAT = PROTOCOL_PREFIX + "%s/client/upload/reportSingleDelay";
    private static final String REPORT_TRACE_IMD_FORMAT = PROTOCOL_PREFIX + "%s/client/upload/reportTraceImd";
    private static final String REPORT_TRACE_DELAY_FORMAT = PROTOCOL_PREFIX + "%s/client/upload/reportTraceDelay";
    private static final String REPORT_MONITOR_FORMAT = PROTOCOL_PREFIX + "%s/client/upload/reportMonitor";
    //endregion provides

    private final Host hostNames;
    /**
     * This initializer runs before the constructor body, so the key set is fixed by
     * PrivacyHelper.isOverseaSdk at construction, before any host lookup.
     */
    private final KeyNames keyNames = createKeyNames();

    /**
     * Order matters: hostNames must be chosen before verifyHostClass inspects it, and HostCache is
     * initialized before the constructor returns, so every later get*Host call reaches an
     * initialized cache.
     */
    public UrlBuilder(Context context) {
        this.hostNames = selectHostProvider(context);
        verifyHostClass(context, hostNames);
        HostCache.getInstance().init(context);
    }

    private KeyNames createKeyNames() {
        return (!PrivacyHelper.isOverseaSdk()) ?
                new DefaultKeyNames() :
                new V2KeyNames();
    }

    /**
     * Pairs the built-in config host with the config key and returns whatever HostCache.getHost
     * gives for that pair; the other get*Host methods follow the same pattern with their own host
     * and key.
     */
    public String getConfQueryHost() {
        String hostName = hostNames.getConfHost();
        String keyName = keyNames.getCfgKey();
        return HostCache.getInstance().getHost(keyName, hostName);
    }

    public String getMonitorHost() {
        String hostName = hostNames.getMonitorHost();
        String keyName = keyNames.getMonitorKey();
        return HostCache.getInstance().getHost(keyName, hostName);
    }

    public String getSingleDelayHost() {
        String hostName = hostNames.getSingleDelayHost();
        String keyName = keyNames.getOnRtKey();
        return HostCache.getInstance().getHost(keyName, hostName);
    }

    public String getSingleImdHost() {
        String hostName = hostNames.getSingleImdHost();
        String keyName = keyNames.getOrtKey();
        return HostCache.getInstance().getHost(keyName, hostName);
    }

    public String getTraceDelayHost() {
        String hostName = hostNames.getTraceDelayHost();
        String keyName = keyNames.getPnrtKey();
        return HostCache.getInstance().getHost(keyName, hostName);
    }

    public String getTraceImdHost() {
        String hostName = hostNames.getTraceImdHost();
        String keyName = keyNames.getPrtKey();
        return HostCache.getInstance().getHost(keyName, hostName);
    }

    /**
     * getConfQueryHost runs on every call, before the url check; only a null or empty url makes
     * its result part of the answer, and the same holds for each resolve method below.
     */
    public String resolveConfQueryUrl(String url) {
        String hostName = getConfQueryHost();
        return !TextUtils.isEmpty(url) ? url :
                String.format(CONF_QUERY_FORMAT, hostName); // 拼装url的结果
    }

    public String resolveMonitorUrl(String url) {
        String hostName = getMonitorHost();
        return !TextUtils.isEmpty(url) ? url :
                String.format(REPORT_MONITOR_FORMAT, hostName);
    }

    public String resolveSingleDelayUrl(String url) {
        String hostName = getSingleDelayHost();
        return !TextUtils.isEmpty(url) ? url :
                String.format(REPORT_SINGLE_DELAY_FORMAT, hostName);
    }

    public String resolveSingleImdUrl(String url) {
        String hostName = getSingleImdHost();
        return !TextUtils.isEmpty(url) ? url :
                String.format(REPORT_SINGLE_IMD_FORMAT, hostName);
    }

    public String resolveTraceDelayUrl(String url) {
        String hostName = getTraceDelayHost();
        return !TextUtils.isEmpty(url) ? url :
                String.format(REPORT_TRACE_DELAY_FORMAT, hostName);
    }

    public String resolveTraceImdUrl(String url) {
        String hostName = getTraceImdHost();
        return !TextUtils.isEmpty(url) ? url :
                String.format(REPORT_TRACE_IMD_FORMAT, hostName);
    }

    /**
     * 1)vivo海外且应用集成的是内销SDK
     * 2)vivo国内且集成的是外销SDK
     */
    private void verifyHostClass(Context context, Host host) {
        if (Logger.isDebug) {
            Logger.info("Url", "vivo phone manufacturer:" + DeviceProperties.getManufacturer());
        }
        // Only devices with DeviceProperties.IS_VIVO set are checked; on any other device every
        // Host passes.
        if (!DeviceProperties.IS_VIVO) {
            return; // 非vivo设备，不需要检查地址
        }
        // 根据设备所在区域确定应使用的地址类型
        Class<?> shouldUsedHost;
        // The expected class follows the device, not the SDK flags: a domestic device expects
        // DomesticHost, and an overseas one expects IndiaHost when isIndia, SecondaryOverseasHost
        // when isRussia, otherwise OverseasHost.
        if (!DeviceProperties.OVERSEAS) {
            shouldUsedHost = DomesticHost.class;
        } else {
            if (DeviceProperties.isIndia(context)) {
                shouldUsedHost = IndiaHost.class;
            } else if (DeviceProperties.isRussia(context)) {
                shouldUsedHost = SecondaryOverseasHost.class;
            } else {
                // 其他海外地区默认认为是主海外
                shouldUsedHost = OverseasHost.class;
            }
        }
        if (Logger.isDebug) {
            Logger.info("Url", "checkHostName shouldUsedHost: " + shouldUsedHost.getName()
                    + ", currentHost: " + host.getClass().getName());
        }
        // isInstance also accepts subclasses of the expected class. A mismatch throws
        // UnsupportedSDKException only when both Logger.isDebug and Logger.isStrict are true;
        // otherwise it is logged and construction continues with the chosen host.
        if (!shouldUsedHost.isInstance(host)) {
            final String errorMsg = "当前接入的SDK版本不正确，请根据版本说明检查SDK类型是否匹配（共分为内销、普通外销、印度三种类型）";
            if (Logger.isDebug && Logger.isStrict) {
                throw new UnsupportedSDKException(errorMsg);
            } else {
                Logger.error("VivoData.Url", errorMsg);
            }
        }
    }

    /**
     * Picks by SDK flags: an oversea SDK gives IndiaHost for an India product, else
     * SecondaryOverseasHost when the device isRussia, else OverseasHost; a domestic SDK gives
     * DomesticHost built with the tablet flag. India here comes from the product flag while
     * verifyHostClass uses the device's isIndia, so the two checks can disagree and report the
     * mismatch.
     */
    private Host selectHostProvider(Context context) {
        if (Logger.isDebug) {
            Logger.info("Url", "prop oversea: " + DeviceProperties.OVERSEAS
                    + ", country code: " + DeviceProperties.getCountryCode(context)
                    + ", isIndiaProduct: " + PrivacyHelper.isIndiaProduct()
                    + ", protocolType: 1");
        }
        Host host;
        if (PrivacyHelper.isOverseaSdk()) {
            if (PrivacyHelper.isIndiaProduct()) {
                // 海外， 且是印度产品
                host = new IndiaHost();
            } else {
                if (DeviceProperties.isRussia(context)) {
                    host = new SecondaryOverseasHost();
                } else {
                    host = new OverseasHost();
                }
            }
        } else {
            // 国内版本
            host = new DomesticHost(DeviceUtil.isTablet());
        }
        if (Logger.isDebug) {
            Logger.info("Url", "hostName:" + host.getClass().getSimpleName());
        }
        return host;
    }

    /**
     * One key per endpoint, each passed to HostCache.getHost: cfg for the config query, monitor
     * for monitoring, onrt for single delay, ort for single immediate, pnrt for trace delay and
     * prt for trace immediate.
     */
    private interface KeyNames {
        String getOnRtKey();

        String getCfgKey();

        String getOrtKey();

        String getMonitorKey();

        String getPnrtKey();

        String getPrtKey();
    }

    /**
     * Used for an oversea SDK; each key differs from its DefaultKeyNames counterpart by the extra
     * _2 segment, so the two builds never look up the same key.
     */
    private static class V2KeyNames implements KeyNames {
        @Override
        public String getOnRtKey() {
            return "com.vivo.analytics_2_onrt_key";
        }

        @Override
        public String getCfgKey() {
            return "com.vivo.analytics_2_cfg_key";
        }

        @Override
        public String getOrtKey() {
            return "com.vivo.analytics_2_ort_key";
        }

        @Override
        public String getMonitorKey() {
            return "com.vivo.analytics_2_monitor_key";
        }

        @Override
        public String getPnrtKey() {
            return "com.vivo.analytics_2_pnrt_key";
        }

        @Override
        public String getPrtKey() {
            return "com.vivo.analytics_2_prt_key";
        }
    }

    /**
     * Used whenever PrivacyHelper.isOverseaSdk returns false.
     */
    private static class DefaultKeyNames implements KeyNames {

        @Override
        public String getOnRtKey() {
            return "com.vivo.analytics_onrt_key";
        }

        @Override
        public String getCfgKey() {
            return "com.vivo.analytics_cfg_key";
        }

        @Override
        public String getOrtKey() {
            return "com.vivo.analytics_ort_key";
        }

        @Override
        public String getMonitorKey() {
            return "com.vivo.analytics_monitor_key";
        }

        @Override
        public String getPnrtKey() {
            return "com.vivo.analytics_pnrt_key";
        }

        @Override
        public String getPrtKey() {
            return "com.vivo.analytics_prt_key";
        }
    }
}
