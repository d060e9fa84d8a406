package com.vivo.security;

import android.content.Context;

/**
 * Process-wide state of the security SDK: the configuration it was initialised with. The cipher
 * methods refuse to work until init has succeeded.
 */
public final class MobileAgentManager {
    /** Log tag; SecurityInit sets it to include the package name. */
    public static String TAG = "MobileAgentManager";

    private static final MobileAgentManager INSTANCE = new MobileAgentManager();

    private Configuration configuration;

    private MobileAgentManager() {
    }

    public static MobileAgentManager getInstance() {
        return INSTANCE;
    }

    /** isActiveCall tells an app's own call from one made on its behalf; both initialise alike. */
    public synchronized boolean init(Configuration configuration, boolean isActiveCall) throws JVQException {
        // Rejected before any state changes, so a failed init keeps the earlier configuration.
        if (configuration == null || configuration.getContext() == null) {
            throw new JVQException("invalid input params!", 501);
        }
        // A later init replaces the configuration; the method never returns false.
        this.configuration = configuration;
        return true;
    }

    public synchronized boolean checkInited() {
        return configuration != null;
    }

    /** The context given at init, or null before it. */
    public synchronized Context getContext() {
        return configuration == null ? null : configuration.getContext();
    }

    public synchronized void freeResource() {
        // checkInited is false again until the next init.
        configuration = null;
    }
}
