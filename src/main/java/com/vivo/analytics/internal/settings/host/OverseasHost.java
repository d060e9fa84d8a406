/*
 * Overseas region host; every channel uses this one placeholder name.
 */
package com.vivo.analytics.internal.settings.host;

public final class OverseasHost extends RegionHost {
    public OverseasHost() {
        super("oversea.analytics.invalid");
    }
}
