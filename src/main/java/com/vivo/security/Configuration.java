package com.vivo.security;

import android.content.Context;

/** Settings of the security SDK; it holds the application context the SDK works in. */
public final class Configuration {
    private final Context context;

    private Configuration(Builder builder) {
        // The context is kept as given; init rejects a null one with 501.
        this.context = builder.context;
    }

    public Context getContext() {
        return context;
    }

    public static final class Builder {
        private final Context context;

        public Builder(Context context) {
            this.context = context;
        }

        public Configuration build() {
            return new Configuration(this);
        }
    }
}
