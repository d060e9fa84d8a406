package com.vivo.analytics.internal.report;

/**
 * The retry policy a request carries, handed on to the warn records made about it.
 */
public final class RetryPolicy {
    private RetryPolicy() {
    }

    /**
     * Each call makes a new, stateless policy.
     */
    public static RetryPolicy createDefault() {
        return new RetryPolicy();
    }
}
