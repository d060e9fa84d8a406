package com.vivo.analytics.settings;

import android.content.ContentResolver;
import android.content.Context;
import android.text.TextUtils;

import com.vivo.analytics.core.utils.SystemSettingUtils;

/**
 * Host overrides of the device: a system setting under a channel's key (such as
 * "com.vivo.analytics_ort_key") replaces that channel's host.
 */
public final class HostCache {
    private static final HostCache INSTANCE = new HostCache();

    /**
     * Null until init gets a non-null context, and until then getHost always returns the default.
     */
    private volatile ContentResolver resolver;

    private HostCache() {
    }

    public static HostCache getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
        // Keeps the first resolver it gets, so later init calls do nothing.
        if (resolver == null && context != null) {
            resolver = context.getContentResolver();
        }
    }

    public String getHost(String key, String defaultHost) {
        ContentResolver cr = resolver;
        String host = cr == null ? null : SystemSettingUtils.getStringWithDefault(cr, key, defaultHost);
        // A missing or empty setting falls back to defaultHost, so the result is empty only when
        // defaultHost is.
        return TextUtils.isEmpty(host) ? defaultHost : host;
    }
}
