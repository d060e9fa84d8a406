/*
 * Holds one app's analytics reporting settings and combines them with two outside Config objects:
 * the app-level appConfig, which mergeConfig fills, and the SDK-level sdkConfig, which applyConfig
 * replaces. Most getters either clamp a stored field to a range or fall back in a fixed order,
 * stored field first, then appConfig, then sdkConfig or urlProvider. Event rules arrive as a JSON
 * array in eventsJson, are parsed into a map keyed by event id, and are attached to events by
 * addEventConfig. Out-of-range stored values can be written to a ConfigWarnReporter, and a per-app
 * Reporter is flushed or queried on demand.
 */
package com.vivo.analytics.settings;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.vivo.analytics.config.AppIdConfig;
import com.vivo.analytics.config.Config;
import com.vivo.analytics.core.event.Event;
import com.vivo.analytics.core.event.EventHelper;
import com.vivo.analytics.core.utils.DeviceStateUtils;
import com.vivo.analytics.core.utils.DeviceUtil;
import com.vivo.analytics.core.utils.FlagUtils;
import com.vivo.analytics.core.utils.JsonUtils;
import com.vivo.analytics.core.utils.NetReportUtils;
import com.vivo.analytics.core.utils.ProcessInfo;
import com.vivo.analytics.core.utils.TimeUtils;
import com.vivo.analytics.internal.AppConfigHolder;
import com.vivo.analytics.internal.log.Logger;
import com.vivo.analytics.warn.ConfigWarnHelper;
import com.vivo.analytics.internal.params.EventSettings;
import com.vivo.analytics.event.BaseConfig;
import com.vivo.analytics.event.ConfigKey;
import com.vivo.analytics.event.ConfigName;
import com.vivo.analytics.event.PrivacyHelper;

import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@ConfigName("vivo-data-config")
public final class AnalyticsConfig extends BaseConfig implements ConfigObserver {

    /**
     * 任意网络上报
     */
    public static final int NETWORK_AUTO = 0;

    /**
     * 仅WIFI上报
     */
    public static final int NETWORK_WIFI = 1;

    /**
     * 未配置联网类型
     */
    public static final int NETWORK_DEFAULT = -1;

    /**
     * FLAG_OFF and FLAG_ON are compared with imdMerge, the app's merge setting and
     * paramForbidCache; IMD_MERGE_BOTH is a third value for the merge settings that defers to the
     * other side.
     */
    public final static int FLAG_OFF = 0;

    public final static int FLAG_ON = 1;

    /**
     * Only SWITCH_ON is tested, in isRetryEnabled, so any retry value other than 1 counts as off.
     */
    public final static int SWITCH_OFF = 0;

    /**
     * 默认重试开关
     */
    public final static int SWITCH_ON = 1;

    /**
     * 默认imdMerge的值
     */
    public static final int IMD_MERGE_BOTH = 2;

    /**
     * Supplies the name-to-bit map read by parseParamForbidBits and the per-mode setting lookup
     * used by isParamForbidden.
     */
    private final EventSettings paramProvider;

    /**
     * 获取实时伴随上报是否禁用
     *
     * @return forbid 禁用标记
     */
    public boolean isForbid() {
        return forbid;
    }

    /**
     * 设置实时伴随上报是否禁用
     *
     * @param forbid 禁用标记
     */
    AnalyticsConfig setForbid(boolean forbid) {
        this.forbid = forbid;
        return this;
    }

    /**
     * 获取可用的设备标识掩码(已去除被禁用的参数)
     *
     * @return 标识掩码
     */
    public int getIdentifiersMask() {
        int allIdentifiersFlag = 0;
        if (null != this.appConfig) {
            // The region picks which appConfig bitset is read and which bits are always cleared:
            // 0x78 overseas, 0x180 otherwise.
            if (isOversea()) {
                allIdentifiersFlag = appConfig.getOverseaIdentifiers() & ~0x78;
            } else {
                allIdentifiersFlag = appConfig.getIdentifiers() & ~0x180;
            }
        }
        // Bits named in param-forbid are then removed. Example overseas: identifiers 0xFF gives
        // 0xFF & ~0x78 = 0x87, and paramForbidBits 0x81 leaves 0x06. With no appConfig the result
        // is 0.
        allIdentifiersFlag = ~paramForbidBits & allIdentifiersFlag;
        return allIdentifiersFlag;
    }

    /**
     * 获取是否开启混合上报
     *
     * @return 是否开启混合上报
     */
    public boolean isImdMergeEnabled() {
        // A missing appConfig counts as FLAG_OFF on the app side, but in that case only imdMerge
        // is consulted, so the default imdMerge of 2 yields false.
        int systemImdMergeReportEnable = null == appConfig ? FLAG_OFF : appConfig.isImdMergeReportEnable();
        if (null == appConfig) {
            /**
             * SDK内部信息记录了混合还是分离
             */
            return (FLAG_ON == imdMerge);
        } else {

            /**
             * imdMerge为2时以系统设置为准；系统设置为2时以imdMerge为准；否则两者都须开启
             */
            if (IMD_MERGE_BOTH == imdMerge) {
                return systemImdMergeReportEnable == FLAG_ON;
            } else if (IMD_MERGE_BOTH == systemImdMergeReportEnable) {
                return imdMerge == FLAG_ON;
            } else {
                // Neither side defers, so both must be FLAG_ON. Examples: imdMerge 1 with app 0
                // gives false; imdMerge 2 with app 1 gives true (first branch); both 2 gives
                // false, because the first branch needs the app value to be 1.
                return (imdMerge == FLAG_ON && systemImdMergeReportEnable == FLAG_ON);
            }
        }
    }

