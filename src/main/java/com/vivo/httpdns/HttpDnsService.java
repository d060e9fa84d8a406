package com.vivo.httpdns;

import android.content.Context;

import com.vivo.httpdns.core.RequestManager;

/**
 * Entry of the HTTP-DNS SDK: init once per process, then resolve host names through the
 * HTTP-DNS servers.
 */
public class HttpDnsService {

    private static volatile RequestManager requestManager;

    /**
     * Loads the stored config and starts its update when it is missing or stale; later calls do
     * nothing.
     */
    public static synchronized void init(Context context) {
        // The lock and null check build the manager once. volatile lets getIpsByHostSync read it
        // without the lock.
        if (requestManager == null) {
            // Application context, so the manager does not hold on to an activity.
            requestManager = new RequestManager(context.getApplicationContext(), null);
        }
    }

    /**
     * Blocking; null before init or when HTTP-DNS cannot answer, an empty array when the name has
     * no address there. Either way callers fall back to system DNS.
     */
    public static String[] getIpsByHostSync(String host) {
        // Read once, so the null check and the call use the same manager.
        RequestManager manager = requestManager;
        return manager == null ? null : manager.resolve(host);
    }
}
