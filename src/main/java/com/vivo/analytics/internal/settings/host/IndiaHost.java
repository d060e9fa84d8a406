/*
 * India region host; every channel uses this one placeholder name.
 */
package com.vivo.analytics.internal.settings.host;

public final class IndiaHost extends RegionHost {
    public IndiaHost() {
        super("india.analytics.invalid");
    }
}
