package com.evmerel.account.base.listener;

/**
 * Handed back by each request so the caller can drop its listener before the answer arrives.
 */
public interface UnRegisterble {
    /**
     * ValidateTokenPresenter does this by clearing its listener, so any later answer is dropped.
     */
    void unregisterListener();
}
