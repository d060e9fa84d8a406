package com.vivo.analytics.settings;

import java.util.concurrent.TimeUnit;

/**
 * Defaults of the server-set config: stored events expire after 7 days, the config is refreshed
 * every 60 minutes.
 */
final class ConfigDefaults {
    static final long DATA_EXPIRATION = TimeUnit.DAYS.toMillis(7);
    /**
     * In minutes, unlike DATA_EXPIRATION, which is in milliseconds: 60 is one hour.
     */
    static final long REFRESH_INTERVAL = 60L;

    private ConfigDefaults() {
    }
}
