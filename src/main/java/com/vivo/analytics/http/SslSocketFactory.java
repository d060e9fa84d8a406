/*
 * Builds an SSLSocketFactory over an SSLContext initialised with the platform's default trust
 * managers, optionally with a persistent session cache. If no context can be created, it falls
 * back to the default factory. Every createSocket overload delegates to that inner factory and
 * then, when tickets are enabled, turns on session tickets for the returned SSLSocket. Failures
 * while creating the trust managers or context, installing the cache or enabling tickets are
 * logged and swallowed.
 */
package com.vivo.analytics.http;

import android.content.Context;
import android.net.SSLSessionCache;
import android.net.ssl.SSLSockets;

import com.vivo.analytics.internal.log.Logger;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyStore;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSessionContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

final class SslSocketFactory extends SSLSocketFactory {

    private final static String TAG = "SSLSocketFactory";
    @Deprecated
    private final static String[] PROTOCOLS = new String[] { "TLSv1.2", "TLSv1.1" };

    /**
     * Read by applySessionTickets for every created socket; the create factory sets it and
     * createWithoutTickets clears it.
     */
    private final boolean enableSessionTickets;
    private final SSLSocketFactory delegate;

    /**
     * Combines the caller's flag with Logger.DEBUG and gates the logs for install and ticket
     * failures.
     */
    private final boolean logEnabled;

    public static SSLSocketFactory create(Context context, boolean enableLog) {
        return new SslSocketFactory(context, true, true, enableLog);
    }

    public static SSLSocketFactory createWithoutTickets(Context context, boolean enableLog) {
        return new SslSocketFactory(context, false, true, enableLog);
    }

    public SslSocketFactory(Context context, boolean enableSessionTickets,
                            boolean installSessionCache, boolean enableLog) {
        this.enableSessionTickets = enableSessionTickets;
        this.logEnabled = enableLog && Logger.DEBUG;

        SSLContext sslContext = null;

        try {
            // init gets null key managers and a null random source, and createTrustManagers may
            // return null, in which case SSLContext uses its provider's default trust managers.
            sslContext = SSLContext.getInstance("SSL");
            sslContext.init(null, createTrustManagers(), null);
        } catch (Throwable t) {
            if (Logger.DEBUG) {
                Logger.error(TAG, "SSLContext Exception:", t);
            } else {
                Logger.error(TAG, "SSLContext Exception: " + t.getMessage());
            }
        }

        if (sslContext != null) {
            if (installSessionCache && context != null) {
                // Installation goes through reflection; a false result only causes a log line, and
                // that line depends on enableLog alone rather than on logEnabled.
                boolean r = installSessionCache(createSessionCache(context), sslContext);

                if (!r && enableLog) {
                    Logger.error(TAG, "install() invoke failed!!!");
                }
            }

            SSLSessionContext clientSessionContext = sslContext.getClientSessionContext();
            if (clientSessionContext != null) {
                // Limits the client session cache to one entry, so at most one session is held for
                // resumption at a time.
                clientSessionContext.setSessionCacheSize(1);
            }

            this.delegate = sslContext.getSocketFactory();
        } else {
            // Used when no context could be created; sockets from this factory still pass through
            // applySessionTickets.
            this.delegate = (SSLSocketFactory) SSLSocketFactory.getDefault();
        }
    }

    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose)
            throws IOException {
        // Each overload follows the same pattern: create the socket through the delegate, then
        // apply tickets to it.
        return applySessionTickets(delegate.createSocket(socket, host, port, autoClose));
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return delegate.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return delegate.getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return applySessionTickets(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort)
            throws IOException {
        return applySessionTickets(delegate.createSocket(host, port, localHost, localPort));
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return applySessionTickets(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress,
                               int localPort) throws IOException {
        return applySessionTickets(delegate.createSocket(address, port, localAddress, localPort));
    }

    private SSLSessionCache createSessionCache(Context context) {
        try {
            // The File constructor throws IOException when the cache directory cannot be prepared;
            // the Context form is tried instead.
            return new SSLSessionCache(new File(context.getCacheDir(), "sslCache"));
        } catch (IOException e) {
            return new SSLSessionCache(context);
        }
    }

    private TrustManager[] createTrustManagers() {
        TrustManagerFactory trustManagerFactory = null;
        TrustManager[] tm = null;

        try {
            String algorithm = TrustManagerFactory.getDefaultAlgorithm();
            trustManagerFactory = TrustManagerFactory.getInstance(algorithm);
            // A null KeyStore initialises the factory from the system's default trusted
            // certificates.
            trustManagerFactory.init((KeyStore) null);
        } catch (Throwable t) {
            if (Logger.DEBUG) {
                Logger.error(TAG, "TrustManagerFactory Exception:", t);
            } else {
                Logger.error(TAG, "TrustManagerFactory Exception: " + t.getMessage());
            }
            // On any failure the method returns null, leaving SSLContext.init to choose its
            // default trust managers.
            trustManagerFactory = null;
        }

        if (trustManagerFactory != null) {
            tm = trustManagerFactory.getTrustManagers();
        }

        return tm;
    }


    private boolean installSessionCache(SSLSessionCache sessionCache, SSLContext sslContext) {
        boolean r = true;
        Class<? extends SSLSessionCache> clz = sessionCache.getClass();

        try {
            // Looks up a public method named install that takes the cache and the context;
            // invoking it with a null receiver works only if it is static, and any failure in the
            // lookup or the call makes this return false.
            Method method = clz.getMethod("install", SSLSessionCache.class, SSLContext.class);

            method.invoke(null, sessionCache, sslContext);
        } catch (Throwable t) {
            r = false;
            if (logEnabled) {
                Logger.error(TAG, "install Exception", t);
            }
        }

        return r;
    }

    private Socket applySessionTickets(Socket socket) {
        // Non-SSL sockets, and sockets from factories built without tickets, are returned
        // untouched.
        if (enableSessionTickets && socket instanceof SSLSocket) {
            boolean r = setSessionTicketsEnabled((SSLSocket) socket);

            if (!r && logEnabled) {
                Logger.error(TAG, "setUseSessionTickets() invoke failed!!!");
            }
        }

        return socket;
    }

    private boolean setSessionTicketsEnabled(SSLSocket socket) {
        boolean r = true;
        try {
            // Catching Throwable covers both exceptions from the call and linkage errors where
            // SSLSockets is not available, so ticket setup never stops socket creation and the
            // same socket is always returned.
            SSLSockets.setUseSessionTickets(socket, true);
        } catch (Throwable t) {
            r = false;
            if (logEnabled) {
                Logger.warn(TAG, "setUseSessionTickets()", t);
            }
        }

        return r;
    }
}
