package com.evmerel.account.base.net;

import java.util.HashMap;
import java.util.Map;

/**
 * Starts the SDK's requests to the account servers; each runs as its own HttpConnectTask.
 */
public class NetworkManager {
    private static final NetworkManager INSTANCE = new NetworkManager();

    public static NetworkManager getInstance() {
        return INSTANCE;
    }

    public void request(HttpMethod method, String url, Map<String, String> params, boolean signParams,
            HttpCallback callback) {
        // params is copied, so later changes by the caller do not reach the request; null params
        // throws.
        new HttpConnectTask(method, url, new HashMap<>(params), signParams, callback).execute();
    }
}
