/*
 * Builds and holds the shared OkHttpClient as a singleton. buildClient sets fixed timeouts, a
 * connection pool and HttpDnsLookup, adds interceptors based on the environment and LogControl,
 * passes the builder through each ClientBuildHooker, stores the result and then calls every
 * registered ClientListener with it. A listener added after a build only sees later builds.
 */
package net.obverel;

import app.util.ConfigEnvManager;
import app.util.Logger;

import com.vivo.wallet.appwidget.vivohttp.model.LogControl;

import net.zalrorix.HttpDnsLookup;
import net.landevex.LogInterceptor;
import net.landevex.SecurityInterceptor;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.ConnectionPool;
import okhttp3.OkHttpClient;

public class HttpEngine {
    private volatile OkHttpClient client;
    private volatile List<ClientBuildHooker> hookers = new ArrayList<>();
    private volatile List<ClientListener> listeners = new ArrayList<>();

    private HttpEngine() {}

    public static HttpEngine getInstance() {
        return Holder.get();
    }

    private void notifyClientReady() {
        for (ClientListener listener : listeners) {
            listener.onClientCreated(client);
        }
    }

    /**
     * Hookers run in list order, each receiving the builder returned by the previous one.
     */
    private OkHttpClient.Builder applyHookers(@NonNull OkHttpClient.Builder origin) {
        OkHttpClient.Builder builder = origin;
        for (ClientBuildHooker hooker : hookers) {
            Logger.debug("HttpEngine", "ClientBuildHooker from: " + hooker.getClass().getName());
            builder = hooker.hookBuilder(builder);
        }
        return builder;
    }

    public synchronized void addListener(ClientListener listener) {
        if (listener == null) {
            return;
        }
        listeners.add(listener);
    }

    /**
     * Each call creates a fresh client and pool, replaces the stored client and notifies every
     * listener again; synchronization keeps a build and addListener from overlapping.
     */
    public synchronized OkHttpClient buildClient() {
        OkHttpClient.Builder strapClientBuilder = new OkHttpClient.Builder();
        // Keeps at most 5 idle connections, each evicted after 10 seconds idle.
        ConnectionPool pool = new ConnectionPool(5, 10, TimeUnit.SECONDS);
        strapClientBuilder.retryOnConnectionFailure(true)
            .connectTimeout(20 * 1000, TimeUnit.MILLISECONDS)
            .readTimeout(20 * 1000, TimeUnit.MILLISECONDS)
            .connectionPool(pool)
            .dns(HttpDnsLookup.getInstance());

        // Interceptors run in the order added, so the log interceptor sees the plain request
        // before SecurityInterceptor encrypts it, and the response after it is decrypted.
        if (!ConfigEnvManager.getInstance().isProduction()) {
            strapClientBuilder.addInterceptor(new LogInterceptor("", true));
        }

        if (LogControl.getEnabled()) {
            strapClientBuilder.addInterceptor(new SecurityInterceptor());
        }

        // Hookers run after all defaults are set, so they can override any of them; listeners are
        // notified only once the field holds the new client.
        client = applyHookers(strapClientBuilder).build();
        notifyClientReady();
        return client;
    }

    private static class Holder {
        private static final HttpEngine instance = new HttpEngine();

        static HttpEngine get() {
            return instance;
        }
    }
}
