package com.vivo.httpdns.core;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.text.TextUtils;

import com.vivo.httpdns.config.Config;
import com.vivo.httpdns.config.ConfigUpdater;
import com.vivo.httpdns.http.HttpClient;
import com.vivo.httpdns.http.HttpRequest;
import com.vivo.httpdns.log.HttpDnsLog;
import com.vivo.httpdns.parser.Parser;
import com.vivo.httpdns.util.AppUtils;
import com.vivo.httpdns.util.StringUtils;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Owns the config and its updater, the HTTP client, the worker threads and the resolve cache.
 */
public class RequestManager {

    private static final String TAG = "RequestManager";

    /**
     * Manifest meta-data listing the HTTP-DNS servers ("host:port", comma-separated) that serve
     * the first config, used while the config holds no server list of its own.
     */
    private static final String KEY_SERVER_IPS = "com.vivo.httpdns.ServerIps";

    private static final String RESOLVE_PATH = "/resolve";

    /**
     * The resolve answer {"host":..., "ips":[...]}; an unknown host has no ips.
     */
    private static final Parser<String[]> IPS_PARSER = (requestManager, body) -> {
        // A missing ips array gives an empty array, which resolve caches like any other answer.
        JSONArray array = new JSONObject(body).optJSONArray("ips");
        String[] ips = new String[array == null ? 0 : array.length()];
        for (int i = 0; i < ips.length; i++) {
            ips[i] = array.getString(i);
        }
        return ips;
    };

    private final Context context;

    private final HttpClient httpClient = new HttpClient();

    /**
     * Threads are created as needed and reused while they are idle for less than 60 seconds.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool();

    private final ConfigUpdater configUpdater;

    /**
     * Keyed by the host string as passed. An expired entry stays until that host is looked up
     * again and the answer replaces it.
     */
    private final Map<String, CacheEntry> cache = new ConcurrentHashMap<>();

    public RequestManager(Context context, String iid) {
        this.context = context;
        configUpdater = new ConfigUpdater(this);
        configUpdater.init(context, iid);
        // Starts the update at once when the stored config is missing or stale.
        if (configUpdater.needUpdate()) {
            configUpdater.refresh();
        }
    }

    public Context getContext() {
        return context;
    }

    public HttpClient getHttpClient() {
        return httpClient;
    }

    public Config getConfig() {
        return configUpdater.getConfig();
    }

    public void execute(NamedRunnable runnable) {
        executor.execute(runnable);
    }

    /**
     * The config's server list for its scheme, or the manifest's while the config has none.
     */
    public List<String> getServers() {
        Config config = getConfig();
        // https and http keep separate server lists.
        String ips = config.isHttps() ? config.getHttpsServerIps() : config.getHttpServerIps();
        if (TextUtils.isEmpty(ips)) {
            ApplicationInfo info = AppUtils.getApplicationInfo(context);
            ips = info != null && info.metaData != null ? info.metaData.getString(KEY_SERVER_IPS) : null;
        }
        return Arrays.asList(StringUtils.toArray(ips));
    }

    /**
     * Blocking lookup of host's addresses, cached for the config's cacheTime minutes. Null while
     * the config is unusable (an update is started then) or forbids HTTP-DNS, or when no server
     * answers; an empty array when the server knows no address for host.
     */
    public String[] resolve(String host) {
        // Every lookup checks again, so a config that went stale after init starts its update
        // here.
        if (configUpdater.needUpdate()) {
            configUpdater.refresh();
        }
        Config config = getConfig();
        if (!config.isAvailable() || config.isForbiden()) {
            if (HttpDnsLog.DEBUG) {
                HttpDnsLog.debug(TAG, "config not usable, skip " + host);
            }
            return null;
        }
        CacheEntry entry = cache.get(host);
        // An entry is valid only strictly before expireAt. Empty answers are served from the cache
        // too.
        if (entry != null && entry.expireAt > System.currentTimeMillis()) {
            return entry.ips;
        }
        HttpRequest request = httpClient.newRequest().setPath(RESOLVE_PATH).addParam("host", host);
        String[] ips = httpClient.newCall(this, request, IPS_PARSER).execute();
        // A null result is not cached, so the next call asks the servers again.
        if (ips != null) {
            // For example, cacheTime 5 gives an entry valid for 300000 ms.
            cache.put(host, new CacheEntry(ips, System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(config.getCacheTime())));
        }
        return ips;
    }

    private static final class CacheEntry {
        final String[] ips;
        final long expireAt;

        CacheEntry(String[] ips, long expireAt) {
            this.ips = ips;
            this.expireAt = expireAt;
        }
    }
}