    /**
     * 获取发送延时报的间隔时间
     *
     * @return 间隔时间
     */
    public long getDelayMillis() {
        // A negative delay falls back to 3 minutes. Zero is kept and gives 0 ms. Example: delay 5
        // becomes 300000 ms.
        long dely = delay < 0 ? 3L : delay;
        return TimeUnit.MINUTES.toMillis(dely);
    }

    /**
     * 获取延时上报的随机延迟(最多30分钟)
     *
     * @return 随机延迟毫秒数
     */
    public int getDelayRandomMillis() {
        // Clamped to 0..30 minutes. Example: 45 becomes 30, so the result is drawn from 0..1799999
        // ms. The <= 0 guard is needed because Random.nextInt rejects a bound of 0.
        long minutes = delayRandom;
        if (minutes < 0) {
            minutes = 0;
        } else if (minutes > 30) {
            minutes = 30;
        }
        return minutes <= 0 ? 0 : new Random().nextInt((int) TimeUnit.MINUTES.toMillis(minutes));
    }

    /**
     * 设置延时上报的随机延迟
     */
    public AnalyticsConfig setDelayRandom(int delayRandom) {
        this.delayRandom = delayRandom;
        return this;
    }

    /**
     * 获取重试开关
     *
     * @return retry 开关
     */
    public boolean isRetryEnabled() {
        return retry == SWITCH_ON;
    }

    /**
     * 获取延时上报的联网条件
     *
     * @return 网络类型
     */
    public int getDelayNetType() {
        // The stored type counts only after a recorded update (lastUpdateTime > 0) and only when
        // it is 0 or 1. Otherwise a wifi-only flag on appConfig, then on sdkConfig, forces
        // NETWORK_WIFI. Example: lastUpdateTime 0, delayNetType 0 and a wifi-only appConfig still
        // give NETWORK_WIFI.
        if (lastUpdateTime > 0) {
            if (delayNetType == NETWORK_AUTO || delayNetType == NETWORK_WIFI) {
                return delayNetType;
            }
        }
        if (null != appConfig && appConfig.isOnlyWifiReport()) {
            return NETWORK_WIFI;
        }
        if (null != sdkConfig && sdkConfig.isOnlyWifiReport()) {
            return NETWORK_WIFI;
        }
        return NETWORK_AUTO;
    }

    /**
     * 设置延时上报的联网条件
     */
    public AnalyticsConfig setDelayNetType(int delayNetType) {
        this.delayNetType = delayNetType;
        return this;
    }

    /**
     * 获取最大上报数，超出1-100时取100
     *
     * @return maxUpSize 记录数据
     */
    public int getUpSize() {
        // Examples: 0 or 150 give 100, while 50 stays 50.
        return (upSize <= 0 || upSize > 100) ? 100 : upSize;
    }

    /**
     * 设置最大上报数
     *
     * @param upSize 记录数据
     */
    public AnalyticsConfig setUpSize(int upSize) {
        this.upSize = upSize;
        return this;
    }

    /**
     * 设置重试次数
     */
    public AnalyticsConfig setRtyCount(int rtyCount) {
        this.rtyCount = rtyCount;
        return this;
    }

    /**
     * 获取重试次数
     *
     * @return rtyCount 记录数据
     */
    public int getRtyCount() {
        return rtyCount;
    }

    /**
     * 设置轮询次数
     */
    private void setRtyTimes(int rtyTimes) {
        this.rtyTimes = rtyTimes;
    }

    /**
     * 使用轮询配置更新轮询次数
     */
    public AnalyticsConfig updateRtyTimes(int rtyTimes) {
        setRtyTimes(rtyTimes);
        return this;
    }

    /**
     * 获取使用轮询配置轮询次数
     */
    public int getRtyTimes() {
        return rtyTimes;
    }

    /**
     * 设置延时配置
     */
    public AnalyticsConfig setDelay(int delay) {
        this.delay = delay;
        return this;
    }

    /**
     * 获取规则上报大小，超出1000-10000时取3000
     *
     * @return maxSize 上报数据大小
     */
    public int getMaxSize() {
        // The range is inclusive. Example: 500 or 10001 give 3000, while 1000 and 10000 are kept.
        return (maxSize < 1000 || maxSize > 10000) ? 3000 : maxSize;
    }

    /**
     * 设置规则上报大小
     *
     * @param maxSize 上报数据大小
     */
    public AnalyticsConfig setMaxSize(int maxSize) {
        this.maxSize = maxSize;
        return this;
    }

    /**
     * 获取规则上报联网类型
     *
     * @return 网络类型
     */
    public int getNetType() {
        // Resolved in the same order as getDelayNetType, but from the netType field.
        if (lastUpdateTime > 0) {
            if (netType == NETWORK_AUTO || netType == NETWORK_WIFI) {
                return netType;
            }
        }
        if (null != appConfig && appConfig.isOnlyWifiReport()) {
            return NETWORK_WIFI;
        }
        if (null != sdkConfig && sdkConfig.isOnlyWifiReport()) {
            return NETWORK_WIFI;
        }
        return NETWORK_AUTO;
    }

