package com.vivo.analytics.settings;

import android.content.Context;
import android.text.TextUtils;

import com.vivo.analytics.core.http.HttpClient;
import com.vivo.analytics.http.HttpRequest;
import com.vivo.analytics.http.HttpResponse;
import com.vivo.analytics.internal.log.Logger;
import com.vivo.analytics.internal.report.RetryPolicy;
import com.vivo.analytics.network.Call;
import com.vivo.analytics.task.HttpRequestRunnable;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.IntConsumer;
import java.util.function.LongConsumer;

/**
 * Fetches an appId's server config from its config URL ({@link AnalyticsConfig#getDecryptedHost()})
 * and applies it. The request is made when the server asked for it (an upload answered "update
 * config"), or when the config is due: its refresh interval has passed, or the system's unified
 * config holds a newer version than confVer; never within the refresh window of the last update.
 * The answer is a JSON object whose keys are the config's {@link ConfigKey} names; a failed, empty
 * or unparsable answer leaves the config as it was.
 */
public final class ConfigQueryTask extends HttpRequestRunnable {
    private static final String TAG = "ConfigQuery";

    private final Context context;
    private final AnalyticsConfig config;
    private final String sourceAppId;
    private final boolean requested;

    /**
     * @param sourceAppId the app's own appId, which the unified config matches entries against
     * @param requested   whether the server asked for the config
     */
    public ConfigQueryTask(HttpClient client, AnalyticsConfig config, String sourceAppId, boolean requested) {
        super(client, "v-config-" + config.getAppId(), true, false);
        this.context = config.getContext();
        this.config = config;
        this.sourceAppId = sourceAppId;
        this.requested = requested;
    }

    @Override
    protected HttpRequest createRequest() {
        // The refresh window is checked first, so even a requested query is skipped inside it.
        // Through short-circuit, the unified config is read only when the query is neither
        // requested nor due. A null request means none is sent.
        if (config.isWithinRefreshWindow() || !(requested || config.isRefreshDue() || isUnifyConfigNewer())) {
            return null;
        }
        String appId = config.getAppId();
        return new HttpRequest(config.getDecryptedHost(), HttpRequest.REQUEST_TYPE_CONFIG, config, null,
                RetryPolicy.createDefault())
                .setAppId(appId)
                .addHeader(HttpRequest.HEADER_CONTENT_TYPE, HttpRequest.CONTENT_TYPE_JSON)
                .addQueryParam("appId", appId)
                .addQueryParam("confVer", config.getConfVer())
                .setBody(config.queryReporter(false), 0);
    }

    private boolean isUnifyConfigNewer() {
        Long version = new UnifyConfigQuery(context, config.getAppId(), sourceAppId).call();
        long confVer;
        try {
            // A confVer that is not a number counts as 0, so any unified version above 0 is newer.
            // A null version is never newer.
            confVer = Long.parseLong(config.getConfVer());
        } catch (NumberFormatException e) {
            confVer = 0;
        }
        return version != null && version > confVer;
    }

    @Override
    protected long getTimeoutMillis() {
        return config.getNetTimeout();
    }

    @Override
    protected void onRequestFinished(int requestCode) {
        // Whenever a request was actually made, the reporter is flushed, whether it succeeded or
        // failed.
        if (requestCode != CODE_NO_REQUEST) {
            config.flushReporter();
        }
        super.onRequestFinished(requestCode);
    }

    @Override
    public boolean onResponse(Call<HttpResponse> call, HttpResponse response) {
        if (TextUtils.isEmpty(response.response)) {
            Logger.warn(TAG, "empty config of " + config.getAppId());
            return false;
        }
        try {
            apply(new JSONObject(response.response));
        } catch (JSONException e) {
            Logger.warn(TAG, "config of " + config.getAppId() + " unreadable: " + e.getMessage());
            return false;
        }
        // Set only after a parsed answer, so a failed or unreadable answer does not start the
        // refresh window.
        config.setLastUpdateTime(System.currentTimeMillis()).persist();
        Logger.info(TAG, "config of " + config.getAppId() + " updated, confVer " + config.getConfVer());
        return true;
    }

