package com.vivo.analytics.core.http;

import android.content.Context;
import android.text.TextUtils;

import com.vivo.analytics.core.event.Event;
import com.vivo.analytics.data.dispatch.TrafficStats;
import com.vivo.analytics.http.HttpCall;
import com.vivo.analytics.http.HttpRequest;
import com.vivo.analytics.http.HttpResponse;
import com.vivo.analytics.internal.AppConfigHolder;
import com.vivo.analytics.internal.report.RetryPolicy;
import com.vivo.analytics.network.Call;
import com.vivo.analytics.settings.AnalyticsConfig;

import java.util.Set;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

/**
 * Builds the upload requests of the pipeline and sends them (OkHttp). An upload is a gzipped JSON
 * POST to the channel URL of its event type, immediate or delayed, encrypted when the appId's
 * config asks for it.
 */
public final class HttpClient {
    private final Context context;
    private final OkHttpClient client;

    public HttpClient(Context context) {
        this.context = context;
        // One client is shared by all calls. Each call also gets its own overall timeout in
        // newCall.
        this.client = new OkHttpClient.Builder()
                .connectTimeout(20, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS)
                .build();
    }

    /**
     * @param whiteList whether the events are on the server's flow-limit whitelist
     * @param eventIds  the event ids the body carries, sent along as a query parameter
     * @param immediate an immediate upload, or a delayed upload of stored events
     */
    public HttpRequest buildRequest(String json, int count, int eventType, boolean whiteList, Set<String> eventIds,
            AppConfigHolder holder, AnalyticsConfig config, TrafficStats stats, boolean immediate) {
        // Immediate uploads go as event requests, delayed ones as report requests.
        HttpRequest request = new HttpRequest(urlOf(eventType, immediate, config),
                immediate ? HttpRequest.REQUEST_TYPE_EVENT : HttpRequest.REQUEST_TYPE_REPORT, config, stats,
                RetryPolicy.createDefault());
        request.setAppId(config.getAppId())
                .setCompressed(true)
                .setEncrypted(config.isEncryptEnable())
                .addHeader(HttpRequest.HEADER_CONTENT_TYPE, config.isEncryptEnable()
                        ? HttpRequest.CONTENT_TYPE_OCTET_STREAM : HttpRequest.CONTENT_TYPE_JSON)
                .addQueryParam("appId", config.getAppId())
                .addQueryParam("versionCode", String.valueOf(holder.getVersionCode()))
                .addQueryParam("eventIds", eventIds == null ? null : TextUtils.join(",", eventIds))
                .addQueryParam("fl", whiteList ? "1" : null)
                .setBody(json, count);
        return request;
    }

    /**
     * Trace and single events each have an immediate and a delay URL. Any other type uses the
     * decoded path for both.
     */
    private static String urlOf(int eventType, boolean immediate, AnalyticsConfig config) {
        switch (eventType) {
            case Event.EVENT_TYPE_TRACE:
                return immediate ? config.getTraceImdUrl() : config.getTraceDelayUrl();
            case Event.EVENT_TYPE_SINGLE:
                return immediate ? config.getSingleImdUrl() : config.getSingleDelayUrl();
            default:
                return config.getDecodedPath();
        }
    }

    public Call<HttpResponse> newCall(HttpRequest request, long timeoutMillis) {
        return new HttpCall(context, client, request, timeoutMillis);
    }

    public Call<HttpResponse> newCall(HttpRequest request, boolean cacheable) {
        request.setCacheable(cacheable);
        // The call's timeout is the request's connect plus read timeout, so 5000 + 10000 ms gives
        // 15000 ms. setCacheable changes the request passed in.
        return new HttpCall(context, client, request, request.getConnectTimeoutMs() + request.getReadTimeoutMs());
    }
}
