package securitykey;

import android.util.Base64;

/** Text forms of key data: keys to store arrive as Base64, key hashes are kept as hex. */
public final class KeyDataCodec {
    private KeyDataCodec() {
    }

    /** null when the text is not Base64. */
    public static byte[] decodeKey(String keyData) {
        try {
            // Text that is not Base64 gives null, so callers must check the result before use.
            return Base64.decode(keyData, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public static String encodeHash(byte[] hash) {
        // The same hex form as KeyHashFormatter, which gives "" for null.
        return KeyHashFormatter.format(hash);
    }
}
