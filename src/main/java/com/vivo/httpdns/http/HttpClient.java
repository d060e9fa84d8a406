/*
 * Runs HTTP-DNS requests. newRequest builds an HttpRequest, and newCall binds it to the request
 * manager and a Parser. The Call's execute tries each server from the manager in turn and parses
 * the first 200 answer. enqueue runs the same loop on the manager's executor and reports to a
 * ResultCallback, taking the failure code and message from the fields execute last wrote. The
 * servers, scheme, account id and context are all read from the request manager when the call
 * runs.
 */
package com.vivo.httpdns.http;

import com.vivo.httpdns.callback.ResultCallback;
import com.vivo.httpdns.config.Config;
import com.vivo.httpdns.core.NamedRunnable;
import com.vivo.httpdns.core.RequestManager;
import com.vivo.httpdns.log.HttpDnsLog;
import com.vivo.httpdns.parser.Parser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;

/**
 * Sends HttpRequests to the HTTP-DNS servers over HttpURLConnection.
 */
public class HttpClient {

    private static final String TAG = "HttpClient";

    /**
     * Applies to connecting and to reading separately, for each server, so one unresponsive server
     * can cost up to about 10 s before the next is tried.
     */
    private static final int TIMEOUT_MS = 5000;

    public HttpRequest newRequest() {
        return new HttpRequest();
    }

    public <T> Call<T> newCall(RequestManager requestManager, HttpRequest request, Parser<T> parser) {
        return new Call<>(requestManager, request, parser);
    }

    public static class Call<T> {
        private final RequestManager requestManager;
        private final HttpRequest request;
        private final Parser<T> parser;
        /**
         * These fields hold the last failure for enqueue. With an empty server list the loop never
         * runs, so the callback gets -1 and "no http-dns server".
         */
        private int code = -1;
        private String message = "no http-dns server";

        Call(RequestManager requestManager, HttpRequest request, Parser<T> parser) {
            this.requestManager = requestManager;
            this.request = request;
            this.parser = parser;
        }

        /**
         * Tries the servers in order until one answers 200 with a body the parser takes; every
         * request carries the package name and the config's account id. Returns null when none
         * does.
         */
        public T execute() {
            Config config = requestManager.getConfig();
            // The parameters are added to the call's request on every execute. The request keeps
            // one value per key, so a second execute replaces pkg and id rather than duplicating
            // them.
            request.addParam("pkg", requestManager.getContext().getPackageName())
                    .addParam("id", config.getAccountId());
            String scheme = config.isHttps() ? "https://" : "http://";
            for (String server : requestManager.getServers()) {
                HttpURLConnection connection = null;
                try {
                    // toPathAndQuery may throw UnsupportedEncodingException, which is an
                    // IOException, so an encoding failure is handled like a network failure and
                    // the next server is tried.
                    connection = (HttpURLConnection) new URL(scheme + server + request.toPathAndQuery()).openConnection();
                    connection.setConnectTimeout(TIMEOUT_MS);
                    connection.setReadTimeout(TIMEOUT_MS);
                    // getResponseCode performs the request. A non-200 answer raises no exception,
                    // so code and message keep what the server sent and the loop moves on.
                    code = connection.getResponseCode();
                    message = connection.getResponseMessage();
                    if (code == HttpURLConnection.HTTP_OK) {
                        // The first 200 ends the loop with whatever the parser returns, even null,
                        // so later servers are not tried; the finally block still disconnects.
                        return parser.parse(requestManager, read(connection.getInputStream()));
                    }
                } catch (IOException | JSONException e) {
                    // -1 marks a local I/O or JSON parse failure, as opposed to an HTTP status.
                    code = -1;
                    message = e.getMessage();
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
                HttpDnsLog.warn(TAG, "server " + server + " failed, code:" + code + ", msg:" + message);
            }
            return null;
        }

        public void enqueue(final ResultCallback<T> callback) {
            requestManager.execute(new NamedRunnable("v-http-call") {
                @Override
                protected void execute() {
                    // Runs on the manager's executor thread. A null result, whether every server
                    // failed or the parser returned null, is reported through failed with the code
                    // and message execute last wrote.
                    T result = Call.this.execute();
                    if (result != null) {
                        callback.succeed(result);
                    } else {
                        callback.failed(code, message);
                    }
                }
            });
        }

        /**
         * try-with-resources closes the stream. The bytes are decoded once at the end, so a UTF-8
         * character split across two 4096-byte reads is still decoded whole.
         */
        private static String read(InputStream in) throws IOException {
            try (InputStream input = in) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n; (n = input.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                }
                return new String(out.toByteArray(), StandardCharsets.UTF_8);
            }
        }
    }
}
