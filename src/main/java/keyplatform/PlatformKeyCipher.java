/*
 * Implements the platform cipher interface on top of a native security-key engine, keeping one
 * instance per app package and choosing between TEE mode (2) and soft mode (3), with mode 1
 * meaning automatic choice. A shared CipherState holds the package, the requested and resolved
 * modes, key versions, unique ids and key alias. syncDeviceInfo fills that state from the native
 * engine and must succeed before cryptographic calls, which ensureKeyAvailable arranges lazily.
 * Public operations validate input, call the engine with at most two attempts through shouldRetry,
 * and wrap results in a ProtocolPackage carrying alias, key version and package type; decrypt and
 * verify parse that package back and check its key version first. Missing or mismatched keys are
 * fetched from a key server on a background thread, installed through the engine, and followed by
 * a fresh device sync.
 */
package keyplatform;

import securitykey.KeyDataCodec;
import security.key.ByteEncoder;
import security.key.SecurityKeyReporter;
import security.key.SecurityLog;

import android.content.Context;
import android.text.TextUtils;

import com.vivo.seckeysdk.SecurityKeyCipher;
import com.vivo.seckeysdk.platform.IPlatformCipher;
import com.vivo.seckeysdk.platform.utils.CipherState;
import com.vivo.seckeysdk.platform.utils.KeyRequestTask;
import com.vivo.seckeysdk.platform.utils.KeyResponse;
import com.vivo.seckeysdk.platform.utils.VivoSecurityKeyResult;
import com.vivo.seckeysdk.utils.ProtocolPackage;
import com.vivo.seckeysdk.utils.SDKCipherConfig;
import com.vivo.seckeysdk.utils.SecurityKeyException;

import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Instances are built only through getOrCreateInstance. Methods that change key state synchronize
 * on the instance, while the native encrypt, decrypt, sign and verify calls run outside that lock.
 */
public class PlatformKeyCipher implements IPlatformCipher {
    /**
     * Shared by every operation: requested mode (getCipherMode), resolved mode
     * (getRealCipherMode), per-type key versions, unique ids, key alias, last cipher time and the
     * native cipher handle.
     */
    protected CipherState cipherState;
    /**
     * Becomes true only after a successful syncDeviceInfo; while it is false, ensureKeyAvailable
     * resyncs first and getUniqueId answers "Unknown".
     */
    protected boolean keyReady;
    /**
     * When true, missing or mismatched keys trigger a server update; when false,
     * ensureKeyAvailable only reports whether a version exists, and a version mismatch fails with
     * code 153.
     */
    protected boolean autoUpdate;
    /**
     * Packed per-type versions from the last successful soft probe (and below, the TEE probe), one
     * byte per key type as read by extractKeyVersionByte.
     */
    private int softKeyVersion;
    private int teeKeyVersion;
    /**
     * Set true by fetchTeeKeyInfo once the TEE returns a non-empty unique id; nothing here sets it
     * back to false, and server key updates return false while it is false.
     */
    protected boolean supportTee;

    /**
     * One cipher per package name, looked up and created only inside the static synchronized
     * getOrCreateInstance.
     */
    private static volatile Map<String, PlatformKeyCipher> instances;
    /**
     * 7 is the OR of key types 1, 2 and 4, so storeKeyData and getUpdateKeyString act on all three
     * keys at once.
     */
    private int defaultKeyType;
    /**
     * Tri-state cache for isTeeClassAvailable: -1 not yet probed, 1 class found, 0 class not
     * found.
     */
    private static int teeClassChecked;

    static {
        instances = new HashMap();
        teeClassChecked = -1;
    }

    /**
     * Starts in automatic security mode with zero key versions and keyReady false, so the first
     * use triggers a device sync.
     */
    private PlatformKeyCipher(Context context) {
        this.cipherState = new CipherState();
        this.keyReady = false;
        this.autoUpdate = true;
        this.softKeyVersion = 0;
        this.teeKeyVersion = 0;
        this.supportTee = false;
        this.defaultKeyType = 7;
        this.cipherState.attachContext(context);
        this.cipherState.setSecurityMode(1);
        // The package name and native init are skipped for the "android" package;
        // getOrCreateInstance already rejects that package before construction.
        if (!PlatformKeyCipher.isAndroidSystemContext(context)) {
            this.cipherState.setPackageName(context.getPackageName());
            this.cipherState.getNativeCipher().init(context, null);
        }
        SecurityLog.debug("SecurityKey", this.cipherState, "Create new PlatformCipher");
    }

    /**
     * Downloads keys for the keyType bit mask and installs them. Region and TEE checks return
     * false without touching the network, whereas a missing network throws code 157. Synchronized,
     * so it serializes with syncDeviceInfo and ensureKeyAvailable's locked block.
     */
    private synchronized boolean updateKeyAndStore(int keyType, boolean updateAll) throws SecurityKeyException {
        SecurityLog.info("SecurityKey", this.cipherState, "Update key " + keyType + ", autoUpdateKey "
                + this.autoUpdate);
        if (!KeyRequestTask.isSupportedRegion(this.cipherState.getRegion())) {
            SecurityLog.error("SecurityKey", this.cipherState, "Not Allowed to Update key from F machine");
            return false;
        }
        if (!this.supportTee) {
            SecurityLog.error("SecurityKey", this.cipherState, "Update key fail: device is not supported tee");
            return false;
        }
        if (!ByteEncoder.isNetworkAvailable(this.cipherState.getRegion())) {
            SecurityLog.error("SecurityKey", "updateKey network is not Available");
            throw new SecurityKeyException("network is not Available", 157);
        }
        // updateAll is passed through unchanged to the request task; storeKeyData then resyncs the
        // device state.
        return this.storeKeyData(fetchKeyFromServer(keyType, null, updateAll));
    }

    // Each key type keeps its version in its own byte: type 1 in bits 0-7, type 2 in bits 8-15, type 4 in bits 16-23
    private static int extractKeyVersionByte(int fullKeyVersion, int keyType) {
        int v = 0;
        // Any other type, including combined masks such as 3 or 7, yields 0. Example: 0x00040302
        // with type 2 gives (0x00040302 >> 8) & 0xff = 3.
        switch (keyType) {
            case 1:
                v = fullKeyVersion & 0xff;
                break;
            case 2:
                v = (fullKeyVersion >> 8) & 0xff;
                break;
            case 4:
                v = (fullKeyVersion >> 16) & 0xff;
                break;
        }
        return v;
    }

    /**
     * Returns null for a null context, the "android" package or an empty package name; otherwise
     * the cached or newly created cipher for the package.
     */
    public static PlatformKeyCipher getInstance(Context context) {
        return getOrCreateInstance(context);
    }

    /**
     * Builds a single log line from the failing result code; only for key-version mismatch codes
     * does it append the device state and the package description.
     */
    private void logCipherError(VivoSecurityKeyResult result, ProtocolPackage protocolPackage, int keyType, String op) throws SecurityKeyException {
        if (result == null) {
            return;
        }
        int errorCode = result.resultCode;
        StringBuilder sb = new StringBuilder(op);
        sb.append(" error: ");
        sb.append(errorCode);
        // describeDeviceState goes through getKeyVersion and getCurCipherMode, which may call
        // ensureKeyAvailable and switch to soft mode while logging.
        if (SecurityKeyException.keyVersionNotMatched(errorCode)) {
            sb.append(" Please check env info ");
            sb.append(describeDeviceState(keyType));
            if (protocolPackage != null) {
                sb.append(protocolPackage.toString());
            }
        }
        SecurityLog.error("SecurityKey", this.cipherState, sb.toString());
    }

    /**
     * Applies only to packages produced in TEE mode (cipher mode 2). The package's key version is
     * compared with this device's TEE version byte for keyType, and on mismatch fresh keys are
     * pulled and the comparison repeated. Example: teeKeyVersion 0x000201 and a type-2 package
     * with version 1 differ (the device byte is 2), so an update runs; if the byte is still 2
     * afterwards the call fails with 153.
     */
    private void checkKeyVersionMatch(ProtocolPackage protocolPackage, int keyType, String op) throws SecurityKeyException {
        if (protocolPackage.getCipherMode() != 2) {
            return;
        }
        if (protocolPackage.getCipherMode() == 2
                && protocolPackage.getKeyVersion() != extractKeyVersionByte(teeKeyVersion, keyType)) {
            SecurityLog.warn("SecurityKey", this.cipherState, op + " key version is not match current:"
                    + cipherState.getKeyVersion(keyType) + " target:" + protocolPackage.getKeyVersion());
            SecurityLog.warn("SecurityKey", this.cipherState, op + " Please check env info. " + "machine's env:"
                    + ProtocolPackage.kv2EnvStr(cipherState.getKeyVersion(keyType)) + ". but cipher's env:"
                    + ProtocolPackage.kv2EnvStr(protocolPackage.getKeyVersion()));
            // With auto-update off a mismatch is final; no network request is made.
            if (!isAutoUpdateKey()) {
                throw new SecurityKeyException("security key not match", 153);
            }
            // keyType doubles as the bit mask, so only this key is requested; storeKeyData resyncs
            // both engines, which can refresh teeKeyVersion through fetchTeeKeyInfo before the
            // second comparison.
            boolean updated = updateKeyAndStore(keyType, true);
            if (!updated) {
                SecurityLog.error("SecurityKey", this.cipherState, op + " update key fail");
                throw new SecurityKeyException("update key fail", 155);
            }
            // Compared against the possibly refreshed teeKeyVersion, not the value seen before the
            // update.
            if (protocolPackage.getKeyVersion() != extractKeyVersionByte(teeKeyVersion, keyType)) {
                SecurityLog.error("SecurityKey", this.cipherState, op
                        + " key version still not match after sync key with server");
                throw new SecurityKeyException("security key not match", 153);
            }
        }
    }