    /**
     * 设置规则上报联网类型
     *
     * @param netType 联网类型
     */
    public AnalyticsConfig setNetType(int netType) {
        this.netType = netType;
        return this;
    }

    /**
     * 获取是否加密
     *
     * @return 是否加密
     */
    public boolean isEncryptEnable() {
        // Only appConfig can turn encryption on; without it the result is false.
        if (null != appConfig) {
            return appConfig.isEncryptEnable();
        }
        return false;
    }

    /**
     * All three levels must agree. The local flag is checked first, and a null sdkConfig or
     * appConfig does not veto.
     */
    public boolean isUseSessionTickets() {
        if (!sessionTickets) {
            return false;
        }
        if (sdkConfig != null && !sdkConfig.isUseSessionTickets()) {
            return false;
        }
        if (appConfig != null && !appConfig.isUseSessionTickets()) {
            return false;
        }
        return true;
    }

    AnalyticsConfig setSessionTickets(boolean sessionTickets) {
        this.sessionTickets = sessionTickets;
        return this;
    }

    /**
     * 获取数据有效期，小于3天时取默认值
     *
     * @return dataExpiration 上报数据
     */
    public long getDataExpiration() {
        // Values under three days, including 0 and negatives, are replaced by
        // ConfigDefaults.DATA_EXPIRATION. Example: 2 days gives the default, 7 days is kept.
        return (dataExpiration < TimeUnit.DAYS.toMillis(3)) ? ConfigDefaults.DATA_EXPIRATION : dataExpiration;
    }

    /**
     * 设置数据有效期
     *
     * @param dataExpiration 上报数据
     */
    public AnalyticsConfig setDataExpiration(long dataExpiration) {
        this.dataExpiration = dataExpiration;
        return this;
    }

    public AnalyticsConfig setRetry(int retry) {
        this.retry = retry;
        return this;
    }

    /**
     * 获取SDK上报开关
     *
     * @return event_switch sdk上报开关
     */
    @Deprecated
    public int getSdkMode() {
        // Reads this appId's mode from the shared globalSettings. isParamForbidden skips its
        // lookup when this returns 0.
        return globalSettings.getModeOf(appId);
    }

    /**
     * 获取配置中应用id
     *
     * @return appid
     */
    public String getAppId() {
        return appId;
    }

    /**
     * 获取规则上报singleImdUrl
     *
     * @return singleImdUrl
     */
    public String getSingleImdUrl() {
        // A non-empty stored URL wins. Otherwise the appConfig URL for the device type is used,
        // and if that is also empty, urlProvider resolves one from an empty seed. The local
        // variable shadows the field, so the field stays empty and the lookup repeats on every
        // call.
        if (TextUtils.isEmpty(singleImdUrl)) {
            String singleImdUrl = this.singleImdUrl;
            if (null != appConfig) {
                singleImdUrl = appConfig.getSingleImdUrl(DeviceUtil.getDeviceType());
            }
            if (TextUtils.isEmpty(singleImdUrl)) {
                singleImdUrl = urlProvider.resolveSingleImdUrl("");
            }
            return singleImdUrl;
        }
        return singleImdUrl;
    }

    /**
     * 设置规则上报Url
     *
     * @param singleImdUrl 上报url
     */
    public AnalyticsConfig setSingleImdUrl(String singleImdUrl) {
        this.singleImdUrl = singleImdUrl;
        return this;
    }

    /**
     * 获取规则上报singleDelayUrl
     *
     * @return singleDelayUrl
     */
    public String getSingleDelayUrl() {
        // Same three-step fallback as getSingleImdUrl, for the delayed single URL.
        if (TextUtils.isEmpty(singleDelayUrl)) {
            String singleDelayUrl = this.singleDelayUrl;
            if (null != appConfig) {
                singleDelayUrl = appConfig.getSingleDelayUrl(DeviceUtil.getDeviceType());
            }
            if (TextUtils.isEmpty(singleDelayUrl)) {
                singleDelayUrl = urlProvider.resolveSingleDelayUrl("");
            }
            return singleDelayUrl;
        }
        return singleDelayUrl;
    }

    public AnalyticsConfig setSingleDelayUrl(String singleDelayUrl) {
        this.singleDelayUrl = singleDelayUrl;
        return this;
    }

    AnalyticsConfig setTraceImdUrl(String traceImdUrl) {
        this.traceImdUrl = traceImdUrl;
        return this;
    }

    /**
     * 获取trace实时Url
     *
     * @return traceImdUrl
     */
    public String getTraceImdUrl() {
        // Same three-step fallback as getSingleImdUrl, for the trace immediate URL.
        if (TextUtils.isEmpty(traceImdUrl)) {
            String traceImdUrl = this.traceImdUrl;
            if (null != appConfig) {
                traceImdUrl = appConfig.getTraceImdUrl(DeviceUtil.getDeviceType());
            }
            if (TextUtils.isEmpty(traceImdUrl)) {
                traceImdUrl = urlProvider.resolveTraceImdUrl("");
            }
            return traceImdUrl;
        }
        return traceImdUrl;
    }

    AnalyticsConfig setTraceDelayUrl(String traceDelayUrl) {
        this.traceDelayUrl = traceDelayUrl;
        return this;
    }

