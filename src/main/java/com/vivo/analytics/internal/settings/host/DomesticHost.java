package com.vivo.analytics.internal.settings.host;

/**
 * The domestic servers; tablets report to their own.
 */
public final class DomesticHost extends RegionHost {
    public DomesticHost(boolean tablet) {
        // Both names are reserved placeholders; the flag only picks between them.
        super(tablet ? "pad.domestic.analytics.invalid" : "domestic.analytics.invalid");
    }
}
