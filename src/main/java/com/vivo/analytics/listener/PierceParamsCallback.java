/*
 * Gets the pierce params that requestPierceParams asks the trace dispatcher for.
 */
package com.vivo.analytics.listener;

import com.vivo.analytics.ApiMarker;

import java.util.Map;

@ApiMarker
public interface PierceParamsCallback {
    void onPierceParams(Map<String, String> params);
}