    /**
     * 获取规则上报路径
     *
     * @return pathSeed 上报路径
     */
    public String getDecodedPath() {
        // Passes pathSeed straight to urlProvider.resolveMonitorUrl, with no stored override or
        // appConfig step.
        return urlProvider.resolveMonitorUrl(pathSeed);
    }

    /**
     * 获取解密域名
     *
     * @return host
     */
    public String getDecryptedHost() {
        // Resolves the persisted hostSeed (set by setHostSeed) through
        // urlProvider.resolveConfQueryUrl.
        return urlProvider.resolveConfQueryUrl(hostSeed);
    }

    AnalyticsConfig setHostSeed(String hostSeed) {
        this.hostSeed = hostSeed;
        return this;
    }

    /**
     * 获取trace延时Url
     *
     * @return traceDelayUrl
     */
    public String getTraceDelayUrl() {
        // Same three-step fallback as getSingleImdUrl, for the trace delayed URL.
        if (TextUtils.isEmpty(traceDelayUrl)) {
            String traceDelayUrl = this.traceDelayUrl;
            if (null != appConfig) {
                traceDelayUrl = appConfig.getTraceDelayUrl(DeviceUtil.getDeviceType());
            }
            if (TextUtils.isEmpty(traceDelayUrl)) {
                traceDelayUrl = urlProvider.resolveTraceDelayUrl("");
            }
            return traceDelayUrl;
        }
        return traceDelayUrl;
    }

    /**
     * 获取Log Id开关值
     *
     * @return logIdSwitch
     */
    public int getLogIdSwitch() {
        return logIdSwitch;
    }

    public AnalyticsConfig setLogIdSwitch(int logIdSwitch) {
        this.logIdSwitch = logIdSwitch;
        return this;
    }

    /**
     * 获取是否使用默认的设备标识
     *
     * @return 是否使用默认的设备标识
     */
    public boolean isDefaultIdentifiersEnable() {
        // sdkConfig can only veto. When appConfig exists it decides, and with neither config the
        // answer is true.
        if (sdkConfig != null && !sdkConfig.isDefaultIdentifiersEnable()) {
            return false;
        }
        if (appConfig != null) {
            return appConfig.isDefaultIdentifiersEnable();
        }
        return true;
    }

    /**
     * 获取复写的包名
     *
     * @return 复写的包名
     */
    public String getCustomPackageName() {
        // Returns an empty string rather than null when no appConfig is set.
        return appConfig == null ? "" : appConfig.getCustomPackageName();
    }

    /**
     * 设置spl
     */
    AnalyticsConfig setSpl(int spl) {
        this.spl = spl;
        // spl feeds the cached result of isParamForbidden, so the cache goes back to -1 (unknown)
        // to force a new lookup.
        this.paramForbidCache = -1;//重置缓存以便重新计算
        return this;
    }

    /**
     * 是否使用共享通道上报
     *
     * @return 是否共享上报
     */
    public boolean isSharedReport() {
        // The opposite of the veto pattern: sdkConfig can only force shared reporting on.
        // Otherwise appConfig decides, and the default is false.
        if (null != sdkConfig && sdkConfig.isSharedReport()) {
            return true;
        }
        if (null != appConfig) {
            return appConfig.isSharedReport();
        }
        return false;
    }

    /**
     * getNoNetReport
     *
     * @return int
     */
    public int getNoNetReport() {
        return noNetReport;
    }

    /**
     * Has a floor of one hour. Example: refreshInterval 30 becomes 60 minutes, or 3600000 ms; 120
     * gives 7200000 ms.
     */
    public long getRefreshMillis() {
        long minutes = refreshInterval;
        long offset = TimeUnit.HOURS.toMinutes(1);
        if (minutes < offset) {
            minutes = offset;
        }
        minutes = TimeUnit.MINUTES.toMillis(minutes);
        return minutes;
    }

    /**
     * 设置刷新间隔
     *
     * @param minutes 刷新间隔(分钟)
     */
    AnalyticsConfig setRefreshInterval(long minutes) {
        this.refreshInterval = minutes;
        return this;
    }

    public long getLastUpdateTime() {
        return lastUpdateTime;
    }

    public boolean hasLastUpdate() {
        return lastUpdateTime > 0;
    }

    /**
     * True while the last update was under refreshWindow (3 minutes) ago. With lastUpdateTime 0
     * the gap is the whole epoch time, so the result is false.
     */
    public boolean isWithinRefreshWindow() {
        return (System.currentTimeMillis() - lastUpdateTime) < refreshWindow;
    }

    public boolean isRefreshDue() {
        // True when no update has been recorded, or when at least getRefreshMillis has passed
        // since the last one.
        return isIntervalExceeded(lastUpdateTime, getRefreshMillis(), "request api config of refresh");
    }

    public AnalyticsConfig setImdMerge(int imdMerge) {
        this.imdMerge = imdMerge;
        return this;
    }

    public String getConfVer() {
        return confVer;
    }

    public AnalyticsConfig setConfVer(String confVer) {
        this.confVer = confVer;
        return this;
    }

    AnalyticsConfig setLastUpdateTime(long time) {
        // A positive value here also makes the stored netType and delayNetType take effect in
        // their getters.
        lastUpdateTime = time;
        return this;
    }