    /**
     * Probes the class once and caches the answer in teeClassChecked; later calls return the
     * cached result without reflection.
     */
    public static boolean isTeeClassAvailable() {
        if (PlatformKeyCipher.teeClassChecked != -1) {
            return PlatformKeyCipher.teeClassChecked == 1;
        }
        boolean available = PlatformKeyCipher.isSecurityKeyClassLoadable();
        if (available) {
            PlatformKeyCipher.teeClassChecked = 1;
        } else {
            PlatformKeyCipher.teeClassChecked = 0;
        }
        return available;
    }

    /**
     * Shared precheck for the AES-based calls: makes key type 1 available, keeps at least 20 ms
     * after the last recorded cipher time, then rejects null input (102) or more than 204800 bytes
     * (120).
     */
    private void validateAesInput(byte[] cipher) throws SecurityKeyException {
        long now = System.currentTimeMillis();
        if (!ensureKeyAvailable(1)) {
            SecurityLog.error("SecurityKey", this.cipherState, "security key cipher is not available while aE");
            throw new SecurityKeyException("not available!", 101);
        }
        // Example: last cipher at t=1000 and now=1005 gives a 15 ms sleep; when now is not after
        // the last time, no wait happens. An interrupt is only logged and the call continues.
        if (now > cipherState.getLastCipherTime() && now - cipherState.getLastCipherTime() < 20L) {
            try {
                Thread.sleep(20L - (now - cipherState.getLastCipherTime()));
            } catch (InterruptedException e) {
                SecurityLog.error("SecurityKey", "Error: " + e.getMessage(), e);
            }
        }
        // Null and size checks run after the availability check and the wait, so a null input
        // still triggers key setup first.
        if (cipher == null) {
            SecurityLog.error("SecurityKey", this.cipherState, "aesEncrypt input data is null");
            throw new SecurityKeyException("invalid input params!", 102);
        } else if (cipher.length > 204800) {
            SecurityLog.error("SecurityKey", this.cipherState, "aesEncrypt input data length " + cipher.length
                    + " max length:204800");
            throw new SecurityKeyException("input length > 200k", 120);
        }
    }

    /**
     * Reports whether keyType can be used, fetching missing keys on the way. The whole decision
     * runs under the instance lock; keyVersion is read inside the lock and compared after it.
     */
    private boolean ensureKeyAvailable(int keyType) throws SecurityKeyException {
        int keyVersion;
        synchronized (this) {
            // Retries a device sync that failed during getOrCreateInstance; an exception from
            // syncDeviceInfo propagates to the caller.
            if (!keyReady) {
                syncDeviceInfo(true);
            }
            if (isAutoUpdateKey()) {
                // && binds tighter than ||, so this branch runs when the resolved mode is not TEE
                // while the requested mode is not soft, or whenever this key type has version 0.
                if (cipherState.getRealCipherMode() != 2
                        && cipherState.getCipherMode() != 3 || cipherState.getKeyVersion(keyType) == 0) {
                    long now = System.currentTimeMillis();
                    // Bit mask of every key type whose version is still 0, so one request refills
                    // all missing keys rather than only keyType.
                    int availabilityMask = collectKeyAvailabilityMask();
                    if (cipherState.getRealCipherMode() == 2) {
                        SecurityLog.warn("SecurityKey", this.cipherState, "Try to get key " + keyType
                                + "again");
                        this.cipherState.setLastUpdateTime(now);
                        // In TEE mode the answer is the update result: false when region or TEE
                        // support blocks the update, an exception on network or server failure.
                        return updateKeyAndStore(availabilityMask, false);
                    }
                    // In auto mode running soft, retry getting TEE keys at most every 8 hours
                    if (cipherState.getAutoState() == 1 && cipherState.getCipherMode() == 1
                            && cipherState.getRealCipherMode() == 3
                            && now - cipherState.getLastUpdateTime() > TimeUnit.HOURS.toMillis(8)) {
                        SecurityLog.debug("SecurityKey", this.cipherState, "Auto try to get keyType "
                                + keyType + " again");
                        boolean again;
                        try {
                            // Forces TEE before the sync so only the TEE engine is queried and the
                            // mask reflects TEE key versions.
                            this.cipherState.setCipherMode(2);
                            syncDeviceInfo(false);
                            again = updateKeyAndStore(collectKeyAvailabilityMask(), false);
                        } catch (SecurityKeyException e) {
                            // Codes outside the retryable list set key state 2; retryable codes
                            // leave the state as fetchKeyFromServer set it.
                            if (!PlatformKeyCipher.isRetryableErrorCode(e.getErrorCode())) {
                                cipherState.setKeyState(2);
                            }
                            again = false;
                        }
                        // On failure the 8-hour timer restarts and the state returns to soft mode
                        // with a soft resync; the method still returns true below.
                        if (!again) {
                            this.cipherState.setLastUpdateTime(now);
                            cipherState.setCipherMode(3);
                            this.syncDeviceInfo(false);
                        }
                    }
                    // Every path through the auto-update branch that does not reach the TEE update
                    // returns true, whether or not a key was fetched.
                    return true;
                }
                return true;
            }
            // Without auto-update nothing is fetched: usable means the state holds a non-zero
            // version for this type.
            keyVersion = this.cipherState.getKeyVersion(keyType);
        }
        return keyVersion != 0;
    }

    /**
     * Decides whether to call the native engine again after attempt number retry (1-based). A
     * non-zero or null result allows one more attempt, success never retries. Every attempt is
     * reported except for action 21322, and a null result is reported with code 1000.
     */
    private boolean shouldRetry(int actionType, int retry, VivoSecurityKeyResult result) {
        if (result != null) {
            if (actionType != 21322) {
                SecurityKeyReporter.reportAction(this.cipherState, retry, actionType, result.resultCode);
            }
            if (result.resultCode != 0) {
                SecurityLog.error("SecurityKey", this.cipherState, "Actiontype " + SecurityKeyReporter.actionName(actionType) + "error: " + result.resultCode);
                // retry < 2 means the first failure (retry 1) tries again and the second (retry 2)
                // stops, so callers make at most two native calls.
                return retry < 2;
            }
        } else {
            if (actionType != 21322) {
                SecurityKeyReporter.reportAction(this.cipherState, retry, actionType, 1000);
            }
            SecurityLog.error("SecurityKey", this.cipherState, "Actiontype " + SecurityKeyReporter.actionName(actionType) + "return null");
            if (retry < 2) {
                return true;
            }
        }
        return false;
    }

