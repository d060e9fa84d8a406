package com.vivo.analytics.config;

import com.vivo.analytics.ApiMarker;

/**
 * Switches and thresholds shared by every appId: whether reporting is allowed at all, and with
 * the screen off, in power saving or on low battery.
 */
@ApiMarker
public final class GlobalConfig extends Config {

    /**
     * Private, so instances come only from Builder.build.
     */
    private GlobalConfig(BuilderImpl builder) {
        super(builder);
    }

    /**
     * The overrides only narrow the return type to Builder, so chained calls can still end with a
     * build that returns GlobalConfig.
     */
    @ApiMarker
    public static final class Builder extends BuilderImpl {
        public Builder() {
        }

        @Override
        public GlobalConfig build() {
            return new GlobalConfig(this);
        }

        @Override
        public Builder setReportEnable(boolean z) {
            return (Builder) super.setReportEnable(z);
        }

        @Override
        public Builder setReportEnableWhenScreenOff(boolean z) {
            return (Builder) super.setReportEnableWhenScreenOff(z);
        }

        @Override
        public Builder setReportEnableWhenSavePower(boolean z) {
            return (Builder) super.setReportEnableWhenSavePower(z);
        }

        @Override
        public Builder setReportEnableWhenLowPower(boolean z) {
            return (Builder) super.setReportEnableWhenLowPower(z);
        }

        @Override
        public Builder setLowPowerThreshold(int i) {
            return (Builder) super.setLowPowerThreshold(i);
        }
    }
}