    /**
     * False when there is no appConfig; getIdentifierValue relies on this to return -1.
     */
    public boolean hasIdentifiers() {
        if (null != appConfig) {
            return isOversea() ? appConfig.hasOverseaIdentifiers() : appConfig.hasIdentifiers();
        } else {
            return false;
        }
    }

    /**
     * 非实时上报时是否仅在WIFI下上报
     */
    public boolean isWifiOnlyReport(int reportType) {
        // When NetReportUtils reports that the network check is off for noNetReport, every report
        // type counts as wifi-only. Otherwise reportType 1 never does. Other types check the raw
        // delayNetType first, then the resolved getNetType. Example: type 2, delayNetType -1, no
        // update yet and a wifi-only sdkConfig give true.
        if (!NetReportUtils.isNetworkCheckEnabled(noNetReport)) {
            return true;
        }
        if (reportType != 1) {
            if (delayNetType == NETWORK_WIFI) {
                return true;
            }
            return getNetType() == NETWORK_WIFI;
        }
        return false;
    }

    /**
     * 非实时上报时规则联网类型是否仅WIFI
     */
    public boolean isNetTypeWifiOnly(int reportType) {
        if (!NetReportUtils.isNetworkCheckEnabled(noNetReport)) {
            return true;
        }
        if (reportType != 1) {
            // Reads the raw netType with no appConfig or sdkConfig fallback, so the default -1
            // gives false.
            return netType == NETWORK_WIFI;
        }
        return false;
    }

    public boolean isReportEnableOnNetChange() {
        // Same veto pattern as isDefaultIdentifiersEnable: sdkConfig can only disable, appConfig
        // decides, and the default is true.
        if (sdkConfig != null && !sdkConfig.isReportEnableWhenNetWorkChange()) {
            return false;
        }
        if (appConfig != null) {
            return appConfig.isReportEnableWhenNetWorkChange();
        }
        return true;
    }

    public boolean isReportBlocked() {
        // Only sdkConfig can block reporting, so without it nothing is blocked. The checks run in
        // order: report disabled, then screen off, then power-save mode, then low battery.
        if (sdkConfig != null) {
            if (!sdkConfig.isReportEnable()) {
                return true;
            }
            if (!sdkConfig.isReportEnableWhenScreenOff() && !DeviceStateUtils.isScreenOn()) {
                return true;
            }

            if (!sdkConfig.isReportEnableWhenSavePower() && DeviceStateUtils.isPowerSaveMode2(context)) {
                return true;
            }

            // The comparison is inclusive. Example: threshold 15 with the battery at 15 blocks
            // reporting.
            if (!sdkConfig.isReportEnableWhenLowPower()
                    && DeviceStateUtils.getBatteryLevel() <= sdkConfig.getLowPowerThreshold()) {
                return true;
            }
        }
        return false;
    }

    public AnalyticsConfig setImmediateLimitCount(int limitCount) {
        this.immediateLimitCount = limitCount;
        return this;
    }

    public AnalyticsConfig setImmediateLimitFlow(int limitMB) {
        // Converts MB to bytes; a value of 0 or less stores -1, meaning no limit. Example: 5 gives
        // 5242880. limitMB * 1024 is computed as an int before the long multiply.
        this.immediateLimitFlow = limitMB > 0 ? limitMB * 1024 * 1024L : -1;
        return this;
    }

    public AnalyticsConfig setDelayLimitCount(int limitCount) {
        this.delayLimitCount = limitCount;
        return this;
    }

    public AnalyticsConfig setDelayLimitFlow(int limitMB) {
        this.delayLimitFlow = limitMB > 0 ? limitMB * 1024 * 1024L : -1;
        return this;
    }

    public AnalyticsConfig setNoNetReport(int report) {
        this.noNetReport = report;
        return this;
    }

    public boolean hasDelayLimit() {
        // -1 or 0 disables each limit, so either one being positive is enough.
        return delayLimitCount > 0 || delayLimitFlow > 0;
    }

    public boolean hasImmediateLimit() {
        return immediateLimitCount > 0 || immediateLimitFlow > 0;
    }

    public boolean addEventConfig(Event event) {
        // The map is never null, because both the constructor and setEventsJson assign a parsed
        // map. Returns false when the event's id has no entry.
        EventConfig eventConfig = eventConfigs.get(event.getEventId());
        if (null != eventConfig) {
            EventHelper.setEventConfig(event, eventConfig);
            if (Logger.DEBUG) {
                Logger.debug(TAG, "addEventConfig() eventId: " + event.getEventId() + ", config: " + eventConfig);
            }
            return true;
        }
        return false;
    }

    public AnalyticsConfig mergeConfig(Config config) {
        if (null != appConfig) {
            // An existing appConfig absorbs the new values in place. Otherwise a new Config is
            // built from the argument's builder, with AppIdConfig using its own newBuilder.
            appConfig.merge(config);
        } else {
            if (config instanceof AppIdConfig) {
                appConfig = ((AppIdConfig) config).newBuilder().build();
            } else {
                if (null != config) {
                    appConfig = ((Config.Builder) config.newBuilder()).build();
                }
            }
        }
        // A null argument with no appConfig leaves appConfig null and logs nothing. When the
        // argument is non-null, appConfig is set by this point, so simpleInfo can be called.
        if (null != config) {
            if (Logger.DEBUG) {
                Logger.debug(TAG, "setConfig appId: " + appId + ", result: " + appConfig);
            } else {
                Logger.debug(TAG, "setConfig appId: " + appId + ", simple: " + appConfig.simpleInfo());
            }
        }
        return this;
    }

