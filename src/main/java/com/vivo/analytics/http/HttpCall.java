/*
 * Sends one upload, either on the caller's thread or on a new thread, and turns every outcome into
 * an HttpResponse instead of an exception. The request body is encoded (gzip, then encryption)
 * before an OkHttp request is built with the query string, headers and an optional POST body. The
 * response is read in full and its headers are copied. Unless the response came only from the
 * cache, its sent and received sizes are added to the request's traffic stats.
 */
package com.vivo.analytics.http;

import android.content.Context;

import com.vivo.analytics.core.exception.HttpException;
import com.vivo.analytics.core.utils.SecurityUtil;
import com.vivo.analytics.core.utils.ZipUtil;
import com.vivo.analytics.data.dispatch.TrafficStats;
import com.vivo.analytics.internal.log.Logger;
import com.vivo.analytics.network.Call;
import com.vivo.analytics.network.Callback;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * An {@link HttpRequest} sent with OkHttp. The body is gzipped when the request is compressed and
 * then encrypted with the security cipher when it is encrypted. Any HTTP status other than 2xx,
 * and any failure, gives an error response; a response served from the cache has result code 1
 * and costs no traffic. The traffic of each upload is added to the request's stats.
 */
public final class HttpCall implements Call<HttpResponse> {
    private static final String TAG = "HttpCall";

    private final Context context;
    private final OkHttpClient client;
    private final HttpRequest request;

    public HttpCall(Context context, OkHttpClient client, HttpRequest request, long timeoutMillis) {
        this.context = context;
        // newBuilder copies the given client's settings and connection pool; callTimeout bounds
        // the whole call, and running past it shows up as an InterruptedIOException below.
        this.client = client.newBuilder().callTimeout(timeoutMillis, TimeUnit.MILLISECONDS).build();
        this.request = request;
    }

    @Override
    public HttpResponse execute() {
        byte[] body;
        okhttp3.Call call;
        try {
            // Encoding and request building fail before anything is sent, so their errors are
            // reported as I/O errors and the traffic stats are not touched.
            body = encode();
            call = client.newCall(toOkRequest(body));
        } catch (Exception e) {
            Logger.error(TAG, "encode " + request + " failed: " + e);
            return HttpResponse.createError(new HttpException(HttpException.CODE_IO, "encode failed", e));
        }
        // try-with-resources closes the response and its body on every path, including the early
        // return for a non-2xx status.
        try (Response response = call.execute()) {
            if (!response.isSuccessful()) {
                return HttpResponse.createError(new HttpException(HttpException.CODE_HTTP_STATUS,
                        "http status " + response.code(), null));
            }
            String text = response.body() != null ? response.body().string() : "";
            Map<String, String> headers = new HashMap<>();
            for (String name : response.headers().names()) {
                headers.put(name, response.header(name));
            }
            // Result code 1 only when OkHttp served the response from its cache with no network
            // response; a cached response revalidated over the network keeps 0.
            int resultCode = response.networkResponse() == null && response.cacheResponse() != null ? 1 : 0;
            int txBytes = body != null ? body.length : 0;
            // The received size is the character length of the decoded body text, so a
            // 120-character reply counts 120.
            int rxBytes = text.length();
            if (resultCode == 0) {
                recordTraffic(txBytes + rxBytes);
            }
            return HttpResponse.create(response.code(), text, headers, resultCode, txBytes, rxBytes);
        } catch (InterruptedIOException e) {
            return HttpResponse.createError(new HttpException(HttpException.CODE_TIMEOUT, "timeout", e));
        } catch (IOException e) {
            return HttpResponse.createError(new HttpException(HttpException.CODE_IO, String.valueOf(e.getMessage()), e));
        }
    }

    @Override
    public void enqueue(Callback<HttpResponse> callback) {
        // Each enqueued call gets its own thread, named after the request sequence, and the
        // callback runs on that thread rather than the caller's.
        new Thread(() -> {
            HttpResponse response = execute();
            if (response.hasNoError()) {
                callback.onSuccess(this, response);
            } else {
                callback.onFailure(this, response.getError());
            }
        }, "v-http-" + request.getSequence()).start();
    }

    private byte[] encode() throws IOException {
        byte[] body = request.getBodyBytes();
        // Compression comes before encryption, so the receiver must decrypt first and then gunzip;
        // a null body skips both steps.
        if (body != null && request.isCompressed()) {
            body = ZipUtil.compress(body);
        }
        if (body != null && request.isEncrypted()) {
            body = SecurityUtil.aesEncrypt(context, body);
        }
        return body;
    }

    private Request toOkRequest(byte[] body) {
        String query = request.getQueryString();
        // The query is joined with "&" when the URL already has a "?", so "/up?a=1" with "b=2"
        // gives "/up?a=1&b=2"; a null or empty query leaves the URL as it is.
        String url = query == null || query.isEmpty() ? request.getUrl()
                : request.getUrl() + (request.getUrl().contains("?") ? "&" : "?") + query;
        Request.Builder builder = new Request.Builder().url(url);
        for (Map.Entry<String, String> header : request.getHeaders().entrySet()) {
            builder.header(header.getKey(), header.getValue());
        }
        // This is set after the request's own headers, so it replaces any Content-Encoding they
        // carried.
        if (request.isCompressed()) {
            builder.header("Content-Encoding", "gzip");
        }
        // Method 1 is sent as POST, with an empty body when encoding gave null; any other value
        // keeps the builder's default GET with no body.
        if (request.getMethod() == 1) {
            builder.post(RequestBody.create(body != null ? body : new byte[0], MediaType.parse(request.getContentType())));
        }
        return builder.build();
    }

    private void recordTraffic(int bytes) {
        TrafficStats stats = request.getResponseHandler();
        // Traffic is counted only when the request has both stats and a callback. Expired stats
        // are reset before this upload's bytes are added, with type 1 for event requests and 0 for
        // any other request.
        if (stats != null && request.getCallback() != null) {
            stats.resetIfExpired();
            int type = request.getRequestType() == HttpRequest.REQUEST_TYPE_EVENT ? 1 : 0;
            stats.recordTraffic(type, request.getEventCount(), bytes, request.getCallback());
        }
    }
}
