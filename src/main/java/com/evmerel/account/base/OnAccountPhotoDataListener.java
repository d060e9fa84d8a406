package com.evmerel.account.base;

/**
 * Avatar url, or the error that stopped loading it.
 */
public interface OnAccountPhotoDataListener {
    /**
     * Called with the avatar url once it has loaded.
     */
    void onPhotoLoad(int stat, String url);

    /**
     * Called instead of onPhotoLoad when loading fails.
     */
    void onPhotoError(int stat, String msg);
}