    AnalyticsConfig setEventsJson(String eventsJson) {
        this.eventsJson = eventsJson;
        // Replaces the whole map on every call instead of merging it with the old one.
        this.eventConfigs = parseEventConfigs(eventsJson, true);
        return this;
    }

    @Nullable
    public EventConfig getEventConfig(String eventId) {
        // Returns null for a null id, an empty map or an unknown id.
        if (eventId != null && eventConfigs != null && !eventConfigs.isEmpty()) {
            EventConfig eventConfig = eventConfigs.get(eventId);
            if (eventConfig == null && Logger.DEBUG) {
                Logger.info(TAG, "Has No Event[" + eventId + "] Config!!!");
            }
            return eventConfig;
        }
        if (Logger.DEBUG)
            Logger.warn(TAG, "getEventConfig failure !!!,Event Config Maps is Empty");
        return null;
    }

    private Map<String, EventConfig> parseEventConfigs(String json, boolean printAll) {
        // ConcurrentHashMap keeps the map readable while another thread replaces it through
        // setEventsJson.
        Map<String, EventConfig> configs = new ConcurrentHashMap<>();
        if (!TextUtils.isEmpty(json)) {
            try {
                JSONArray eventArray = new JSONArray(json);
                int n = eventArray.length();
                StringBuilder sb = new StringBuilder("getConfigOfEvent");
                for (int i = 0; i < n; i++) {
                    JSONObject eventJson = eventArray.optJSONObject(i);
                    // Short keys map to fields with these defaults: id "", net -1, up -1, forbid
                    // false, fl false, rty 0, random 0.
                    EventConfig config = new EventConfig.EventConfigBuilder()
                            .setEventId(JsonUtils.getString(eventJson, "id", ""))
                            .setReportType(JsonUtils.getInt(eventJson, "net", -1))
                            .setNetLimitType(JsonUtils.getInt(eventJson, "up", -1))
                            .setForbid(JsonUtils.getBoolean(eventJson, "forbid", false))
                            .setFlowLimitWhite(JsonUtils.getBoolean(eventJson, "fl", false))
                            .setRetrySwitch(JsonUtils.getInt(eventJson, "rty", 0))
                            .setPriority(JsonUtils.getInt(eventJson, "random", 0))
                            .build();
                    // Duplicate ids overwrite, so the last one wins. Example:
                    // [{"id":"a","net":1},{"id":"a"}] leaves one entry "a" with reportType -1.
                    configs.put(config.getEventId(), config);
                    sb.append("\n");
                    sb.append(config);
                }
                if (printAll && n > 0 && Logger.DEBUG) {
                    Logger.debug(TAG, sb.toString());
                }
            } catch (JSONException e) {
                if (Logger.DEBUG) {
                    Logger.warn(TAG, "parseEventConfig exception: ", e);
                } else {
                    Logger.warn(TAG, "parseEventConfig exception: " + e.getMessage());
                }
            }
        }
        return configs;
    }

    public AnalyticsConfig appendDiagnostics(ConfigWarnHelper.ConfigWarnReporter reporter) {
        if (null != reporter) {
            // Each raw out-of-range value is added under category 3 with its field name and value.
            // No value is changed here.
            if (dataExpiration < TimeUnit.DAYS.toMillis(3)) {
                reporter.addException(3, "data_expiration", String.valueOf(dataExpiration));
            }
            if (delay <= 0) {
                reporter.addException(3, "delay", String.valueOf(delay));
            }
            if (upSize <= 0 || upSize > 100) {
                reporter.addException(3, "upSize", String.valueOf(upSize));
            }
            // The bounds here are exclusive, so 1000 and 10000 are both reported.
            if (maxSize <= 1000 || maxSize >= 10000) {
                reporter.addException(3, "maxSize", String.valueOf(maxSize));
            }
            // -1 (NETWORK_DEFAULT) is accepted here as the unconfigured value.
            if (netType != NETWORK_AUTO && netType != NETWORK_WIFI && netType != NETWORK_DEFAULT) {
                reporter.addException(3, "netType", String.valueOf(netType));
            }
            if (delayNetType != NETWORK_AUTO && delayNetType != NETWORK_WIFI && delayNetType != NETWORK_DEFAULT) {
                reporter.addException(3, "delayNetType", String.valueOf(delayNetType));
            }
        }
        return this;
    }


    public void flushReporter() {
        // reporter is null for appId "65", so this does nothing for that app.
        if (null != reporter) {
            reporter.flush();
        }
    }

    public String queryReporter(boolean flush) {
        // Returns null when no Reporter exists, which is the case for appId "65".
        return null != reporter ? reporter.query(flush) : null;
    }

    public boolean isIdTransformEnable() {
        // sdkConfig can only force this on. Otherwise appConfig decides, and the default is false.
        if (null != sdkConfig && sdkConfig.getIdTransformEnable()) {
            return true;
        }
        if (null != appConfig) {
            return appConfig.getIdTransformEnable();
        }
        return false;
    }

    @Override
    public void applyConfig(Context context, Config config) {
        // Getters read sdkConfig on each call, so the new config takes effect at once; context is
        // not used.
        sdkConfig = config;
    }

