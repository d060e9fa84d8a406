/*
 * Parses a config answer body into the request manager's existing Config object rather than a new
 * one, so the HTTP call's result and the manager's config are the same instance.
 */
package com.vivo.httpdns.parser.config;

import com.vivo.httpdns.config.Config;
import com.vivo.httpdns.core.RequestManager;
import com.vivo.httpdns.parser.Parser;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the config answer, a JSON object whose names are the config's stored keys (list values
 * may be JSON arrays or their text), into the request manager's config and commits it.
 */
public class ConfigParser implements Parser<Config> {

    @Override
    public Config parse(RequestManager requestManager, String body) throws JSONException {
        // The JSONObject constructor is the only step here that can throw. If the body is not
        // JSON, the config is left unchanged; the opt getters below never throw, so either no
        // setter runs or all of them do.
        JSONObject json = new JSONObject(body);
        Config config = requestManager.getConfig();
        // A missing or unconvertible field takes the default given here, or otherwise org.json's
        // own: 0 for optInt, false for optBoolean and "" for optString. For example, a body of {}
        // yields provider primary, cacheTime 1, scheme HTTP, accountId "00000", SampleRatio "100"
        // and 0 for every other number.
        config.setProvider(json.optInt("provider", Config.ProviderType.PROVIDER_PRIMARY))
                .setCacheTime(json.optInt("cacheTime", 1))
                .setScheme(json.optInt("scheme", Config.SchemeType.SCHEME_HTTP))
                .setAccountId(json.optString("accountId", "00000"))
                .setSecret(json.optString("secret"))
                .setToken(json.optString("token"))
                .setHttpServerIps(json.optString("httpServerIps"))
                .setHttpsServerIps(json.optString("httpsServerIps"))
                .setExpireTime(json.optInt("expireTime"))
                .setDataVersion(json.optString("dataVersion"))
                .setMonitorSwitch(json.optBoolean("monitorSwitch"))
                .setForbiden(json.optInt("forbiden"))
                .setAllowHttpOnly(json.optBoolean("allowHttpOnly"))
                .setWhiteList(json.optString("blackList"))
                .setStrategy(json.optInt("firstEnable"))
                .setDelayTime(json.optInt("delayTime"))
                .setOptimisticSwitch(json.optBoolean("optimisticSwitch"))
                .setOptimisticTime(json.optInt("optimisticTime"))
                .setOptimisticList(json.optString("optimisticList"))
                .setErrorIpsStr(json.optString("errorIpsOrRegexs"))
                .setSampleRatio(json.optString("SampleRatio", "100"))
                .setDispersionDuration(json.optInt("dispersionDuration"))
                .setBackDomains(json.optString("backDomains"))
                .setPreParseSwitch(json.optBoolean("preParseSwitch"))
                .setPreParseDomains(json.optString("preParseDomains"))
                .setIpGuaranteedEnable(json.optBoolean("ipDirectGuaranteedEnable"))
                .setGuaranteedDomainIps(json.optString("ipDirectStrategy"));
        // success runs only after every setter above, so it sees the whole answer.
        return config.success();
    }
}
