package com.evmerel.account.base.listener;

/**
 * Nickname config: whether it is switched on, and its content as JSON.
 */
public interface OnNicknameConfigListener {
    void onNicknameConfigResult(boolean success, String content);
}
