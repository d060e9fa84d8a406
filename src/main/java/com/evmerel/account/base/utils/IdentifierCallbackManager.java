package com.evmerel.account.base.utils;

import com.evmerel.account.base.listener.IAccountIdentifierCallback;

/**
 * Holds the host app's device-identifier callback; while none is set, requests carry empty ids.
 */
public class IdentifierCallbackManager {
    private static final IdentifierCallbackManager INSTANCE = new IdentifierCallbackManager();

    /**
     * Volatile because the host sets it on one thread and request threads read it. Null until the
     * host sets it.
     */
    public volatile IAccountIdentifierCallback identifierCallback;

    public static IdentifierCallbackManager getInstance() {
        return INSTANCE;
    }
}
