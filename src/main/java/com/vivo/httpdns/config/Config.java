/*
 * Holds the HTTP DNS settings as annotated fields that PreferenceStore maps to keys under the
 * "http-dns-config" name, and loads them all when constructed. Setters are chainable. The setters
 * for list and map settings also parse their JSON string into a cached collection, and the
 * matching getters parse lazily when that cache is still null, so values that arrived only as
 * strings still become usable. success() stamps the update time, resets the delay counter, marks
 * SUCCEEDED and commits. isForceUpdate, isRefreshExpired and shouldShiftServer combine the stored
 * values with the in-memory update status that ConfigUpdater writes.
 */
package com.vivo.httpdns.config;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import com.vivo.httpdns.log.HttpDnsLog;
import com.vivo.httpdns.storage.PreferenceStore;
import com.vivo.httpdns.util.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@PreferenceStore.Name("http-dns-config")
@Keep
public class Config extends PreferenceStore {

    private static final String TAG = "Config";

    /**
     * Equals 60000 ms; isRefreshExpired multiplies the expireTime minutes by it as a long, so the
     * product cannot overflow int.
     */
    private static final long MIN_TO_MILLIS = TimeUnit.MINUTES.toMillis(1);

    /**
     * Upper bound on domains that ConfigUpdater.startPreParse resolves; entries past the tenth are
     * ignored.
     */
    public static final int PRE_PARSE_MAX_COUNT = 10;

    /**
     * Threshold for isForceUpdate: with the counter at 0, 1 and 2 it returns false and increments,
     * and the fourth call sees 3, resets it and forces an update.
     */
    private static final int EXPIRE_COUNT = 3;

    /**
     * Epoch milliseconds of the last success(); 0 or any negative value makes compareTime report
     * the refresh as expired.
     */
    @PreferenceStore.Key(value = "last-update-time")
    private long updateTime = 0L;

    @PreferenceStore.Key(value = "provider")
    private int provider = ProviderType.PROVIDER_PRIMARY;

    /**
     * 本地缓存时间
     */
    @PreferenceStore.Key(value = "cacheTime")
    private int cacheTime = 1;

    /**
     * 请求scheme类型，1为http，2为https，3为auto模式
     */
    @PreferenceStore.Key(value = "scheme")
    private int scheme = SchemeType.SCHEME_HTTP;

    /**
     * accountId标识,默认无效的accountID
     */
    @PreferenceStore.Key(value = "accountId", group = 1)
    private String accountId = "00000";

    /**
     * 请求密钥key
     */
    @PreferenceStore.Key(value = "secret", group = 1)
    private String secret;

    /**
     * 请求token值
     */
    @PreferenceStore.Key(value = "token", group = 1)
    private String token;

    /**
     * http模式下的域名服务器IP
     */
    @PreferenceStore.Key(value = "httpServerIps")
    private String httpServerIps;

    /**
     * https模式下的域名服务器IP
     */
    @PreferenceStore.Key(value = "httpsServerIps")
    private String httpsServerIps;

    /**
     * 刷新间隔（分）
     */
    @PreferenceStore.Key("expireTime")
    private int expireTime;

    /**
     * 配置版本号
     */
    @PreferenceStore.Key("dataVersion")
    private String dataVersion;

    /**
     * 延迟更新计数，达到EXPIRE_COUNT后强制更新
     */
    @PreferenceStore.Key("expireCount")
    private int expireCount = 0;

    /**
     * 监控开关
     */
    @PreferenceStore.Key("monitorSwitch")
    private boolean monitorSwitch;

    /**
     * dns是否被禁用,0表示禁用
     */
    @PreferenceStore.Key("forbiden")
    private int forbiden;

    /**
     * 是否只支持http
     */
    @PreferenceStore.Key("allowHttpOnly")
    private boolean allowHttpOnly;

    /**
     * 域名黑名单，即不支持域名
     */
    @PreferenceStore.Key("blackList")
    private String whiteListStr;

    /**
     * 首次请求策略
     */
    @PreferenceStore.Key("firstEnable")
    private int strategy;

    /**
     * 延迟请求时长（分）
     */
    @PreferenceStore.Key("delayTime")
    private int delayTime;

    /**
     * 乐观模式开关
     */
    @PreferenceStore.Key("optimisticSwitch")
    private boolean optimisticSwitch;

    /**
     * 乐观时间
     */
    @PreferenceStore.Key("optimisticTime")
    private int optimisticTime;

