package keyplatform;

import android.content.Context;

import com.vivo.seckeysdk.platform.IPlatformCipher;

/** The platform cipher, on a system that has the key service; null elsewhere. */
public final class PlatformCipherFactory {
    private PlatformCipherFactory() {
    }

    public static IPlatformCipher create(Context context) {
        // The availability check runs on every call. Callers must handle a null result.
        return PlatformKeyCipher.isTeeClassAvailable() ? PlatformKeyCipher.getInstance(context) : null;
    }
}