    /**
     * Loads unique id, key versions, public key hash and key alias for the resolved mode into
     * cipherState and sets keyReady. forceRequest queries both engines so both packed version
     * fields refresh; otherwise only the engine of the resolved mode is queried. Any failure
     * throws and leaves keyReady as it was, though the requested mode may already have changed.
     */
    private synchronized boolean syncDeviceInfo(boolean forceRequest) throws SecurityKeyException {
        int cipherMode = this.cipherState.getRealCipherMode();
        SecurityLog.info("SecurityKey", this.cipherState, "sync device information " + "getAll=" + forceRequest + ",realCipherMode=" + cipherMode);
        VivoSecurityKeyResult tempTeeInfo = null;
        VivoSecurityKeyResult softInfo2 = null;
        VivoSecurityKeyResult deviceInfo = null;
        if (forceRequest) {
            tempTeeInfo = fetchTeeKeyInfo();
            softInfo2 = fetchSoftKeyInfo();
        } else if (cipherMode == 2) {
            tempTeeInfo = fetchTeeKeyInfo();
        } else {
            softInfo2 = fetchSoftKeyInfo();
        }
        if (cipherMode == 2) {
            deviceInfo = tempTeeInfo;
            // In auto mode, no TEE answer or a fallback-worthy code (negative, or a retryable
            // network code) drops to soft mode and uses the soft answer, fetching it now if
            // forceRequest did not.
            if (cipherState.getCipherMode() == 1 && (tempTeeInfo == null
                    || shouldFallbackToSoft(tempTeeInfo.resultCode))) {
                cipherState.setCipherMode(3);
                deviceInfo = softInfo2 == null ? fetchSoftKeyInfo() : softInfo2;
            }
        } else if (cipherMode == 3 && softInfo2 != null) {
            deviceInfo = softInfo2;
        }
        // Also reached when the resolved mode is neither 2 nor 3, or when soft mode received no
        // answer.
        if (deviceInfo == null) {
            String modeInfo = "realCipherMode=" + SecurityKeyCipher.modeToString(cipherState.getRealCipherMode()) + ","
                    + "mCipherMode=" + SecurityKeyCipher.modeToString(cipherState.getCipherMode()) + ","
                    + "getAll=" + forceRequest;
            SecurityLog.error("SecurityKey", this.cipherState, "Get device information return null," + modeInfo);
            throw new SecurityKeyException("init failed!", 1000);
        }
        // A non-zero device code is rethrown as the exception's own code, so callers see the
        // engine's value.
        if (deviceInfo.resultCode != 0) {
            SecurityLog.error("SecurityKey", this.cipherState, "Get device information error: "
                    + deviceInfo.resultCode + ",realCipherMode="
                    + SecurityKeyCipher.modeToString(cipherState.getRealCipherMode()) + ","
                    + "mCipherMode=" + SecurityKeyCipher.modeToString(cipherState.getCipherMode()) + ","
                    + "getAll=" + forceRequest);
            throw new SecurityKeyException("init failed!", deviceInfo.resultCode);
        }
        // A unique id of "0000" selects mode 3 and any other id selects mode 2, so the answer
        // itself decides the requested mode from here on.
        if (deviceInfo.uniqueId.equals("0000")) {
            this.cipherState.setCipherMode(3);
        } else {
            this.cipherState.setCipherMode(2);
        }
        cipherState.setUniqueId(deviceInfo.uniqueId);
        if (deviceInfo.uniqueId.equals("0000")) {
            // For the "0000" id the native cipher's own id replaces it when that id is non-empty;
            // otherwise "0000" stays stored.
            String nativeUid = this.cipherState.getNativeCipher().getUniqueId();
            if (nativeUid != null && !TextUtils.isEmpty(nativeUid)) {
                this.cipherState.setUniqueId(nativeUid);
            }
        }
        cipherState.setKeyVersion(deviceInfo.keyVersion);
        cipherState.setPublicKeyHash(KeyDataCodec.encodeHash(deviceInfo.publicKeyHash));
        // Built after the mode update so it matches the resolved mode; for soft mode it depends on
        // the current softKeyVersion.
        String keyAlias = buildKeyAlias(cipherState.getRealCipherMode());
        this.cipherState.setKeyAlias(keyAlias);
        keyReady = true;
        return true;
    }

    /**
     * Wraps requestKeyFromNetwork with one retry: a retryable code on attempt 1 loops again, and
     * on attempt 2 it sets key state 1 and rethrows. Non-retryable SecurityKeyExceptions are
     * rethrown at once, and any other exception is reported and turned into code 171. Every failed
     * attempt is reported with its attempt number.
     */
    private byte[] fetchKeyFromServer(int keyType, String url, boolean updateAll) throws SecurityKeyException {
        long start = System.currentTimeMillis();
        int attempt = 0;
        byte[] keyData;
        do {
            keyData = null;
            attempt++;
            try {
                // break leaves the do-while only on success; every failure path either continues
                // or throws.
                keyData = requestKeyFromNetwork(keyType, url, updateAll);
                break;
            } catch (SecurityKeyException se) {
                SecurityKeyReporter.reportKeyUpdate(cipherState, attempt, se.getErrorCode(), se.getMessage());
                SecurityLog.error("SecurityKey", this.cipherState, "update key network occur exception:" +
                        se.getErrorCode());
                // Example: a timeout (161) on attempt 1 loops; a second 161 reaches the else
                // branch, which marks state 1 and throws.
                if (PlatformKeyCipher.isRetryableErrorCode(se.getErrorCode()) && attempt != 2) {
                    if (attempt <= 2) {
                        continue;
                    }
                    break;
                } else {
                    if (isRetryableErrorCode(se.getErrorCode())) {
                        cipherState.setKeyState(1);
                    }
                    throw se;
                }
            } catch (Exception e) {
                // Unexpected exceptions are reported under the key-update action with code 1000
                // and are not retried.
                SecurityKeyReporter.reportAction(cipherState, attempt, 21311, 1000);
                SecurityLog.errorWithCause("SecurityKey", this.cipherState, "update key network occur Error:" + e.getMessage(), e);
                throw new SecurityKeyException("update key fail", 171);
            }
        } while (true);
        SecurityLog.info("SecurityKey", this.cipherState, "Get key from server consume time: " +
                (System.currentTimeMillis() - start));
        if (keyData == null) {
            SecurityLog.error("SecurityKey", this.cipherState, "update key network keyData is null");
            throw new SecurityKeyException("update key fail", 172);
        }
        return keyData;
    }

    /**
     * Checks run in order: null (102), length over 245 bytes (130), then availability of key type
     * 4 (101); only then is the native call made, with at most two attempts. The result is wrapped
     * as package type 7 under the alias for the given mode.
     */
    private byte[] rsaEncryptImpl(byte[] plain, int cipherMode) throws SecurityKeyException {
        long start = System.currentTimeMillis();
        String keyName = this.buildKeyAlias(cipherMode);
        if (plain == null) {
            SecurityLog.error("SecurityKey", this.cipherState, "rsaEncrypt input data is null");
            throw new SecurityKeyException("invalid input params!", 102);
        } else if (plain.length > 245) {
            SecurityLog.error("SecurityKey", this.cipherState, "rsaEncrypt input data length:" + plain.length +
                    "max length:245");
            throw new SecurityKeyException("input length > 245", 130);
        } else {
            if (!this.ensureKeyAvailable(4)) {
                SecurityLog.error("SecurityKey", this.cipherState, "security key cipher is not available while " +
                        "rE");
                throw new SecurityKeyException("not available!", 101);
            } else {
                VivoSecurityKeyResult vResult;
                int retry = 0;
                do {
                    vResult = this.cipherState.getNativeCipher().encryptRsa(cipherMode, plain);
                    ++retry;
                }
                while (shouldRetry(21314, retry, vResult));
                if (vResult == null) {
                    SecurityLog.error("SecurityKey", this.cipherState, "rsaEncrypt result is null");
                    throw new SecurityKeyException("rsa encrypt error", 1000);
                } else if (vResult.resultCode != 0) {
                    SecurityLog.error("SecurityKey", this.cipherState, "rsaEncrypt error:" + vResult.resultCode);
                    throw new SecurityKeyException("rsa encrypt error", vResult.resultCode);
                } else if (vResult.operateData == null) {
                    SecurityLog.error("SecurityKey", this.cipherState, "rsaEncrypt operateData is null");
                    throw new SecurityKeyException("rsa encrypt error", 1000);
                } else {
                    // The key version is taken from the native result rather than from
                    // cipherState.
                    ProtocolPackage pkg = new ProtocolPackage(keyName, vResult.keyVersion, 7,
                            vResult.operateData);
                    byte[] result = pkg.getbytes();
                    SecurityLog.info("SecurityKey", this.cipherState, "rsaEncrypt consume time: " + (System.currentTimeMillis() - start));
                    return result;
                }
            }
        }
    }

    /**
     * Example: versions 0 for types 1 and 4 and non-zero for type 2 give 1 | 4 = 5; with all three
     * present the mask is 0.
     */
    private int collectKeyAvailabilityMask() {
        int mask = 0;
        if (this.cipherState.getKeyVersion(1) == 0) {
            mask |= 1;
        }

        if (this.cipherState.getKeyVersion(2) == 0) {
            mask |= 2;
        }

        if (this.cipherState.getKeyVersion(4) == 0) {
            mask |= 4;
        }

        return mask;
    }

