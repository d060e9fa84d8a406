package com.vivo.httpdns.core;

/**
 * Runnable that runs under its own thread name while execute runs and restores the previous name
 * afterwards.
 */
public abstract class NamedRunnable implements Runnable {

    private final String name;

    public NamedRunnable(String name) {
        this.name = name;
    }

    @Override
    public final void run() {
        Thread thread = Thread.currentThread();
        String oldName = thread.getName();
        thread.setName(name);
        try {
            execute();
        } finally {
            // Restored in finally, so a reused pool thread does not keep this name after an
            // exception.
            thread.setName(oldName);
        }
    }

    protected abstract void execute();
}