    public boolean isParamForbidden() {
        // The cache is -1 until it is computed, and it is computed only when spl is not -1 and the
        // app's mode is non-zero. With mode 0 the cache stays -1, the lookup runs again on the
        // next call, and the result is false.
        if (paramForbidCache < 0 && -1 != spl) {
            int sdkMode = getSdkMode();
            if (0 != sdkMode && -1 != spl) {
                Map.Entry<String, String> entry = paramProvider.findSetting(sdkMode, isOversea());
                String lastSmartParam = (null == entry) ? "" : entry.getValue();
                // The setting found for this mode and region is checked for the spl flag. The
                // cached 0 or 1 lasts until setSpl resets it.
                if (FlagUtils.isFlagSet(spl, lastSmartParam)) {
                    paramForbidCache = FLAG_ON;
                } else {
                    paramForbidCache = FLAG_OFF;
                }
            }
        }
        return FLAG_ON == paramForbidCache;
    }

    public AnalyticsConfig setParamForbid(String forbidString) {
        paramForbid = forbidString;
        // The raw string is kept in the persisted param-forbid field, while the bits are derived
        // from it for getIdentifiersMask.
        paramForbidBits = parseParamForbidBits(forbidString);
        return this;
    }

    public int getParamForbidBits() {
        return paramForbidBits;
    }

    public boolean isOversea() {
        // The region is read from PrivacyHelper on every call, so the identifier methods follow it
        // as it changes.
        return PrivacyHelper.isOversea();
    }

    private final UrlBuilder urlProvider;
    private Config sdkConfig;
    /**
     * Maps event id to EventConfig; it is built only by parseEventConfigs.
     */
    private Map<String, EventConfig> eventConfigs;
    private final AppConfigHolder globalSettings;
    /**
     * Stays null for appId "65", because the constructor skips it.
     */
    private Reporter reporter;

    @ConfigKey("param-forbid")
    private String paramForbid;
    /**
     * Derived from paramForbid, in the constructor and in setParamForbid.
     */
    private int paramForbidBits = 0;
    /**
     * -1 means not computed yet; 0 or 1 come from FLAG_OFF and FLAG_ON.
     */
    private int paramForbidCache = -1;

    private static final String TAG = "ConfigImpl";

    @ConfigKey("last-update-time")
    private long lastUpdateTime = 0L;
    @ConfigKey("refresh")
    private long refreshInterval = ConfigDefaults.REFRESH_INTERVAL;
    @ConfigKey("forbid")
    private boolean forbid = false;
    @ConfigKey("imdMerge")
    private int imdMerge = IMD_MERGE_BOTH;
    /**
     * Held in minutes; getDelayMillis converts it.
     */
    @ConfigKey("delay")
    private long delay = 3L;
    /**
     * Held in minutes; getDelayRandomMillis caps it at 30.
     */
    @ConfigKey("delayRandom")
    private long delayRandom = 0;
    @ConfigKey("upSize")
    private int upSize = 100;
    @ConfigKey("maxSize")
    private int maxSize = 3000;
    /**
     * -1 means unconfigured, so getNetType falls back to appConfig and sdkConfig.
     */
    @ConfigKey("netType")
    private int netType = NETWORK_DEFAULT;
    @ConfigKey("delayNetType")
    private int delayNetType = NETWORK_DEFAULT;
    @ConfigKey("singleImdUrl")
    private String singleImdUrl = "";
    @ConfigKey("singleDelayUrl")
    private String singleDelayUrl = "";
    @ConfigKey("traceImdUrl")
    private String traceImdUrl = "";
    @ConfigKey("traceDelayUrl")
    private String traceDelayUrl = "";

    private String pathSeed = "";
    @ConfigKey("hostSeed")
    private String hostSeed = "";
    @ConfigKey("events")
    private String eventsJson;
    @ConfigKey("confVer")
    private String confVer = "0";
    /**
     * -1 disables each of these limits. The flow fields hold bytes once their setters have
     * converted from MB.
     */
    @ConfigKey("immediate-limit-count")
    private int immediateLimitCount = -1;
    @ConfigKey("immediate-limit-flow")
    private long immediateLimitFlow = -1;
    @ConfigKey("delay-limit-count")
    private int delayLimitCount = -1;
    @ConfigKey("delay-limit-flow")
    private long delayLimitFlow = -1;
    /**
     * -1 disables the check in isParamForbidden.
     */
    @ConfigKey("spl")
    private int spl = -1;

    /**
     * Null until mergeConfig first receives a non-null Config. Many getters treat null as "no
     * app-level opinion".
     */
    private Config appConfig;
    @ConfigKey("session-tickets")
    private boolean sessionTickets = true;

    @ConfigKey("data_expiration")
    private long dataExpiration = ConfigDefaults.DATA_EXPIRATION;
    /**
     * Not tagged with ConfigKey; it comes only from the constructor.
     */
    private String appId = "";
    @ConfigKey("rtyCount")
    private int rtyCount = 10;
    @ConfigKey("rtyTimes")
    private int rtyTimes;
    /**
     * Passed to NetReportUtils.isNetworkCheckEnabled; -1 is the default.
     */
    @ConfigKey("noNetReport")
    private int noNetReport = -1;

    @ConfigKey("logIdSwitch")
    private int logIdSwitch = 0;

    @ConfigKey("retry")
    private int retry;

