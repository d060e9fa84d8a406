package com.vivo.analytics.settings;

import android.content.Context;

import com.vivo.analytics.config.Config;

/**
 * Told of the SDK-wide config (the global switches) whenever it changes.
 */
public interface ConfigObserver {
    /**
     * config is the merged SDK-wide config, not only the part that changed.
     */
    void applyConfig(Context context, Config config);
}