    /**
     * Shared by both aesEncrypt overloads; it does no input checks itself, so callers run
     * validateAesInput first. On success it stamps lastCipherTime, which drives the 20 ms spacing
     * in later AES and decrypt calls.
     */
    private byte[] aesEncryptImpl(byte[] plain, int cipherMode, int packageType) throws SecurityKeyException {
        long start = System.currentTimeMillis();
        String keyName = this.buildKeyAlias(cipherMode);
        int retry = 0;
        VivoSecurityKeyResult vResult;
        do {
            vResult = this.cipherState.getNativeCipher().encryptAes(cipherMode, plain);
            ++retry;
        }
        while (shouldRetry(21312, retry, vResult));
        if (vResult == null) {
            SecurityLog.error("SecurityKey", this.cipherState, "aesEncrypt result is null");
            throw new SecurityKeyException("aes encrypt error", 1000);
        } else if (vResult.resultCode != 0) {
            SecurityLog.error("SecurityKey", this.cipherState, "aesEncrypt error: " + vResult.resultCode);
            throw new SecurityKeyException("aes encrypt error", vResult.resultCode);
        } else if (vResult.operateData == null) {
            SecurityLog.error("SecurityKey", this.cipherState, "aesEncrypt operateData is null ");
            throw new SecurityKeyException("aes encrypt error", 1000);
        } else {
            // packageType is 5 for the plain overload and can come from the JSON "encryptionType"
            // field in the other.
            ProtocolPackage pkg = new ProtocolPackage(keyName, vResult.keyVersion, packageType, vResult.operateData);
            byte[] result = pkg.getbytes();
            SecurityLog.info("SecurityKey", this.cipherState, "aesEncrypt consume time: " + (System.currentTimeMillis() - start));
            this.cipherState.setLastCipherTime(System.currentTimeMillis());
            return result;
        }
    }

    /**
     * Static synchronized, so concurrent first calls for one package build a single instance. The
     * new cipher is put in the map before its first sync, so a failed sync still leaves a cached
     * instance with keyReady false that ensureKeyAvailable resyncs later.
     */
    private static synchronized PlatformKeyCipher getOrCreateInstance(Context context) {
        if (context == null) {
            SecurityLog.error("SecurityKey", "getInstance context inputed is null");
            return null;
        } else {
            if (isAndroidSystemContext(context)) {
                SecurityLog.error("SecurityKey", "getInstance moduleName inputed is null");
                return null;
            }
            String key = null;
            if (!isAndroidSystemContext(context)) {
                key = context.getPackageName();
            }
            if (key != null && !TextUtils.isEmpty(key)) {
                if (PlatformKeyCipher.instances.containsKey(key)) {
                    return PlatformKeyCipher.instances.get(key);
                } else {
                    PlatformKeyCipher cipher = new PlatformKeyCipher(context);
                    PlatformKeyCipher.instances.put(key, cipher);
                    try {
                        cipher.syncDeviceInfo(true);
                        cipher.keyReady = true;
                    } catch (Exception e) {
                        SecurityLog.error("SecurityKey", "PlatformCipher init fail,Error: " + e.getMessage(), e);
                    }
                    return cipher;
                }
            } else {
                SecurityLog.error("SecurityKey", "getInstance package name is null or empty");
                return null;
            }
        }
    }

    /**
     * Only TEE-mode failures qualify: a negative native code or one of the retryable codes.
     * Example: code 161 in TEE mode returns true; the same code in soft mode returns false.
     */
    private boolean shouldFallbackToSoft(int errorCode) {
        if (cipherState.getRealCipherMode() != 2) {
            return false;
        }
        return errorCode < 0 || PlatformKeyCipher.isRetryableErrorCode(errorCode);
    }

    /**
     * Runs a KeyRequestTask on a fresh thread and waits at most 3000 ms for it. The response cache
     * settings from SDKCipherConfig are passed through to the task.
     */
    private byte[] requestKeyFromNetwork(int keyType, String url, boolean updateAll) throws SecurityKeyException {
        KeyRequestTask task = new KeyRequestTask(this.cipherState, this.buildUpdateKeyRequest(keyType), url,
                updateAll, SDKCipherConfig.cacheUpdateKeyResponse, SDKCipherConfig.cacheResponseMaxTime);
        FutureTask futureTask = new FutureTask(task);
        (new Thread(futureTask)).start();
        KeyResponse resp;
        try {
            // A timeout maps to 161, which the caller may retry; any other wait failure maps to
            // 1000.
            resp = (KeyResponse) futureTask.get(3000L, TimeUnit.MILLISECONDS);
        } catch (TimeoutException e) {
            SecurityLog.errorWithCause("SecurityKey", this.cipherState, "update key network timeout:" +
                    e.getMessage(), e);
            throw new SecurityKeyException("update key time out", 161);
        } catch (Exception e) {
            SecurityLog.errorWithCause("SecurityKey", this.cipherState, "update key network error:" +
                    e.getMessage(), e);
            throw new SecurityKeyException("update key fail", 1000);
        }
        if (resp == null) {
            SecurityLog.error("SecurityKey", this.cipherState, "update key network return null");
            throw new SecurityKeyException("update key fail", 1000);
        } else if (!resp.isSuccess()) {
            // A failed response rethrows the task's own exception when it has one, so its code
            // reaches fetchKeyFromServer's retry rule.
            if (resp.getError() != null) {
                SecurityLog.error("SecurityKey", this.cipherState, "update key network occur exception");
                throw resp.getError();
            } else {
                SecurityLog.error("SecurityKey", this.cipherState, "update key network occur unkown error");
                throw new SecurityKeyException("update key fail", 1000);
            }
        } else if (resp.getKeys() == null) {
            SecurityLog.error("SecurityKey", this.cipherState, "update key network keys is null");
            throw new SecurityKeyException("update key fail", 1000);
        } else {
            return resp.getKeys();
        }
    }

    /**
     * Installs a key blob through the native engine for all key types (defaultKeyType 7), with at
     * most two attempts. Null or shorter than 32 bytes fails with 103; a native error sets key
     * state 2 and throws that code.
     */
    private boolean storeKeyData(byte[] keyBlob) throws SecurityKeyException {
        if (keyBlob != null && keyBlob.length >= 32) {
            long start = System.currentTimeMillis();
            int retry = 0;
            VivoSecurityKeyResult vResult;
            do {
                vResult = this.cipherState.getNativeCipher().updateKey(2, this.defaultKeyType, keyBlob);
                ++retry;
            }
            while (shouldRetry(21311, retry, vResult));

            if (vResult == null) {
                SecurityLog.error("SecurityKey", this.cipherState, "updateKeyV2 return null");
                throw new SecurityKeyException("update key fail", 1000);
            } else if (vResult.resultCode != 0) {
                SecurityLog.error("SecurityKey", this.cipherState, "updateKeyV2 error: " + vResult.resultCode);
                cipherState.setKeyState(2);
                throw new SecurityKeyException("update key fail", vResult.resultCode);
            } else {
                // Resyncs both engines so versions, alias and teeKeyVersion reflect the new keys;
                // a sync failure throws even though the keys were stored.
                this.syncDeviceInfo(true);
                SecurityLog.info("SecurityKey", this.cipherState, "Save Key consume time: " +
                        (System.currentTimeMillis() - start));
                return true;
            }
        } else {
            SecurityLog.error("SecurityKey", this.cipherState, "storeKey: input keyData error");
            throw new SecurityKeyException("update key fail", 103);
        }
    }

    /**
     * Same validation pattern as rsaEncryptImpl with a 204800-byte limit (140) and key type 2; the
     * signature is wrapped as package type 9.
     */
    private byte[] signImpl(byte[] cipher, int cipherMode) throws SecurityKeyException {
        long start = System.currentTimeMillis();
        String keyName = this.buildKeyAlias(cipherMode);
        if (cipher == null) {
            SecurityLog.error("SecurityKey", this.cipherState, "sign input data is null");
            throw new SecurityKeyException("invalid input params!", 102);
        } else if (cipher.length > 204800) {
            SecurityLog.error("SecurityKey", this.cipherState, "sign input data length " + cipher.length +
                    " max length:204800");
            throw new SecurityKeyException("input length > 200k", 140);
        } else {
            if (!this.ensureKeyAvailable(2)) {
                SecurityLog.error("SecurityKey", this.cipherState, "security key cipher is not available " +
                        "while s");
                throw new SecurityKeyException("not available!", 101);
            } else {
                VivoSecurityKeyResult vResult;
                int retry = 0;
                do {
                    vResult = cipherState.getNativeCipher().sign(cipherMode, cipher);
                    ++retry;
                }
                while (shouldRetry(21316, retry, vResult));

                if (vResult == null) {
                    SecurityLog.error("SecurityKey", this.cipherState, "sign result is null");
                    throw new SecurityKeyException("sk sign error:", 1000);
                } else if (vResult.resultCode != 0) {
                    SecurityLog.error("SecurityKey", this.cipherState, "sign error: " + vResult.resultCode);
                    throw new SecurityKeyException("sk sign error:", vResult.resultCode);
                } else if (vResult.operateData == null) {
                    SecurityLog.error("SecurityKey", this.cipherState, "sign operateData is null");
                    throw new SecurityKeyException("sk sign error:", 1000);
                } else {
                    ProtocolPackage pkg = new ProtocolPackage(keyName, vResult.keyVersion,
                            9, vResult.operateData);
                    byte[] result = pkg.getbytes();
                    SecurityLog.info("SecurityKey", this.cipherState, "sign consume time: " + (System.currentTimeMillis() - start));
                    return result;
                }
            }
        }
    }

