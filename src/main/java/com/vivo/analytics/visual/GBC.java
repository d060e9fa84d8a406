package com.vivo.analytics.visual;

import com.vivo.analytics.Callback;
import com.vivo.analytics.lifecycle.dispatch.Result;

/**
 * A callback that also sees the raw results of every appId (collected events 1002, common data
 * 1003) and the identifier support each appId reports.
 */
public interface GBC extends Callback {
    /** Whether the appId's identifier support changed. */
    boolean onIdsChange(String appId, int supportIssue);

    /**
     * Called with results of every appId, so implementations must tell them apart themselves.
     */
    void onCallback(Result result);
}
