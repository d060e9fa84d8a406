package keyplatform;

import android.content.Context;

import com.vivo.seckeysdk.platform.utils.VivoSecurityKeyResult;

/**
 * The system's key service as the platform cipher calls it. mode is the cipher mode (2 TEE,
 * 3 soft); keyVersion picks the key a package was made with.
 */
public interface SecurityKeyApi {
    boolean init(Context context, String name);

    /**
     * getUniqueId returns the text directly. fetchUniqueId returns a result for the given mode.
     */
    String getUniqueId();

    VivoSecurityKeyResult fetchUniqueId(int mode);

    VivoSecurityKeyResult encryptAes(int mode, byte[] data);

    VivoSecurityKeyResult encryptRsa(int mode, byte[] data);

    /**
     * Decrypting and verifying take the keyVersion the package was made with. Encrypting and
     * signing take no keyVersion.
     */
    VivoSecurityKeyResult decryptAes(int mode, int keyVersion, byte[] data);

    VivoSecurityKeyResult decryptRsa(int mode, int keyVersion, byte[] data);

    VivoSecurityKeyResult sign(int mode, byte[] data);

    VivoSecurityKeyResult verify(int mode, int keyVersion, byte[] data);

    VivoSecurityKeyResult exportKey(int mode, int keyType);

    VivoSecurityKeyResult updateKey(int mode, int keyTypes, byte[] keyData);
}