    /**
     * Queries the soft engine (mode 3) with at most two attempts and keeps its packed key version
     * when the answer succeeds; the raw result is returned for syncDeviceInfo to judge.
     */
    private VivoSecurityKeyResult fetchSoftKeyInfo() {
        VivoSecurityKeyResult result;
        int retry = 0;
        do {
            result = this.cipherState.getNativeCipher().fetchUniqueId(3);
            if (result != null && result.resultCode == 0) {
                this.softKeyVersion = result.keyVersion;
            }
            ++retry;
        }
        while (shouldRetry(21310, retry, result));

        return result;
    }

    /**
     * Works only while the requested mode is automatic (1): it forces mode 3 and resyncs,
     * returning false instead of throwing if the resync fails. Callers use the boolean to decide
     * whether to retry an operation in soft mode.
     */
    private boolean switchToSoftMode() {
        SecurityLog.info("SecurityKey", this.cipherState, "PlatformCipher internal switch mode of cipher to 3");
        if (this.cipherState.getCipherMode() != 1) {
            SecurityLog.error("SecurityKey", this.cipherState, "Current mode is not auto");
            return false;
        } else {
            this.cipherState.setCipherMode(3);

            try {
                return this.syncDeviceInfo(false);
            } catch (SecurityKeyException e) {
                SecurityLog.error("SecurityKey", "Error: " + e.getMessage(), e);
                return false;
            }
        }
    }

    /**
     * Same native AES call as aesEncryptImpl, but with the caller's action code (21321 for
     * signFast, 21322 for the unreported verify path) and package type 17.
     */
    private byte[] signFastImpl(byte[] cipher, int cipherMode, int actionType) throws SecurityKeyException {
        long start = System.currentTimeMillis();
        String keyName = this.buildKeyAlias(cipherMode);
        int retry = 0;
        VivoSecurityKeyResult vResult;
        do {
            vResult = this.cipherState.getNativeCipher().encryptAes(cipherMode, cipher);
            ++retry;
        }
        while (shouldRetry(actionType, retry, vResult));
        if (vResult == null) {
            SecurityLog.error("SecurityKey", this.cipherState, "signFastImpl result is null");
            throw new SecurityKeyException("aes encrypt error", 1000);
        } else if (vResult.resultCode != 0) {
            SecurityLog.error("SecurityKey", this.cipherState, "signFastImpl error: " + vResult.resultCode);
            throw new SecurityKeyException("aes encrypt error", vResult.resultCode);
        } else if (vResult.operateData == null) {
            SecurityLog.error("SecurityKey", this.cipherState, "signFastImpl operateData is null ");
            throw new SecurityKeyException("aes encrypt error", 1000);
        } else {
            ProtocolPackage pkg = new ProtocolPackage(keyName, vResult.keyVersion, 17, vResult.operateData);
            byte[] result = pkg.getbytes();
            SecurityLog.info("SecurityKey", this.cipherState, "signFastImpl consume time: " + (System.currentTimeMillis() - start));
            this.cipherState.setLastCipherTime(System.currentTimeMillis());
            return result;
        }
    }

    /**
     * Codes for which a key download may be retried, including the network-unavailable (157),
     * timeout (161) and update-failure (171, 172) codes thrown here; they also count as
     * fallback-worthy in shouldFallbackToSoft and are exempt from key state 2 in
     * ensureKeyAvailable.
     */
    private static boolean isRetryableErrorCode(int errorCode) {
        switch (errorCode) {
            case 162:
            case 157:
            case 161:
            case 163:
            case 156:
            case 166:
            case 167:
            case 164:
            case 168:
            case 169:
            case 170:
            case 171:
            case 172:
            case 165:
                return true;
            default:
                return false;
        }
    }

    /**
     * Matches only the exact package name "android"; a null context would throw here, so
     * getOrCreateInstance checks for null first.
     */
    private static boolean isAndroidSystemContext(Context context) {
        return context.getPackageName().equals("android");
    }

    /**
     * Queries the TEE engine (mode 2) with at most two attempts; on success it records the packed
     * TEE key version.
     */
    private VivoSecurityKeyResult fetchTeeKeyInfo() {
        VivoSecurityKeyResult result;
        int retry = 0;
        do {
            result = this.cipherState.getNativeCipher().fetchUniqueId(2);
            if (result != null && result.resultCode == 0) {
                this.teeKeyVersion = result.keyVersion;
                // A non-empty id also marks TEE support and is stored as the TEE id, separate from
                // the active unique id set by syncDeviceInfo.
                if (!TextUtils.isEmpty(result.uniqueId)) {
                    this.supportTee = true;
                    cipherState.setTeeUniqueId(result.uniqueId);
                }
            }
            ++retry;
        }
        while (shouldRetry(21310, retry, result));

        return result;
    }

    /**
     * TEE mode uses the key type name as is; any other mode prefixes it, choosing the v2 prefix
     * when the type-1 byte of softKeyVersion is at least 2. Example: softKeyVersion 0x000102 gives
     * byte 2, so the v2 prefix is used.
     */
    private String buildKeyAlias(int cipherMode) {
        if (cipherMode == 2) {
            return cipherState.getKeyTypeName();
        } else {
            return PlatformKeyCipher.extractKeyVersionByte(softKeyVersion, 1) >= 2
                    ? "jnisgmain_v2@" + cipherState.getKeyTypeName()
                    : "jnisgmain@" + cipherState.getKeyTypeName();
        }
    }

    /**
     * Builds the update request as a URL query of uid, key type name, key type bits, app signature
     * hash and country code. keyTypeBits must be 1 to 7 and the three string fields non-empty;
     * otherwise it logs the parameters and returns null.
     */
    private String buildUpdateKeyRequest(int keyTypeBits) {
        if (!TextUtils.isEmpty(cipherState.getUid()) && !TextUtils.isEmpty(cipherState.getKeyTypeName()) &&
                keyTypeBits > 0 && keyTypeBits <= 7 &&
                !TextUtils.isEmpty(cipherState.getAppSignHash())) {
            HashMap params = new HashMap();
            params.put("uid", cipherState.getUid());
            params.put("kt", cipherState.getKeyTypeName());
            params.put("ktp", String.valueOf(keyTypeBits));
            params.put("pkh", cipherState.getAppSignHash());
            params.put("cc", KeyRequestTask.toCountryCode(cipherState.getRegion()));
            StringBuffer sb = new StringBuffer();
            try {
                // Values are URL-encoded as UTF-8 while keys are fixed literals; HashMap iteration
                // means the parameter order is not fixed.
                for (Map.Entry entry : (Set<Map.Entry>) params.entrySet()) {
                    sb.append((String) entry.getKey());
                    sb.append("=");
                    sb.append(URLEncoder.encode((String) entry.getValue(), "utf-8"));
                    sb.append("&");
                }
                // Drops the trailing '&' left by the loop; the map always holds five entries, so
                // the buffer is never empty here.
                sb.deleteCharAt(sb.length() - 1);
                return sb.toString();
            } catch (Exception e) {
                SecurityLog.errorWithCause("SecurityKey", this.cipherState, "Build request data Error: " + e.getMessage(), e);
                return null;
            }
        } else {
            SecurityLog.error("SecurityKey", this.cipherState, "Request(update key) params: id=" + this.cipherState.getUniqueId() +
                    ";packageName=" + cipherState.getPackageName() + ";keyType=" + keyTypeBits + ";appSignHash=" + this.cipherState.getAppSignHash());
            return null;
        }
    }

    /**
     * Reflection probe for an exportKey(int) method on the platform cipher class; a missing class
     * or method, or any other exception, gives false. Unlike isTeeClassAvailable, the answer is
     * not cached.
     */
    private static boolean hasExportKeyMethod() {
        boolean hasMethod = false;
        try {
            Class cls = Class.forName("com.vivo.services.cipher.SecurityKeyCipher");
            Method method = cls.getDeclaredMethod("exportKey", Integer.TYPE);
            method.setAccessible(true);
            hasMethod = true;
        } catch (Exception e) {
        }
        return hasMethod;
    }

    /**
     * Produces text like "{device kt= 2, kv=..., mode= 2-TEE, env= ...}" for error logs; it reads
     * mode and version through the public getters, so it can trigger key checks.
     */
    private String describeDeviceState(int keyType) {
        int kv = this.getKeyVersion(keyType);
        StringBuffer sb = new StringBuffer();
        sb.append("{device kt= " + keyType + ", kv=" + kv);
        sb.append(", mode= ");
        int mode = this.getCurCipherMode();
        sb.append(mode);
        if (mode == 3) {
            sb.append("-Soft");
        } else if (mode == 2) {
            sb.append("-TEE, env= ");
            sb.append(ProtocolPackage.kv2EnvStr(this.getKeyVersion(keyType)));
        }
        sb.append("}");
        return sb.toString();
    }

