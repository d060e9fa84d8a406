package com.vivo.seckeysdk.platform;

import com.vivo.seckeysdk.utils.ISecurityKeyCipher;
import com.vivo.seckeysdk.utils.SecurityKeyException;

/**
 * The system's key cipher (TEE, or its soft keys), with the key versions of both stores and key
 * updates from a server.
 */
public interface IPlatformCipher extends ISecurityKeyCipher {
    /**
     * Versions in the soft-key and TEE stores, for the same key types as getKeyVersion.
     */
    int getSoftKeyVersion(int keyType);

    int getTEEKeyVersion(int keyType);

    boolean isSupportTEE();

    boolean updateKeyFromBusinessServer(String url) throws SecurityKeyException;
}