    /**
     * 乐观模式域名列表
     */
    @PreferenceStore.Key("optimisticList")
    private String optimisticListStr;

    /**
     * 错误黑名单
     */
    @PreferenceStore.Key("errorIpsOrRegexs")
    private String errorIpsStr;

    /**
     * 业务请求量的采样比例
     */
    @PreferenceStore.Key("SampleRatio")
    private String sampleRatio = "100";

    /**
     * 服务器分流时间
     */
    @PreferenceStore.Key("dispersionDuration")
    private int dispersionDuration;

    /**
     * 主备域名
     */
    @PreferenceStore.Key("backDomains")
    private String backDomains;

    /**
     * 预解析开关
     */
    @PreferenceStore.Key("preParseSwitch")
    private boolean preParseSwitch;

    /**
     * 预解析域名
     */
    @PreferenceStore.Key("preParseDomains")
    private String preParseDomains;

    /**
     * 域名直连IP白名单开关
     */
    @PreferenceStore.Key("ipDirectGuaranteedEnable")
    private boolean ipGuaranteedEnable;


    /**
     * 域名直连IP白名单
     */
    @PreferenceStore.Key("ipDirectStrategy")
    private String directGuaranteedDomainIps;

    /**
     * Derived from backDomains and carries no Key annotation; it maps a main domain to the list
     * [main, backup] and is rebuilt lazily in getBackupHost when null.
     */
    private Map<String, List<String>> backupHostMap;

    /**
     * Derived from directGuaranteedDomainIps and carries no Key annotation; it maps a domain to
     * its raw "ips" string.
     */
    private Map<String, String> guaranteedDomainIpsMap;

    /**
     * Update lifecycle value from UpdateStatus, kept only in memory; volatile so a write on one
     * thread is seen by readers on another.
     */
    private volatile int status;

    /**
     * Split form of errorIpsStr from StringUtils.toArray, filled by setErrorIpsStr or on the first
     * getErrorIpsOrRegexs call.
     */
    private String[] errorIpsOrRegexs;

    /**
     * Parsed form of whiteListStr; null means not yet parsed, and getWhiteList then replaces it
     * with a list that may be empty.
     */
    private List<String> whiteList;

    /**
     * Parsed form of optimisticListStr, filled the same way as whiteList.
     */
    private List<String> optimisticList;

    /**
     * Parsed form of preParseDomains, filled by setPreParseDomains or lazily by getPreParseList.
     */
    private List<String> preParseList;

    /**
     * Status is set to IDLE before stored values are read, so ConfigUpdater.needUpdate treats a
     * freshly built config as never updated.
     */
    protected Config(Context context, String name) {
        super(context, name);
        this.status = UpdateStatus.IDLE;
        // 每次new的时候拉取sp数据
        readAll(true);
        if (HttpDnsLog.DEBUG) {
            // The log falls back to the package name when no store name was given.
            HttpDnsLog.debug(TAG, "load local config [" + (TextUtils.isEmpty(name) ? context.getPackageName() : name) + "]: " + toString());
        }
    }

    // ======设置配置========