    @Override
    public void onError(Call<HttpResponse> call, Throwable th) {
        Logger.warn(TAG, "config request of " + config.getAppId() + " failed: " + th);
    }

    /** Every value is read before any is set, so an answer with an unreadable value changes nothing. */
    private void apply(JSONObject json) throws JSONException {
        List<Runnable> updates = new ArrayList<>();
        readBoolean(json, "forbid", config::setForbid, updates);
        readInt(json, "delay", config::setDelay, updates);
        readInt(json, "delayRandom", config::setDelayRandom, updates);
        readInt(json, "upSize", config::setUpSize, updates);
        readInt(json, "maxSize", config::setMaxSize, updates);
        readInt(json, "netType", config::setNetType, updates);
        readInt(json, "delayNetType", config::setDelayNetType, updates);
        readInt(json, "rtyCount", config::setRtyCount, updates);
        readInt(json, "rtyTimes", config::updateRtyTimes, updates);
        readInt(json, "retry", config::setRetry, updates);
        readInt(json, "imdMerge", config::setImdMerge, updates);
        readInt(json, "logIdSwitch", config::setLogIdSwitch, updates);
        readInt(json, "spl", config::setSpl, updates);
        readBoolean(json, "session-tickets", config::setSessionTickets, updates);
        readLong(json, "data_expiration", config::setDataExpiration, updates);
        readInt(json, "noNetReport", config::setNoNetReport, updates);
        readInt(json, "immediate-limit-count", config::setImmediateLimitCount, updates);
        readInt(json, "immediate-limit-flow", config::setImmediateLimitFlow, updates);
        readInt(json, "delay-limit-count", config::setDelayLimitCount, updates);
        readInt(json, "delay-limit-flow", config::setDelayLimitFlow, updates);
        readString(json, "param-forbid", config::setParamForbid, updates);
        readString(json, "events", config::setEventsJson, updates);
        readString(json, "confVer", config::setConfVer, updates);
        readLong(json, "refresh", config::setRefreshInterval, updates);
        readString(json, "hostSeed", config::setHostSeed, updates);
        readString(json, "singleImdUrl", config::setSingleImdUrl, updates);
        readString(json, "singleDelayUrl", config::setSingleDelayUrl, updates);
        readString(json, "traceImdUrl", config::setTraceImdUrl, updates);
        readString(json, "traceDelayUrl", config::setTraceDelayUrl, updates);
        for (Runnable update : updates) {
            update.run();
        }
    }

    private static void readInt(JSONObject json, String key, IntConsumer setter, List<Runnable> updates)
            throws JSONException {
        if (json.has(key)) {
            // getInt also takes a number given as a string, or a double (truncated). Anything else
            // throws, and the whole answer is dropped.
            int value = json.getInt(key);
            updates.add(() -> setter.accept(value));
        }
    }

    private static void readLong(JSONObject json, String key, LongConsumer setter, List<Runnable> updates)
            throws JSONException {
        if (json.has(key)) {
            long value = json.getLong(key);
            updates.add(() -> setter.accept(value));
        }
    }

    private static void readBoolean(JSONObject json, String key, Consumer<Boolean> setter, List<Runnable> updates)
            throws JSONException {
        if (json.has(key)) {
            // getBoolean also takes the strings "true" and "false" in any case. Anything else
            // throws.
            boolean value = json.getBoolean(key);
            updates.add(() -> setter.accept(value));
        }
    }

    /** A JSON array or object value is set as its JSON text (the events are an array). */
    private static void readString(JSONObject json, String key, Consumer<String> setter, List<Runnable> updates)
            throws JSONException {
        if (json.has(key)) {
            // A JSON null becomes the text "null"; a number becomes its decimal text.
            String value = json.get(key).toString();
            updates.add(() -> setter.accept(value));
        }
    }
}
