package com.evmerel.account.base.data;

import android.os.Bundle;
import android.util.LruCache;

/**
 * In-memory cache of the logged-in account's fields, keyed by field name. It is emptied when the
 * account logs out.
 */
public class UserInfoStore {
    public static volatile UserInfoStore instance;
    /**
     * Holds at most 64 fields; beyond that the least recently used one is evicted.
     */
    public final LruCache<String, String> cache = new LruCache<>(64);

    public static UserInfoStore getInstance() {
        if (instance == null) {
            synchronized (UserInfoStore.class) {
                if (instance == null) {
                    instance = new UserInfoStore();
                }
            }
        }
        return instance;
    }

    public boolean contains(String key) {
        // A stored value is never null, so null from get means absent.
        return key != null && cache.get(key) != null;
    }

    public String get(String key) {
        return key == null ? null : cache.get(key);
    }

    public void put(String key, String value) {
        // Null keys or values are dropped, since LruCache rejects them with an exception.
        if (key != null && value != null) {
            cache.put(key, value);
        }
    }

    /**
     * Caches every String entry of a reply; other entries, such as its int stat, are left out.
     */
    public void save(Bundle bundle) {
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            if (value instanceof String) {
                put(key, (String) value);
            }
        }
    }
}