    public Config setWhiteList(String whiteList) {
        // The raw string is kept even when parsing fails. On empty input or a JSONException the
        // previous cached list stays in place instead of being cleared.
        this.whiteListStr = whiteList;
        if (!TextUtils.isEmpty(whiteList)) {
            List<String> list = new ArrayList<>();
            JSONArray array = null;
            try {
                array = new JSONArray(whiteList);
                for (int i = 0; i < array.length(); i++) {
                    // optString turns non-string entries into their text, so an array like [1,
                    // "a"] yields the list ["1", "a"].
                    String obj = array.optString(i);
                    list.add(obj);
                }
                this.whiteList = list;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return this;
    }

    public Config setUpdateTime(long updateTime) {
        this.updateTime = updateTime;
        return this;
    }

    public Config setProvider(int provider) {
        this.provider = provider;
        return this;
    }

    public Config setCacheTime(int cacheTime) {
        this.cacheTime = cacheTime;
        return this;
    }

    public Config setScheme(int scheme) {
        this.scheme = scheme;
        return this;
    }

    public Config setAccountId(String accountId) {
        this.accountId = accountId;
        return this;
    }

    public Config setToken(String token) {
        this.token = token;
        return this;
    }

    public Config setSecret(String secret) {
        this.secret = secret;
        return this;
    }

    public Config setHttpServerIps(String httpServerIps) {
        this.httpServerIps = httpServerIps;
        return this;
    }

    public Config setHttpsServerIps(String httpsServerIps) {
        this.httpsServerIps = httpsServerIps;
        return this;
    }

    public Config setExpireTime(int expireTime) {
        this.expireTime = expireTime;
        return this;
    }

    public Config setForbiden(int forbiden) {
        this.forbiden = forbiden;
        return this;
    }

    public Config setAllowHttpOnly(boolean allowHttpOnly) {
        this.allowHttpOnly = allowHttpOnly;
        return this;
    }

    public Config setDataVersion(String dataVersion) {
        this.dataVersion = dataVersion;
        return this;
    }

    public Config setMonitorSwitch(boolean monitorSwitch) {
        this.monitorSwitch = monitorSwitch;
        return this;
    }

    public Config setStrategy(int strategy) {
        this.strategy = strategy;
        return this;
    }

    public Config setDelayTime(int delayTime) {
        this.delayTime = delayTime;
        return this;
    }

    public Config setOptimisticSwitch(boolean optimisticSwitch) {
        this.optimisticSwitch = optimisticSwitch;
        return this;
    }

    public Config setOptimisticTime(int optimisticTime) {
        this.optimisticTime = optimisticTime;
        return this;
    }

    public Config setErrorIpsStr(String errorIpsStr) {
        this.errorIpsStr = errorIpsStr;
        // The array is rebuilt at once so later getErrorIpsOrRegexs calls skip their lazy path.
        this.errorIpsOrRegexs = StringUtils.toArray(errorIpsStr);
        return this;
    }

    public Config setDispersionDuration(int dispersionDuration) {
        this.dispersionDuration = dispersionDuration;
        return this;
    }

    public Config setOptimisticList(String optimisticList) {
        // Same rules as setWhiteList: an empty or unparsable string leaves the earlier cached list
        // untouched.
        this.optimisticListStr = optimisticList;
        if (!TextUtils.isEmpty(optimisticList)) {
            List<String> list = new ArrayList<>();
            try {
                JSONArray array = new JSONArray(optimisticList);
                for (int i = 0; i < array.length(); i++) {
                    list.add(array.optString(i));
                }
                this.optimisticList = list;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return this;
    }

    public Config setSampleRatio(String sampleRatio) {
        this.sampleRatio = sampleRatio;
        return this;
    }

    /**
     * Expects an array of objects carrying mainDomain and backupDomain, e.g.
     * [{"mainDomain":"a.com","backupDomain":"b.com"}] maps "a.com" to ["a.com","b.com"]. When a
     * main domain appears twice, the later entry wins.
     */
    public Config setBackDomains(String originDomains) {
        this.backDomains = originDomains;
        if (!TextUtils.isEmpty(backDomains)) {
            try {
                JSONArray array = new JSONArray(originDomains);
                Map<String, List<String>> temp = new HashMap<>();
                for (int i = 0; i < array.length(); i++) {
                    JSONObject jsonObject = array.optJSONObject(i);
                    String mainDomain = jsonObject.optString("mainDomain");
                    String backupDomain = jsonObject.optString("backupDomain");
                    List<String> list = new ArrayList<>();
                    list.add(mainDomain);
                    list.add(backupDomain);
                    temp.put(mainDomain, list);
                }
                // The map is swapped in only after the whole array parsed, so a JSONException
                // keeps the previous map.
                backupHostMap = temp;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return this;
    }


    public Config setPreParseSwitch(boolean isOpen) {
        this.preParseSwitch = isOpen;
        return this;
    }

    public Config setPreParseDomains(String domains) {
        // Unlike the list setters above, a parse failure is logged through HttpDnsLog; the
        // previous preParseList survives it.
        this.preParseDomains = domains;
        if (!TextUtils.isEmpty(preParseDomains)) {
            List<String> temp = new ArrayList<>();
            try {
                JSONArray array = new JSONArray(domains);
                for (int i = 0; i < array.length(); i++) {
                    temp.add(array.optString(i));
                }
                this.preParseList = temp;
            } catch (JSONException e) {
                HttpDnsLog.error(TAG, "setPreParseDomains has exception:" + e.getMessage());
            }
        }
        return this;
    }


    public Config setIpGuaranteedEnable(boolean isEnable) {
        this.ipGuaranteedEnable = isEnable;
        return this;
    }


    /**
     * Expects objects with "domain" and "ips"; the ips value is stored as the raw string, and a
     * repeated domain keeps its last value.
     */
    public Config setGuaranteedDomainIps(String ips) {
        this.directGuaranteedDomainIps = ips;
        if (!TextUtils.isEmpty(directGuaranteedDomainIps)) {
            try {
                JSONArray array = new JSONArray(ips);
                Map<String, String> temp = new HashMap<>();
                for (int i = 0; i < array.length(); i++) {
                    JSONObject jsonObject = array.optJSONObject(i);
                    temp.put(jsonObject.optString("domain"), jsonObject.optString("ips"));
                }
                guaranteedDomainIpsMap = temp;
            } catch (JSONException e) {
                HttpDnsLog.error(TAG, "setGuaranteedDomainIps has exception:" + e.getMessage());
            }

        }
        return this;
    }


    /**
     * 配置更新成功
     */
    public Config success() {
        // Recording the time and clearing the delay counter before commit() lets the next
        // isRefreshExpired and isForceUpdate calls start from this success.
        this.updateTime = System.currentTimeMillis();
        this.expireCount = 0;
        this.status = UpdateStatus.SUCCEEDED;
        if (HttpDnsLog.DEBUG) {
            HttpDnsLog.debug(TAG, "update config:" + toString());
        }
        // Status has no Key annotation, so only the annotated fields can be part of what commit()
        // stores.
        commit();
        return this;
    }

    // ======获取配置========

    public int getProvider() {
        return provider;
    }

    public int getCacheTime() {
        return cacheTime;
    }

    /**
     * Only SCHEME_HTTPS counts; SCHEME_AUTO and SCHEME_OTHER both report false here.
     */
    public boolean isHttps() {
        return scheme == SchemeType.SCHEME_HTTPS;
    }

    public String getAccountId() {
        return accountId;
    }

    public String getToken() {
        return token;
    }

    public String getSecret() {
        return secret;
    }

    public String getHttpServerIps() {
        return httpServerIps;
    }

    public String getHttpsServerIps() {
        return httpsServerIps;
    }

    public String getDataVersion() {
        return dataVersion;
    }

    public int getStrategy() {
        return strategy;
    }

    public int getDelayTime() {
        return delayTime;
    }

    public int getOptimisticTime() {
        return optimisticTime;
    }

    /**
     * Lazily splits errorIpsStr on first use when the setter was never called, e.g. after values
     * were only loaded from storage.
     */
    public String[] getErrorIpsOrRegexs() {
        if (errorIpsOrRegexs == null) {
            errorIpsOrRegexs = StringUtils.toArray(errorIpsStr);
        }
        return errorIpsOrRegexs;
    }

    /**
     * Returns true, meaning expired, when updateTime is not positive or when the absolute gap from
     * now is at least timeGap. Example: last update 10 minutes ago with a 30-minute gap gives
     * 600000 < 1800000, so false. The abs() makes a clock that moved backwards count as elapsed
     * time too.
     */
    private boolean compareTime(long updateTime, long timeGap, String desc) {
        do {
            if (updateTime <= 0) {
                if (HttpDnsLog.DEBUG) {
                    HttpDnsLog.info(TAG, "compareTime: " + desc + " compare time, update time <= 0!!!");
                }
                // The break leaves the do-while(false) block and falls through to the final return
                // true.
                break;
            }
            long currentTimeMillis = System.currentTimeMillis();
            long diff = Math.abs(currentTimeMillis - updateTime);
            if (HttpDnsLog.DEBUG) {
                HttpDnsLog.debug(
                        TAG, "compare time of " + desc + ", current time: " + currentTimeMillis + ", last time: " + updateTime
                                + ", diff time:" + diff + ", timeGap: " + timeGap);
            }

            return diff < timeGap ? false : true;
        } while (false);

        return true;
    }

    // ======获取配置判断=======

    // accountId有效且secret不为空才可以用
    public boolean isAvailable() {
        // Usable only when accountId differs from its default "00000" and a non-empty secret is
        // present.
        return !accountId.equals("00000") && !TextUtils.isEmpty(secret);
    }

    /**
     * 获取是否需要强制更新，创建对象后调用都会增加计数 如果命中了强制更新次数后，自动重置计数
     */
    public boolean isForceUpdate() {

        //若配置无效，则强制更新
        if (!isAvailable()) {
            // An unusable config forces an update without touching expireCount.
            return true;
        }

        // Reaching the threshold resets the counter and commits, so the next three calls go back
        // to delayed updates.
        if (expireCount >= EXPIRE_COUNT) {
            expireCount = 0;
            commit();
            return true;
        }

        // Each non-forced call advances the counter and commits it.
        expireCount++;
        commit();

        return false;
    }

    /**
     * A value of 0 means forbidden, so a config whose forbiden was never set to a nonzero value
     * reports true.
     */
    public boolean isForbiden() {
        //forbiden属性：0表示禁用
        return forbiden == 0;
    }

    /**
     * 表达式为上次更新时间&更新间隔时间
     */
    public boolean isRefreshExpired() {
        // A negative expireTime always counts as expired, and 0 gives a zero gap that any elapsed
        // time meets. Example: expireTime 60 means 3600000 ms must pass since updateTime.
        return expireTime < 0 ? true : compareTime(updateTime, expireTime * MIN_TO_MILLIS, "request api config of refresh");
    }

    /**
     * True only when the config is unusable and the last update did not end in SUCCEEDED.
     */
    public boolean shouldShiftServer() {

        //未更新或更新失败，则toggle服务器
        return !isAvailable() && status != UpdateStatus.SUCCEEDED;
    }

    public boolean isAllowHttpOnly() {
        return allowHttpOnly;
    }

    public boolean isMonitorAvailable() {
        return monitorSwitch;
    }

    /**
     * Never returns null: an empty or invalid string caches an empty list. The cached instance
     * itself is returned, so changes a caller makes to it are seen by later calls.
     */
    public List<String> getWhiteList() {
        if (whiteList == null) {
            List<String> list = new ArrayList<>();
            if (!TextUtils.isEmpty(whiteListStr)) {
                try {
                    JSONArray array = new JSONArray(whiteListStr);
                    for (int i = 0; i < array.length(); i++) {
                        list.add(array.optString(i));
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            whiteList = list;
        }
        return whiteList;
    }

    public boolean isOptimisticSwitchOn() {
        return optimisticSwitch;
    }

    /**
     * Same lazy rules as getWhiteList, applied to optimisticListStr.
     */
    public List<String> getOptimisticList() {
        if (optimisticList == null) {
            List<String> list = new ArrayList<>();
            if (!TextUtils.isEmpty(optimisticListStr)) {
                try {
                    JSONArray array = new JSONArray(optimisticListStr);
                    for (int i = 0; i < array.length(); i++) {
                        list.add(array.optString(i));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            optimisticList = list;
        }
        return optimisticList;
    }

    /**
     * A null or non-numeric sampleRatio makes parseInt throw NumberFormatException, which falls
     * back to 100.
     */
    public int getSampleRatio() {
        try {
            return Integer.parseInt(sampleRatio);
        } catch (NumberFormatException e) {
            HttpDnsLog.error(TAG, "getSampleRatio has exception:" + e.getMessage());
            return 100;
        }
    }

    public int getDispersionDuration() {
        return dispersionDuration;
    }

    /**
     * Builds backupHostMap on first use. Entries are put directly into the live map, so a
     * JSONException midway leaves the entries parsed before it.
     */
    public
    @NonNull
    List<String> getBackupHost(String host) {
        if (backupHostMap == null) {
            backupHostMap = new HashMap<>();
            if (!TextUtils.isEmpty(backDomains)) {
                try {
                    JSONArray array = new JSONArray(backDomains);
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject jsonObject = array.optJSONObject(i);
                        String mainDomain = jsonObject.optString("mainDomain");
                        String backupDomain = jsonObject.optString("backupDomain");
                        List<String> list = new ArrayList<>();
                        list.add(mainDomain);
                        list.add(backupDomain);
                        backupHostMap.put(mainDomain, list);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        // An unknown host yields a fresh empty list rather than null, which keeps the @NonNull
        // contract.
        return backupHostMap.get(host) == null ? new ArrayList<String>() : backupHostMap.get(host);
    }

    public boolean isPreParseSwitchOn() {
        return preParseSwitch;
    }


    /**
     * Returns a cached list that may be empty but is never null; ConfigUpdater.startPreParse
     * relies on this before trimming it.
     */
    public List<String> getPreParseList() {
        if (preParseList == null) {
            List<String> temp = new ArrayList<>();
            if (!TextUtils.isEmpty(preParseDomains)) {
                try {
                    JSONArray array = new JSONArray(preParseDomains);
                    for (int i = 0; i < array.length(); i++) {
                        temp.add(array.optString(i));
                    }
                } catch (JSONException e) {
                    HttpDnsLog.error(TAG, "getPreParseList has exception:" + e.getMessage());
                }

            }
            preParseList = temp;
        }
        return preParseList;
    }


    public boolean isIpGuaranteedEnable() {
        return ipGuaranteedEnable;
    }

    /**
     * Lazily builds guaranteedDomainIpsMap the same way as setGuaranteedDomainIps, but fills the
     * live map directly.
     */
    public
    @NonNull
    String getGuaranteedIps(String domain) {

        if (guaranteedDomainIpsMap == null) {
            guaranteedDomainIpsMap = new HashMap<>();
            if (!TextUtils.isEmpty(directGuaranteedDomainIps)) {
                try {
                    JSONArray array = new JSONArray(directGuaranteedDomainIps);
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject jsonObject = array.optJSONObject(i);
                        String mainDomain = jsonObject.optString("domain");
                        String ips = jsonObject.optString("ips");
                        guaranteedDomainIpsMap.put(mainDomain, ips);
                    }
                } catch (JSONException e) {
                    HttpDnsLog.error(TAG, "getGuaranteedIps has exception:" + e.getMessage());
                }
            }
        }

        // A domain without an entry returns "" instead of null.
        return guaranteedDomainIpsMap.get(domain) == null ? "" : guaranteedDomainIpsMap.get(domain);
    }

    public int getStatus() {
        return status;
    }

    /**
     * Takes an UpdateStatus value; ConfigUpdater writes UPDATING before a fetch and FAILED once a
     * fetch finishes or when none is needed.
     */
    public void setStatus(int status) {
        this.status = status;
    }

    @Override
    public String toString() {
        // 密钥与token不输出明文
        return "Config{" +
                "updateTime=" + updateTime +
                ", provider=" + provider +
                ", strategy=" + strategy +
                ", cacheTime=" + cacheTime +
                ", scheme=" + scheme +
                ", expireTime=" + expireTime +
                ", expireCount=" + expireCount +
                ", forbiden=" + forbiden +
                ", monitorSwitch=" + monitorSwitch +
                ", accountId='" + accountId + '\'' +
                ", secret='" + (secret == null ? null : "***") + '\'' +
                ", token='" + (token == null ? null : "***") + '\'' +
                ", httpServerIps='" + httpServerIps + '\'' +
                ", httpsServerIps='" + httpsServerIps + '\'' +
                ", dataVersion='" + dataVersion + '\'' +
                ", allowHttpOnly=" + allowHttpOnly +
                ", whiteList=" + whiteListStr +
                ", optimisticSwitch=" + optimisticSwitch +
                ", optimisticTime=" + optimisticTime +
                ", optimisticList=" + optimisticListStr +
                ", errorIpsStr='" + errorIpsStr + '\'' +
                ", dispersionDuration=" + dispersionDuration +
                ", backDomains='" + backDomains + '\'' +
                ", preParseSwitch=" + preParseSwitch +
                ", preParseDomains='" + preParseDomains + '\'' +
                ", ipDirectGuaranteedEnable=" + ipGuaranteedEnable +
                ", directGuaranteedDomainIps='" + directGuaranteedDomainIps + '\'' +
                ", errorIpsOrRegexs=" + Arrays.toString(errorIpsOrRegexs) +
                '}';
    }

    /**
     * 服务提供方
     */
    public interface ProviderType {
        /**
         * PROVIDER_PRIMARY is the provider field's initial value.
         */
        int PROVIDER_NONE = 0;
        int PROVIDER_PRIMARY = 1;
        int PROVIDER_BACKUP = 2;
    }

    /**
     * 请求scheme类型
     */
    public interface SchemeType {
        /**
         * SCHEME_HTTP is the scheme field's initial value.
         */
        int SCHEME_HTTP = 1;
        int SCHEME_HTTPS = 2;
        int SCHEME_AUTO = 3;
        int SCHEME_OTHER = 4;
    }

    /**
     * IDLE is set at construction and SUCCEEDED only by success(); ConfigUpdater.needUpdate reads
     * these values to decide whether another refresh may run.
     */
    public interface UpdateStatus {
        int IDLE = 0;
        int UPDATING = 1;
        int SUCCEEDED = 2;
        int FAILED = 3;
    }


}
