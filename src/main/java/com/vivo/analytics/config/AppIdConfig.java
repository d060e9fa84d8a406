/*
 * Public, chainable configuration for a single appId. Apps build it through AppIdConfig.Builder,
 * and newBuilder starts a builder from an existing config so it can be changed and rebuilt. All
 * storage and defaults live in Config and BuilderImpl.
 */
package com.vivo.analytics.config;

import com.vivo.analytics.ApiMarker;

/**
 * Settings of one appId: identifiers, encryption, wifi-only reporting and upload URLs.
 */
@ApiMarker
public final class AppIdConfig extends Config {

    /**
     * Private, so Builder.build is the only way to create an instance.
     */
    private AppIdConfig(BuilderImpl builder) {
        super(builder);
    }

    @Override
    public Builder newBuilder() {
        // Starts a Builder through the package-private Builder(Config) constructor, seeded from
        // this config.
        return new Builder(this);
    }

    @ApiMarker
    public static final class Builder extends BuilderImpl {
        public Builder() {
        }

        Builder(Config config) {
            super(config);
        }

        @Override
        public AppIdConfig build() {
            return new AppIdConfig(this);
        }

        @Override
        public Builder setIdentifiers(int i) {
            // Each override only calls the BuilderImpl setter and casts the result. That keeps
            // chained calls typed as AppIdConfig.Builder, so the chain can end in build() and
            // return an AppIdConfig.
            return (Builder) super.setIdentifiers(i);
        }

        @Override
        public Builder setOverseaIdentifiers(int i) {
            return (Builder) super.setOverseaIdentifiers(i);
        }

        @Override
        public Builder setIdTransformEnable(boolean z) {
            return (Builder) super.setIdTransformEnable(z);
        }

        @Override
        public Builder setEncryptEnable(boolean z) {
            return (Builder) super.setEncryptEnable(z);
        }

        @Override
        public Builder setOnlyWifiReport(boolean z) {
            return (Builder) super.setOnlyWifiReport(z);
        }

        @Override
        public Builder setSingleImdUrl(String str) {
            return (Builder) super.setSingleImdUrl(str);
        }

        @Override
        public Builder setSingleDelayUrl(String str) {
            return (Builder) super.setSingleDelayUrl(str);
        }

        @Override
        public Builder setTraceImdUrl(String str) {
            return (Builder) super.setTraceImdUrl(str);
        }

        @Override
        public Builder setTraceDelayUrl(String str) {
            return (Builder) super.setTraceDelayUrl(str);
        }
    }
}
