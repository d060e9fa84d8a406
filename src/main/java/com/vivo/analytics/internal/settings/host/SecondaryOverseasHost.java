/*
 * Second overseas region host; every channel uses this one placeholder name.
 */
package com.vivo.analytics.internal.settings.host;

public final class SecondaryOverseasHost extends RegionHost {
    public SecondaryOverseasHost() {
        super("oversea2.analytics.invalid");
    }
}
