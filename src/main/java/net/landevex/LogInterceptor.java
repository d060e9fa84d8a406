package net.landevex;

import app.util.HttpLogUtils;
import app.util.Logger;

import android.text.TextUtils;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Logs each request (method, URL, body) and its answer (status, time and, when logResponse is
 * set, the body) through Logger; the request and the response pass on unchanged.
 */
public class LogInterceptor implements Interceptor {
    /**
     * Response bodies are logged up to 1 MiB. peekBody copies at most this many bytes, so a longer
     * body is cut in the log.
     */
    private static final long MAX_LOGGED_BODY = 1024 * 1024;

    private final String tag;
    private final boolean logResponse;

    public LogInterceptor(String tag, boolean logResponse) {
        // An empty tag falls back to the class name.
        this.tag = TextUtils.isEmpty(tag) ? "LogInterceptor" : tag;
        this.logResponse = logResponse;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        // A request without a body logs an empty string in place of the body.
        String body = request.body() == null ? "" : HttpLogUtils.getRequestBodyString(request);
        HttpLogUtils.logLongString(tag, "--> " + request.method() + " " + request.url() + " " + body);
        long startTime = System.currentTimeMillis();
        Response response;
        try {
            response = chain.proceed(request);
        } catch (IOException e) {
            Logger.errorWithThrowable(tag, "<-- HTTP FAILED " + request.url(), e);
            throw e;
        }
        // The time runs until proceed returns the response. Reading the body later is not
        // included.
        String result = "<-- " + response.code() + " " + request.url() + " (" + (System.currentTimeMillis() - startTime) + "ms)";
        if (logResponse) {
            // peekBody leaves the body unread for the next reader.
            result += " " + response.peekBody(MAX_LOGGED_BODY).string();
        }
        HttpLogUtils.logLongString(tag, result);
        return response;
    }
}
