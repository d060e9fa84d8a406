/*
 * Holds a process-wide list of the manager objects passed to register.
 */
package com.evmerel.account.base.manager;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps the account-app managers created in this process.
 */
public class AidlManagerRegistry {
    private static final AidlManagerRegistry INSTANCE = new AidlManagerRegistry();
    /**
     * The list is copy-on-write, so several threads can register without a lock. It is typed
     * Object and keeps duplicates.
     */
    private final CopyOnWriteArrayList<Object> managers = new CopyOnWriteArrayList<>();

    public static AidlManagerRegistry getInstance() {
        return INSTANCE;
    }

    public void register(Object manager) {
        managers.add(manager);
    }
}
