package com.vivo.seckeysdk.platform.utils;

import keyplatform.SecurityKeyApi;

import security.key.ByteEncoder;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.vivo.seckeysdk.SecurityKeyCipher;

import java.util.Locale;

/**
 * State of the platform cipher. The security mode is the mode asked for (1 auto, 2 TEE, 3 soft)
 * and is what getCipherMode returns; setCipherMode sets the mode actually in use, which
 * getRealCipherMode returns.
 */
public final class CipherState implements SecurityKeyManager {
    private Context context;
    private String packageName;
    private SecurityKeyApi nativeCipher;
    /**
     * Starts asking for auto mode while assuming TEE is in use until setCipherMode says otherwise.
     */
    private int securityMode = SecurityKeyCipher.SK_MODE_AUTO;
    private int realCipherMode = SecurityKeyCipher.SK_MODE_TEE;
    private int keyVersion;
    private long lastCipherTime;
    private long lastUpdateTime;
    /** 1 while a failed key update may be retried, 2 once an update failed for good. */
    private int keyState = 1;
    /**
     * Stays "Unknown" until setUniqueId is called.
     */
    private String uniqueId = "Unknown";
    private String teeUniqueId;
    private String publicKeyHash;
    private String keyAlias;

    public void attachContext(Context context) {
        this.context = context;
    }

    @Override
    public Context getContext() {
        return context;
    }

    @Override
    public int getType() {
        // Reports the mode in use, not the one asked for; the log prefix does the same.
        return realCipherMode;
    }

    @Override
    public String getLogPrefix() {
        return packageName + "[" + SecurityKeyCipher.modeToString(realCipherMode) + "]";
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getPackageName() {
        return packageName;
    }

    /** The key name the service knows this app's keys by. */
    public String getKeyTypeName() {
        return packageName;
    }

    /**
     * Created lazily once; the lock makes concurrent first callers share one proxy.
     */
    public synchronized SecurityKeyApi getNativeCipher() {
        if (nativeCipher == null) {
            nativeCipher = new SecurityKeyProxy();
        }
        return nativeCipher;
    }

    public void setSecurityMode(int securityMode) {
        this.securityMode = securityMode;
    }

    public int getCipherMode() {
        return securityMode;
    }

    public void setCipherMode(int cipherMode) {
        this.realCipherMode = cipherMode;
    }

    public int getRealCipherMode() {
        return realCipherMode;
    }

    /** The packed version holds type 1 in bits 0-7, type 2 in bits 8-15 and type 4 in bits 16-23. */
    public int getKeyVersion(int keyType) {
        // Example: keyVersion 0x030201 gives 1 for type 1, 2 for type 2 and 3 for type 4. Any
        // other type gives 0, the no-key value.
        switch (keyType) {
            case 1:
                return keyVersion & 0xff;
            case 2:
                return (keyVersion >> 8) & 0xff;
            case 4:
                return (keyVersion >> 16) & 0xff;
            default:
                return 0;
        }
    }

    public void setKeyVersion(int keyVersion) {
        this.keyVersion = keyVersion;
    }

    public long getLastCipherTime() {
        return lastCipherTime;
    }

    public void setLastCipherTime(long lastCipherTime) {
        this.lastCipherTime = lastCipherTime;
    }

    public long getLastUpdateTime() {
        return lastUpdateTime;
    }

    public void setLastUpdateTime(long lastUpdateTime) {
        this.lastUpdateTime = lastUpdateTime;
    }

    public int getAutoState() {
        // The key state above, 1 or 2.
        return keyState;
    }

    public void setKeyState(int keyState) {
        this.keyState = keyState;
    }

    public String getUniqueId() {
        return uniqueId;
    }

    public void setUniqueId(String uniqueId) {
        this.uniqueId = uniqueId;
    }

    public void setTeeUniqueId(String teeUniqueId) {
        this.teeUniqueId = teeUniqueId;
    }

    /** The device id the key server knows: the TEE's id. */
    public String getUid() {
        return teeUniqueId;
    }

    public void setPublicKeyHash(String publicKeyHash) {
        this.publicKeyHash = publicKeyHash;
    }

    public void setKeyAlias(String keyAlias) {
        this.keyAlias = keyAlias;
    }

    /** SHA-256 of the app's first signing certificate, or null when it cannot be read. */
    public String getAppSignHash() {
        try {
            // Only the first certificate is hashed. Any failure, a missing package included, gives
            // null.
            PackageInfo info = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
            if (info.signatures != null && info.signatures.length > 0) {
                return ByteEncoder.sha256(info.signatures[0].toByteArray());
            }
        } catch (Exception e) {
            return null;
        }
        return null;
    }

    public String getRegion() {
        // The default locale's country code, "" when the locale has none.
        return Locale.getDefault().getCountry();
    }
}
