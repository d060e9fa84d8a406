package securitykey;

import android.util.Base64;

import com.vivo.seckeysdk.utils.SecurityKeyException;

/** The Base64 text of server responses: URL-safe alphabet, one line, no padding. */
public final class VivoBase64 {
    /**
     * Encode and decode use the same flags. Without padding, 1 byte encodes to 2 characters, not
     * 4.
     */
    private static final int FLAGS = Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING;

    private VivoBase64() {
    }

    public static String encode(byte[] data) {
        return Base64.encodeToString(data, FLAGS);
    }

    /** Text that is not Base64 fails with 184. */
    public static byte[] decode(String text) throws SecurityKeyException {
        try {
            return Base64.decode(text, FLAGS);
        } catch (IllegalArgumentException e) {
            throw new SecurityKeyException("base64 decode error: " + e.getMessage(), 184);
        }
    }
}
