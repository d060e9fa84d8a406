/*
 * Keeps persisted counters of event counts and flow for the immediate channel (type 1) and the
 * delay channel (type 0), stored under the annotated keys. Callers record traffic per channel and
 * ask whether the limits in AnalyticsConfig are reached. resetIfExpired clears all four counters
 * once 24 hours have passed since the stored reset time.
 */
package com.vivo.analytics.data.dispatch;

import android.content.Context;

import com.vivo.analytics.core.utils.StoreConfig;
import com.vivo.analytics.event.BaseConfig;
import com.vivo.analytics.event.ConfigName;
import com.vivo.analytics.event.ConfigKey;
import com.vivo.analytics.settings.AnalyticsConfig;

import java.util.concurrent.TimeUnit;

/**
 * Stores analytics flow.
 *
 */
@ConfigName("traffic-stats")
public class TrafficStats extends BaseConfig {
    private static final String TAG = "DataTrafficStats";
    /**
     * 24 hours, that is 86,400,000 ms.
     */
    private static final long RESET_INTERVAL_MS = TimeUnit.HOURS.toMillis(24);
    @ConfigKey("immediate-count")
    private volatile int immediateCount = 0;
    @ConfigKey("immediate-flow")
    private volatile long immediateFlow = 0L;
    @ConfigKey("delay-count")
    private volatile int delayCount = 0;
    @ConfigKey("delay-flow")
    private volatile long delayFlow = 0L;
    @ConfigKey("reset-time")
    private volatile long resetTime = 0L;
    private boolean initialized = false;
    /**
     * Guards the compound += updates, which volatile alone does not make atomic.
     */
    private Object lock = new Object();

    public TrafficStats(Context context, StoreConfig config, String name) {
        super(context, config.getDatabase(), name);
        setAutoSave(true);
    }

    /**
     * Add count of events
     */
    private TrafficStats addCount(int type, int counts) {
        synchronized (this.lock) {
            // Type 1 is immediate and type 0 is delay; any other type changes nothing, and addFlow
            // follows the same rule.
            if (type == 1) {
                this.immediateCount += counts;
            } else if (type == 0) {
                this.delayCount += counts;
            }
        }
        return this;
    }

    /**
     * Add flow of events
     */
    private TrafficStats addFlow(int type, int flow) {
        synchronized (this.lock) {
            if (type == 1) {
                this.immediateFlow += flow;
            } else if (type == 0) {
                this.delayFlow += flow;
            }
        }
        return this;
    }

    public boolean isInitialized() {
        return this.initialized;
    }

    /**
     * When no reset time is stored, the call only stamps it and returns false without persisting.
     * A gap of 24 hours or more in either direction, so a clock moved back also counts, zeroes all
     * four counters and returns the persist result. initialized turns true only on one of these
     * two paths.
     */
    public boolean resetIfExpired() {
        boolean status = false;
        long current = System.currentTimeMillis();
        // Reset if interval is over 24h
        if (resetTime > 0 && Math.abs(current - resetTime) >= RESET_INTERVAL_MS) {
            this.immediateCount = 0;
            this.immediateFlow = 0;
            this.delayCount = 0;
            this.delayFlow = 0;
            status = true;
        } else {
            status = false;
        }
        // Update resetTime if needed
        if (status || resetTime <= 0) {
            resetTime = current;
            initialized = true;
        }
        return status ? persist() : false;
    }

    public boolean isFlowExceeded(int type, AnalyticsConfig config, int reportPolicy) {
        // Report policy 1 and channels without a configured limit never count as exceeded, and
        // unknown types give false.
        if (reportPolicy == 1) {
            return false;
        } else if (!this.isChannelEnabled(type, config)) {
            return false;
        } else if (type == 1) {
            return config.isImmediateLimitReached(this.immediateCount, this.immediateFlow);
        } else {
            return type == 0 ? config.isDelayLimitReached(this.delayCount, this.delayFlow) : false;
        }
    }

    /**
     * Returns -1 for a type that is neither 1 nor 0.
     */
    public int getCount(int type) {
        if (type == 1) {
            return this.immediateCount;
        } else {
            return type == 0 ? this.delayCount : -1;
        }
    }

    /**
     * For a channel without a limit, nothing is recorded and false is returned. Otherwise count
     * and flow are added and the result of persisting is returned.
     */
    public boolean recordTraffic(int type, int count, int flow, AnalyticsConfig config) {
        if (!this.isChannelEnabled(type, config)) {
            return false;
        } else {
            boolean b = this.addCount(type, count).addFlow(type, flow).persist();
            return b;
        }
    }

    private boolean isChannelEnabled(int type, AnalyticsConfig config) {
        if (type == 1) {
            return config.hasImmediateLimit();
        } else {
            return type == 0 ? config.hasDelayLimit() : false;
        }
    }
}