    /**
     * Loads the platform cipher class by name; any exception is logged and gives false.
     */
    private static boolean isSecurityKeyClassLoadable() {
        try {
            Class.forName("com.vivo.services.cipher.SecurityKeyCipher");
            return true;
        } catch (Exception ex) {
            SecurityLog.error("SecurityKey", "PlatformCipher Exception:" + ex.getMessage(), ex);
            return false;
        }
    }

    /**
     * Checks run in order: null input (102), key type 1 availability (101), 20 ms spacing, payload
     * over 204816 bytes (121), key version match, package type 5 (154). Success stamps
     * lastCipherTime like the encrypt path.
     */
    @Override
    public byte[] aesDecrypt(byte[] cipher) throws SecurityKeyException {
        long start = System.currentTimeMillis();

        if (cipher == null) {
            SecurityLog.error("SecurityKey", this.cipherState, "aesDecrypt input data is null");
            throw new SecurityKeyException("invalid input params!", 102);
        } else if (!this.ensureKeyAvailable(1)) {
            SecurityLog.error("SecurityKey", this.cipherState, "security key cipher is not available while aD");
            throw new SecurityKeyException("not available!", 101);
        } else {
            if (start > cipherState.getLastCipherTime() && start - cipherState.getLastCipherTime() < 20L) {
                try {
                    Thread.sleep(20L - (start - cipherState.getLastCipherTime()));
                } catch (InterruptedException e) {
                    SecurityLog.error("SecurityKey", "Error: " + e.getMessage(), e);
                }
            }
            ProtocolPackage protocolPackage = ProtocolPackage.buildProtocolPackage(cipher);
            // The error text describes this limit as 200k + 16, sixteen bytes above the encrypt
            // input limit.
            if (protocolPackage.getData().length > 204816) {
                SecurityLog.error("SecurityKey", this.cipherState, "aesDecrypt input data length " +
                        protocolPackage.getData().length + " max length:204816");
                throw new SecurityKeyException("input length > 200k + 16", 121);
            } else {
                checkKeyVersionMatch(protocolPackage, 1, "aesDecrypt");
                if (5 != protocolPackage.getType()) {
                    SecurityLog.error("SecurityKey", this.cipherState, "aesDecrypt decrypt type " +
                            protocolPackage.getType() + " is not supported");
                    throw new SecurityKeyException("encrypt type of data is not supported", 154);
                } else {
                    VivoSecurityKeyResult vResult;
                    int retry = 0;
                    do {
                        // Decrypts with the cipher mode and key version recorded in the package,
                        // not the current mode, so data from either engine can be read.
                        vResult = this.cipherState.getNativeCipher().decryptAes(protocolPackage.getCipherMode(), protocolPackage.getKeyVersion(),
                                protocolPackage.getData());
                        ++retry;
                    }
                    while (shouldRetry(21313, retry, vResult));
                    if (vResult == null) {
                        SecurityLog.error("SecurityKey", this.cipherState, "aesDecrypt result is null");
                        throw new SecurityKeyException("aes decrypt error", 1000);
                    } else if (vResult.resultCode != 0) {
                        logCipherError(vResult, protocolPackage, 1, "aesDecrypt");
                        throw new SecurityKeyException("aes decrypt error", vResult.resultCode);
                    } else if (vResult.operateData == null) {
                        SecurityLog.error("SecurityKey", this.cipherState, "aesDecrypt operateData is null");
                        throw new SecurityKeyException("aes decrypt error", 1000);
                    } else {
                        SecurityLog.info("SecurityKey", this.cipherState, "aesDecrypt consume time: " + (System.currentTimeMillis() - start));
                        this.cipherState.setLastCipherTime(System.currentTimeMillis());
                        return vResult.operateData;
                    }
                }
            }
        }
    }

    /**
     * Validation sits inside the try, so a validation failure can also trigger the soft fallback.
     * After a successful switch, validation and encryption run once more under the new resolved
     * mode; any other failure is rethrown unchanged.
     */
    @Override
    public byte[] aesEncrypt(byte[] cipher) throws SecurityKeyException {
        try {
            this.validateAesInput(cipher);
            return this.aesEncryptImpl(cipher, this.cipherState.getRealCipherMode(), 5);
        } catch (SecurityKeyException ex) {
            if (this.shouldFallbackToSoft(ex.getErrorCode()) && this.switchToSoftMode()) {
                SecurityLog.warn("SecurityKey", this.cipherState, "Aes Encrypt Auto Switch to Soft Mode");
                this.validateAesInput(cipher);
                return this.aesEncryptImpl(cipher, this.cipherState.getRealCipherMode(), 5);
            } else {
                throw ex;
            }
        }
    }

    /**
     * Returns null without error when the platform has no exportKey method, and refuses with 101
     * unless key type 1 is available and the resolved mode is TEE. Codes -16 and -26 end the loop
     * with a null result instead of an exception.
     */
    @Override
    public byte[] exportKey(int keyType) throws SecurityKeyException {
        long start = System.currentTimeMillis();
        byte[] result;

        if (!PlatformKeyCipher.hasExportKeyMethod()) {
            SecurityLog.error("SecurityKey", this.cipherState, "exportKey interface not exist");
            return null;
        } else if (!this.ensureKeyAvailable(1)) {
            SecurityLog.error("SecurityKey", this.cipherState, "security key cipher is not available while e");
            throw new SecurityKeyException("not available!", 101);
        } else if (cipherState.getRealCipherMode() != 2) {
            SecurityLog.error("SecurityKey", this.cipherState, "Not support key exported");
            throw new SecurityKeyException("not available!", 101);
        } else {
            int retry = 0;
            do {
                VivoSecurityKeyResult vResult = this.cipherState.getNativeCipher().exportKey(cipherState.getRealCipherMode(), keyType);
                ++retry;
                // continue jumps to the while (true) check, so the engine is called again;
                // shouldRetry caps this at two calls.
                if (shouldRetry(21319, retry, vResult)) {
                    continue;
                }

                if (vResult == null) {
                    SecurityLog.error("SecurityKey", this.cipherState, "exportKey result is null");
                    throw new SecurityKeyException("security storage read error", 1000);
                } else {
                    if (vResult.resultCode == 0) {
                        if (vResult.operateData == null) {
                            SecurityLog.error("SecurityKey", this.cipherState, "exportKey operateData is null");
                            throw new SecurityKeyException("security storage read error", 1000);
                        }
                        result = vResult.operateData;
                        break;
                    }

                    SecurityLog.error("SecurityKey", this.cipherState, "exportKey error: " + vResult.resultCode);
                    if (vResult.resultCode != -16 && vResult.resultCode != -26) {
                        throw new SecurityKeyException("security storage read error", vResult.resultCode);
                    }

                    result = null;
                    break;
                }
            } while (true);

            SecurityLog.debug("SecurityKey", this.cipherState, "exportKey consume time: " + (System.currentTimeMillis() - start));
            return result;
        }
    }

    /**
     * In TEE auto mode, if none of key types 1, 2 and 4 can be made available, or checking throws,
     * it switches to soft mode before answering. The && chain stops at the first available type,
     * and each check may start a key download.
     */
    @Override
    public int getCurCipherMode() {
        try {
            if (cipherState.getRealCipherMode() == 2 && cipherState.getCipherMode() == 1 &&
                    !this.ensureKeyAvailable(1) && !this.ensureKeyAvailable(2) && !this.ensureKeyAvailable(4)) {
                this.switchToSoftMode();
            }
        } catch (SecurityKeyException ex) {
            SecurityLog.errorWithCause("SecurityKey", this.cipherState, "isKeyReady Fail. Error: " + ex.getMessage(), ex);
            this.switchToSoftMode();
        }
        return this.cipherState.getRealCipherMode();
    }

    /**
     * Same switch rule as getCurCipherMode for one key type; the result is the state's version for
     * that type after any switch.
     */
    @Override
    public int getKeyVersion(int keyType) {
        try {
            if (cipherState.getRealCipherMode() == 2 && cipherState.getCipherMode() == 1 &&
                    !this.ensureKeyAvailable(keyType)) {
                this.switchToSoftMode();
            }
        } catch (SecurityKeyException ex) {
            SecurityLog.errorWithCause("SecurityKey", this.cipherState, "isKeyReady Fail. Error: " + ex.getMessage(), ex);
            this.switchToSoftMode();
        }
        return this.cipherState.getKeyVersion(keyType);
    }

    /**
     * Maps the package type to the key type whose version goes in the header: 5 to 1, 6 and 10 to
     * 2, 15 and 17 to 4; any other type leaves key type 0. The header carries the package name,
     * whereas encrypt calls use the key alias.
     */
    @Override
    public byte[] getProtocolHeader(int packageType) throws SecurityKeyException {
        int keyType = 0;
        switch (packageType) {
            case 5:
                keyType = 1;
                break;
            case 6:
            case 10:
                keyType = 2;
                break;
            case 15:
            case 17:
                keyType = 4;
        }

        int keyVersion = this.getKeyVersion(keyType);
        byte[] headBytes = (new ProtocolPackage(cipherState.getPackageName(), keyVersion, packageType, null)).getHeaderbytes();
        return headBytes;
    }

