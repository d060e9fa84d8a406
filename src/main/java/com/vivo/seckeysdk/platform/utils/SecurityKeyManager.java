package com.vivo.seckeysdk.platform.utils;

import android.content.Context;

/** What reports and log lines need to know about a cipher: its context, cipher mode and log prefix. */
public interface SecurityKeyManager {
    Context getContext();

    /**
     * For CipherState this is the real mode in use, not the requested one.
     */
    int getType();

    String getLogPrefix();
}
