package com.vivo.analytics.database;

import com.vivo.analytics.core.utils.ObjectPool;
import com.vivo.analytics.event.EventDbVariants;
import com.vivo.analytics.event.EventEntity;
import com.vivo.analytics.event.EventStore;
import com.vivo.analytics.internal.log.Logger;

/**
 * Opens the event stores of the SDK over their database helpers. Its appId is the app's own
 * (manifest) appId, whose table each helper creates with its database.
 */
public final class DatabaseManager {
    /**
     * The app's own appId, passed unchanged by getAppId.
     */
    private final String appId;
    private final DbLogger logger = new DbLogger() {
        @Override
        public void d(String tag, String msg) {
            Logger.debug(tag, msg);
        }

        @Override
        public void d(String tag, String msg, Throwable t) {
            // The throwable is appended to the message as text, so debug logs show no stack trace.
            Logger.debug(tag, msg + t);
        }

        @Override
        public void e(String tag, String msg) {
            Logger.error(tag, msg);
        }

        @Override
        public void warn(String tag, String msg, Throwable t) {
            Logger.warn(tag, msg, t);
        }
    };

    public DatabaseManager(String appId) {
        this.appId = appId;
    }

    public String getAppId() {
        return appId;
    }

    public EventStore create(Class<EventStore> type, EventDbVariants.Variant helper, ObjectPool.Factory<EventEntity> factory) {
        // Set before the store opens, so messages logged while opening already go through Logger.
        helper.setLogger(logger);
        // The cast checks the store against type at runtime.
        return type.cast(helper.openStore(factory));
    }
}