    @Override
    public int getSoftKeyVersion(int keyType) {
        // Reads the byte for keyType from the version saved by the last successful soft probe;
        // combined masks give 0.
        return PlatformKeyCipher.extractKeyVersionByte(this.softKeyVersion, keyType);
    }

    @Override
    public int getTEEKeyVersion(int keyType) {
        // Reads the byte for keyType from the version saved by the last successful TEE probe;
        // checkKeyVersionMatch compares against the same byte.
        return PlatformKeyCipher.extractKeyVersionByte(this.teeKeyVersion, keyType);
    }

    @Override
    public String getToken() {
        return this.cipherState.getPackageName();
    }

    @Override
    public String getUniqueId() {
        if (!this.keyReady) {
            SecurityLog.error("SecurityKey", this.cipherState, "security key cipher is not available while g");
            return "Unknown";
        } else {
            return this.cipherState.getUniqueId();
        }
    }

    @Override
    public String getUpdateKeyString() {
        // Request string for all three key types; null when buildUpdateKeyRequest's preconditions
        // fail.
        return this.buildUpdateKeyRequest(this.defaultKeyType);
    }

    @Override
    public boolean isAutoUpdateKey() {
        return this.autoUpdate;
    }

    @Override
    public boolean isSupportTEE() {
        return this.supportTee;
    }

    /**
     * Checks run in order: null (102), key type 2 availability (101), payload over 256 bytes
     * (131), key version match, package type 6 or 7 (154). It decrypts with the mode and version
     * carried in the package and, unlike aesDecrypt, has no 20 ms spacing.
     */
    @Override
    public byte[] rsaDecrypt(byte[] cipher) throws SecurityKeyException {
        long start = System.currentTimeMillis();

        if (cipher == null) {
            SecurityLog.error("SecurityKey", this.cipherState, "rsaDecrypt input data is null");
            throw new SecurityKeyException("invalid input params!", 102);
        } else if (!this.ensureKeyAvailable(2)) {
            SecurityLog.error("SecurityKey", this.cipherState, "security key cipher is not available rD");
            throw new SecurityKeyException("not available!", 101);
        } else {
            ProtocolPackage protocolPackage = ProtocolPackage.buildProtocolPackage(cipher);
            if (protocolPackage.getData().length > 256) {
                SecurityLog.error("SecurityKey", this.cipherState, "rsaDecrypt input data length:" +
                        protocolPackage.getData().length + " max length:256");
                throw new SecurityKeyException("input length > 256", 131);
            } else {
                this.checkKeyVersionMatch(protocolPackage, 2, "rsaDecrypt");
                // Type 7 is what rsaEncryptImpl writes; type 6 is the other accepted RSA package
                // type.
                if (6 != protocolPackage.getType() && 7 != protocolPackage.getType()) {
                    SecurityLog.error("SecurityKey", this.cipherState, "rsaDecrypt decrypt type " +
                            protocolPackage.getType() + " is not supported");
                    throw new SecurityKeyException("encrypt type of data is not supported", 154);
                } else {
                    VivoSecurityKeyResult vResult;
                    int retry = 0;
                    do {
                        vResult = this.cipherState.getNativeCipher().decryptRsa(protocolPackage.getCipherMode(), protocolPackage.getKeyVersion(),
                                protocolPackage.getData());
                        ++retry;
                    }
                    while (shouldRetry(21315, retry, vResult));

                    if (vResult == null) {
                        SecurityLog.error("SecurityKey", this.cipherState, "rsaDecrypt result is null");
                        throw new SecurityKeyException("rsa decrypt error", 1000);
                    } else if (vResult.resultCode != 0) {
                        logCipherError(vResult, protocolPackage, 2, "rsaDecrypt");
                        throw new SecurityKeyException("rsa decrypt error", vResult.resultCode);
                    } else if (vResult.operateData == null) {
                        SecurityLog.error("SecurityKey", this.cipherState, "rsaDecrypt operateData is null");
                        throw new SecurityKeyException("rsa decrypt error", 1000);
                    } else {
                        SecurityLog.info("SecurityKey", this.cipherState, "rsaDecrypt consume time: " +
                                (System.currentTimeMillis() - start));
                        return vResult.operateData;
                    }
                }
            }
        }
    }

    /**
     * Same fallback pattern as aesEncrypt; the second call reads the resolved mode again after
     * switchToSoftMode.
     */
    @Override
    public byte[] rsaEncrypt(byte[] cipher) throws SecurityKeyException {
        try {
            return this.rsaEncryptImpl(cipher, this.cipherState.getRealCipherMode());
        } catch (SecurityKeyException ex) {
            if (this.shouldFallbackToSoft(ex.getErrorCode()) && this.switchToSoftMode()) {
                SecurityLog.warn("SecurityKey", this.cipherState, "rsa Encrypt Auto Switch to Soft Mode");
                return this.rsaEncryptImpl(cipher, this.cipherState.getRealCipherMode());
            } else {
                throw ex;
            }
        }
    }

    /**
     * Only flips the flag; it takes effect at the next ensureKeyAvailable or version-mismatch
     * check.
     */
    @Override
    public boolean setAutoUpdateKey(boolean autoUpdate) {
        SecurityLog.info("SecurityKey", this.cipherState, "setAutoUpdateKey  " + autoUpdate);
        this.autoUpdate = autoUpdate;
        return autoUpdate;
    }

    /**
     * Records the requested mode as the security mode and resolves 1 to TEE or soft using
     * supportTee from an earlier TEE probe. It then resyncs for the chosen mode, and any sync
     * exception reaches the caller.
     */
    @Override
    public boolean setCipherMode(int type) throws SecurityKeyException {
        SecurityLog.info("SecurityKey", this.cipherState, "switch mode of cipher to " + type);
        cipherState.setSecurityMode(type);
        if (type == 1) {
            this.cipherState.setCipherMode(this.isSupportTEE() ? 2 : 3);
        } else {
            this.cipherState.setCipherMode(type);
        }

        return this.syncDeviceInfo(false);
    }

    @Override
    public byte[] sign(byte[] cipher) throws SecurityKeyException {
        try {
            return this.signImpl(cipher, this.cipherState.getRealCipherMode());
        } catch (SecurityKeyException ex) {
            if (this.shouldFallbackToSoft(ex.getErrorCode()) && this.switchToSoftMode()) {
                SecurityLog.warn("SecurityKey", this.cipherState, "Sign Auto Switch to Soft Mode");
                return this.signImpl(cipher, this.cipherState.getRealCipherMode());
            } else {
                throw ex;
            }
        }
    }

    /**
     * Encodes the message with ByteEncoder and encrypts the encoded bytes through the AES path as
     * package type 17. Validation applies to the raw message, so the 204800 limit is on the input
     * before encoding.
     */
    @Override
    public byte[] signFast(byte[] cipher) throws SecurityKeyException {
        try {
            this.validateAesInput(cipher);
            // getBytes() with no argument uses the default charset to turn the encoded text into
            // bytes.
            return this.signFastImpl(ByteEncoder.encode(cipher).getBytes(), this.cipherState.getRealCipherMode(),
                    21321);
        } catch (SecurityKeyException ex) {
            if (this.shouldFallbackToSoft(ex.getErrorCode()) && this.switchToSoftMode()) {
                SecurityLog.warn("SecurityKey", this.cipherState, "Aes Encrypt Auto Switch to Soft Mode");
                this.validateAesInput(cipher);
                return this.signFastImpl(ByteEncoder.encode(cipher).getBytes(), this.cipherState.getRealCipherMode(),
                        21321);
            } else {
                throw ex;
            }
        }
    }