    /**
     * Used only by isWithinRefreshWindow.
     */
    private long refreshWindow = TimeUnit.MINUTES.toMillis(3);

    private static final long NET_TIMEOUT_MS = TimeUnit.SECONDS.toMillis(30);
    @ConfigKey("paramMode")
    private int paramMode = 0;
    @ConfigKey("warn")
    private boolean warnEnabled = false;
    @ConfigKey("deleteAll")
    private boolean deleteAllEvents = false;


    public AnalyticsConfig(Context context, String appId, UrlBuilder urlProvider, Config sdkConfig, ProcessInfo processInfo, EventSettings paramProvider, AppConfigHolder globalSettings) {
        super(context, "", appId);
        // Must be assigned before parseParamForbidBits runs below, because that method reads its
        // forbid-bit map.
        this.paramProvider = paramProvider;
        setAutoSave(true);

        this.appId = appId;

        this.urlProvider = urlProvider;

        // Both derived values are rebuilt from their persisted strings here, so they match
        // eventsJson and paramForbid from the start.
        this.eventConfigs = parseEventConfigs(eventsJson, false);
        this.paramForbidBits = parseParamForbidBits(paramForbid);
        this.sdkConfig = sdkConfig;
        this.globalSettings = globalSettings;
        // No Reporter is created for appId "65", so flushReporter and queryReporter do nothing for
        // it.
        if (!"65".equals(appId)) {
            this.reporter = new Reporter(context, processInfo.getProcessSuffix(), appId, globalSettings.getEventSettings());
        }
    }

    private int parseParamForbidBits(String forbidString) {
        int bits = 0;
        if (TextUtils.isEmpty(forbidString)) return bits;
        // Tokens are split on commas without trimming, so " b" does not match "b", and unknown
        // names are skipped. Example: "a,b" with a=1 and b=4 gives 5; an empty or null string
        // gives 0.
        String[] split = forbidString.split(",");
        Map<String, Integer> params = paramProvider.getForbidBitsMap();

        for (String s : split) {
            if (params.containsKey(s)) {
                Integer i = params.get(s);
                if (null != i)
                    bits |= i;
            }
        }

        return bits;
    }

    private boolean isIntervalExceeded(long lastMillis, long interval, String flag) {
        // A missing timestamp (0 or less) always counts as exceeded.
        boolean ret = lastMillis <= 0;
        if (ret) {
            if (Logger.DEBUG)
                Logger.info(TAG, "isCurrTimeExceedInterval:" + ret + ", " + flag + ", update time <= 0!!!");
        } else {
            long currTime = System.currentTimeMillis();
            // The absolute difference makes a clock set backwards count as elapsed time too.
            // Example: a gap of 5400000 ms against a one-hour interval of 3600000 gives true.
            long diff = Math.abs(currTime - lastMillis);
            ret = diff >= interval;
            if (Logger.DEBUG) {
                String lastStr = TimeUtils.formatDateTime(lastMillis);
                String currStr = TimeUtils.formatDateTime(currTime);
                Logger.info(TAG, "isCurrTimeExceedInterval:" + ret + ", " + flag + ", difference:" + (diff / 1000) + "s, last time: " + lastStr + ", current: " + currStr);
            }
        }
        return ret;
    }

    public boolean isDelayLimitReached(int count, long size) {
        // Either limit is enough, and a limit of -1 is ignored. Example: delayLimitCount 100 with
        // count 100 gives true, whatever the size.
        return (delayLimitCount > 0 && count >= delayLimitCount)
                || (delayLimitFlow > 0 && size >= delayLimitFlow);
    }

    public boolean isImmediateLimitReached(int count, long size) {
        // Same rule as isDelayLimitReached, applied to the immediate limits.
        return (immediateLimitCount > 0 && count >= immediateLimitCount)
                || (immediateLimitFlow > 0 && size >= immediateLimitFlow);
    }

    /**
     * Time limit of an upload request.
     */
    public long getNetTimeout() {
        return NET_TIMEOUT_MS;
    }

    /**
     * 1 sizes event params by their origin (see computeParamLength), 0 leaves them.
     */
    public int getParamMode() {
        return paramMode;
    }

    /**
     * Largest params length of an immediate or a delayed event; both origins have the same.
     */
    public int computeParamLength(boolean immediate) {
        return Event.LIMIT_PARAMS_LENGTH;
    }

    /**
     * Whether the SDK's own telemetry (warn events) is collected for this appId.
     */
    public boolean isWarnEnabled() {
        return warnEnabled;
    }

    /**
     * Whether the server asked for the stored events to be dropped.
     */
    public boolean isDeleteAllEvents() {
        return deleteAllEvents;
    }

    /**
     * The identifiers an event's flags may ask for.
     */
    public int getFlagConfig() {
        return getIdentifiersMask();
    }

    /**
     * The config slot that holds the identifiers of this region.
     */
    public String getIdentifierKey() {
        return isOversea() ? "overseaIdentifiers" : "identifiers";
    }

    /**
     * The usable identifiers, or -1 while the app has not set them.
     */
    public int getIdentifierValue() {
        // Returns -1, rather than a mask of 0, when the region's identifiers are unset or there is
        // no appConfig, so "unset" stays distinct from "nothing allowed".
        return hasIdentifiers() ? getIdentifiersMask() : -1;
    }
}
