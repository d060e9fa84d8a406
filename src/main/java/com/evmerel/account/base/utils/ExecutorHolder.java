/*
 * Lazily creates one shared cached thread pool with double-checked locking. The volatile field
 * lets the unlocked check see a fully published pool, and the locked recheck stops racing callers
 * from each creating one.
 */
package com.evmerel.account.base.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ExecutorHolder {
    public static volatile ExecutorService executor;

    public static ExecutorService getExecutor() {
        if (null != executor) {
            return executor;
        }
        synchronized (ExecutorHolder.class) {
            if (null == executor) {
                executor = Executors.newCachedThreadPool();
            }
        }
        return executor;
    }
}