    /**
     * Checks run in order: both inputs non-null (102), message at most 204800 bytes (141), key
     * type 4 available (101), signature payload exactly 256 bytes (142), key version match,
     * package type 9 or 10 (154). Returns true only on a zero native code; any non-zero code
     * throws rather than returning false.
     */
    @Override
    public boolean signatureVerify(byte[] message, byte[] signature) throws SecurityKeyException {
        long start = System.currentTimeMillis();
        if (message != null && signature != null) {
            if (message.length > 204800) {
                SecurityLog.error("SecurityKey", this.cipherState, "signatureVerify input data length " + message.length +
                        " max length:204800");
                throw new SecurityKeyException("input length > 200k", 141);
            } else if (!this.ensureKeyAvailable(4)) {
                SecurityLog.error("SecurityKey", this.cipherState, "security key cipher is not available while v");
                throw new SecurityKeyException("not available!", 101);
            } else {
                ProtocolPackage protocolPackage = ProtocolPackage.buildProtocolPackage(signature);
                if (protocolPackage.getData().length != 256) {
                    SecurityLog.error("SecurityKey", this.cipherState, "signatureVerify length: " +
                            protocolPackage.getData().length + " must equals 256");
                    throw new SecurityKeyException("sign length != 256", 142);
                } else {
                    this.checkKeyVersionMatch(protocolPackage, 4, "signatureVerify");
                    if (10 != protocolPackage.getType() && 9 != protocolPackage.getType()) {
                        SecurityLog.error("SecurityKey", this.cipherState, "signatureVerify decrypt type " +
                                protocolPackage.getType() + "is not supported");
                        throw new SecurityKeyException("encrypt type of data is not supported", 154);
                    } else {
                        // The engine receives message and signature as one buffer, message first;
                        // for example, a 10-byte message gives a 266-byte buffer with the
                        // signature at offset 10.
                        byte[] cipher = new byte[message.length + protocolPackage.getData().length];
                        System.arraycopy(message, 0, cipher, 0, message.length);
                        System.arraycopy(protocolPackage.getData(), 0, cipher, message.length, protocolPackage.getData().length);
                        VivoSecurityKeyResult vResult;
                        int retry = 0;
                        do {
                            vResult = this.cipherState.getNativeCipher().verify(protocolPackage.getCipherMode(),
                                    protocolPackage.getKeyVersion(), cipher);
                            ++retry;
                        }
                        while (shouldRetry(21317, retry, vResult));

                        if (vResult == null) {
                            SecurityLog.error("SecurityKey", this.cipherState, "signatureVerify result is null");
                            throw new SecurityKeyException("unknown error!", 1000);
                        } else if (vResult.resultCode != 0) {
                            logCipherError(vResult, protocolPackage, 4, "signatureVerify");
                            throw new SecurityKeyException("sign verify error ", vResult.resultCode);
                        } else {
                            SecurityLog.info("SecurityKey", this.cipherState, "signatureVerify consume time: " +
                                    (System.currentTimeMillis() - start));
                            return true;
                        }
                    }
                }
            }
        } else {
            SecurityLog.error("SecurityKey", this.cipherState, "signatureVerify input data is null");
            throw new SecurityKeyException("invalid input params!", 102);
        }
    }

    /**
     * Recomputes the fast signature of message using the unreported action code and compares only
     * what getCipherData returns for the two packages. A failure to compute throws; unequal data
     * returns false.
     */
    @Override
    public boolean signatureVerifyFast(byte[] message, byte[] signature) throws SecurityKeyException {
        byte[] fastMsg;
        try {
            this.validateAesInput(message);
            fastMsg = this.signFastImpl(ByteEncoder.encode(message).getBytes(), this.cipherState.getRealCipherMode(),
                    21322);
        } catch (SecurityKeyException ex) {
            if (this.shouldFallbackToSoft(ex.getErrorCode()) && this.switchToSoftMode()) {
                SecurityLog.warn("SecurityKey", this.cipherState, "Aes Encrypt Auto Switch to Soft Mode");
                this.validateAesInput(message);
                fastMsg = this.signFastImpl(ByteEncoder.encode(message).getBytes(), this.cipherState.getRealCipherMode(),
                        21322);
            } else {
                throw ex;
            }
        }

        ProtocolPackage packageLocal = ProtocolPackage.buildProtocolPackage(fastMsg);
        ProtocolPackage protocolPackage = ProtocolPackage.buildProtocolPackage(signature);
        // Arrays.equals compares length and content, so equal-length data differing in one byte
        // gives false.
        return Arrays.equals(packageLocal.getCipherData(), protocolPackage.getCipherData());
    }

    /**
     * An empty string returns false without touching the engine; otherwise the string is decoded
     * with KeyDataCodec and installed like a downloaded key blob.
     */
    @Override
    public boolean storeKey(String keyString) throws SecurityKeyException {
        if (TextUtils.isEmpty(keyString)) {
            return false;
        } else {
            byte[] keyBlob = KeyDataCodec.decodeKey(keyString);
            return this.storeKeyData(keyBlob);
        }
    }

    @Override
    public boolean updateKey() throws SecurityKeyException {
        SecurityLog.debug("SecurityKey", this.cipherState, "Update all key");
        // Requests all three key types from the default key server with updateAll false.
        return this.updateKeyAndStore(7, false);
    }

    /**
     * Fetches keys from a caller-supplied URL instead of the default server. An empty URL fails
     * with 602, a device without TEE support returns false, and no network throws 157.
     */
    @Override
    public boolean updateKeyFromBusinessServer(String configString) throws SecurityKeyException {
        if (TextUtils.isEmpty(configString)) {
            SecurityLog.error("SecurityKey", "updateKeyFromBusinessServer url4GET is empty");
            throw new SecurityKeyException("Invalied url", 602);
        } else if (!this.supportTee) {
            SecurityLog.error("SecurityKey", this.cipherState, "Update key fail: device is not supported tee");
            return false;
        } else if (!ByteEncoder.isNetworkAvailable(this.cipherState.getRegion())) {
            SecurityLog.error("SecurityKey", "updateKeyFromBusinessServer network is not Available");
            throw new SecurityKeyException("network is not Available", 157);
        } else {
            SecurityLog.info("SecurityKey", this.cipherState, "Platform.updateKeyFromBusinessServer enter");
            byte[] keyBlob = this.fetchKeyFromServer(0, configString, false);
            return this.storeKeyData(keyBlob);
        }
    }

    /**
     * The JSON may override the mode through "cipherMode"; a missing key or malformed JSON is
     * logged and the resolved mode is used. The fallback runs only when the resolved mode is TEE,
     * whatever mode the JSON chose, and then uses mode 3 directly.
     */
    @Override
    public byte[] rsaEncrypt(byte[] cipher, String json) throws SecurityKeyException {
        int mode = cipherState.getRealCipherMode();

        try {
            JSONObject jsonObject = new JSONObject(json);
            mode = jsonObject.getInt("cipherMode");
        } catch (JSONException ex) {
            SecurityLog.error("SecurityKey", "Error: " + ex.getMessage(), ex);
        }
        try {
            return this.rsaEncryptImpl(cipher, mode);
        } catch (SecurityKeyException ex) {
            if (this.shouldFallbackToSoft(ex.getErrorCode()) && this.switchToSoftMode()) {
                SecurityLog.warn("SecurityKey", this.cipherState, "rsa Encrypt Auto Switch to Soft Mode");
                return this.rsaEncryptImpl(cipher, 3);
            } else {
                throw ex;
            }
        }
    }

    /**
     * Same JSON and fallback handling as the JSON rsaEncrypt overload, applied to signImpl.
     */
    @Override
    public byte[] sign(byte[] cipher, String json) throws SecurityKeyException {
        int mode = cipherState.getRealCipherMode();

        try {
            JSONObject jsonObject = new JSONObject(json);
            mode = jsonObject.getInt("cipherMode");
        } catch (JSONException ex) {
            SecurityLog.error("SecurityKey", "Error: " + ex.getMessage(), ex);
        }
        try {
            return this.signImpl(cipher, mode);
        } catch (SecurityKeyException ex) {
            if (this.shouldFallbackToSoft(ex.getErrorCode()) && this.switchToSoftMode()) {
                SecurityLog.warn("SecurityKey", this.cipherState, "Sign Auto Switch to Soft Mode");
                return this.signImpl(cipher, 3);
            } else {
                throw ex;
            }
        }
    }

    /**
     * Validates before parsing and outside the fallback try, so validation errors never trigger
     * the soft fallback. The fallback call uses mode 3 and the chosen type without validating
     * again.
     */
    @Override
    public byte[] aesEncrypt(byte[] cipher, String json) throws SecurityKeyException {
        this.validateAesInput(cipher);
        int mode = cipherState.getRealCipherMode();
        int type = 5;

        try {
            JSONObject jsonObject = new JSONObject(json);
            // Both fields are optional; if "cipherMode" parses and "encryptionType" then fails,
            // the parsed mode is kept with type 5.
            if (jsonObject.has("cipherMode")) {
                mode = jsonObject.getInt("cipherMode");
            }

            if (jsonObject.has("encryptionType")) {
                type = jsonObject.getInt("encryptionType");
            }
        } catch (JSONException ex) {
            SecurityLog.error("SecurityKey", "Error: " + ex.getMessage(), ex);
        }
        try {
            return this.aesEncryptImpl(cipher, mode, type);
        } catch (SecurityKeyException ex) {
            if (this.shouldFallbackToSoft(ex.getErrorCode()) && this.switchToSoftMode()) {
                SecurityLog.warn("SecurityKey", this.cipherState, "Aes Encrypt Auto Switch to Soft Mode");
                return this.aesEncryptImpl(cipher, 3, type);
            } else {
                throw ex;
            }
        }
    }
}
