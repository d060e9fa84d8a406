/*
 * Wraps a native crypto library behind the ISecurityKeyCipher interface as a lazily built
 * singleton, and frames native results into tagged packages. getInstance creates the only
 * instance: it initialises the native side, probes it with a unique-ID request, and fills the
 * shared SdkConfig with the device ID, the key versions, a public-key hash string, the package
 * name and a derived token. Each crypto method builds a NativeRequest, runs it through
 * SDKCipherNative.execute in a loop that shouldRetry ends after at most two attempts, and turns a
 * nonzero error code or a null output into a SecurityKeyException. Encrypt and sign results are
 * wrapped in a ProtocolPackage or a FixedKeyPackage, and decrypt and verify unwrap those packages
 * first. Decrypt and verify reject data whose key version is above the one that config reports.
 */
package com.vivo.seckeysdk.utils;

import securitykey.KeyHashFormatter;
import securitykey.FixedKeyPackage;
import security.key.ByteEncoder;
import security.key.SecurityKeyReporter;
import security.key.SecurityLog;

import android.content.Context;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Method;
import java.security.SecureRandom;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public final class SecurityKeyCipherImpl implements ISecurityKeyCipher {
    /**
     * The cached singleton that getInstance returns. It is volatile and only written inside the
     * synchronized getInstance, so once set every thread sees the fully configured instance.
     */
    private static volatile SecurityKeyCipherImpl uuid = null;
    /**
     * Shared state for every operation: context, key versions, cipher level, package name and
     * token. getInstance fills it before the instance is published, and setCipherMode later
     * changes its level and token.
     */
    private SdkConfig config = null;

    private SecurityKeyCipherImpl() {
    }

    /**
     * 获取sdk实例，配置或context为空时返回null
     *
     * @param context 调用方context
     */
    public synchronized static SecurityKeyCipherImpl getInstance(Context context) {

        // Once an instance is cached, later calls ignore their context argument and return the
        // first instance.
        if (uuid != null) {
            return uuid;
        }
        // The instance is configured locally and only assigned to uuid on success. Any early
        // return of null leaves uuid unset, so the next call runs the whole setup again.
        SecurityKeyCipherImpl impl = new SecurityKeyCipherImpl();

        impl.config = new SdkConfig();

        //初始化上下文
        impl.config.setContext(context);

        //配置检查
        SdkConfig sdkConfig = impl.config;
        // A null context ends here with null and nothing is cached.
        if (sdkConfig != null && sdkConfig.getContext() != null) {

            // This flag is raised before the load check, so it is set even when the library failed
            // to load.
            SDKCipherNative.initClass = true;
            // If the library failed to load, the instance is still cached and returned, but
            // without a package name or token. Every crypto method then throws error 182 from
            // ensureLibLoaded.
            if (!SDKCipherNative.isLoadSoOK) { //so未加载成功
                SecurityLog.error("SecurityKey", "SDKCipherNative libvivoseckey.so is load failed, please check!");
            } else {
                // Native init gets the application context rather than the caller's context, so a
                // short-lived Activity is not handed to the native side.
                if (!SDKCipherNative.init(impl.config.getContext().getApplicationContext())) {
                    SecurityLog.error("SecurityKey", "SDKCipherNative init fail!");
                    return null;
                }

                //获取唯一ID，检查native接口是否可用
                NativeRequest nativeRequest = new NativeRequest();
                nativeRequest.setOperateType(SDKCipherNative.OperateType.GET_UNIQUE_ID.ordinal());
                nativeRequest.setEncryptType(0);
                NativeResponse nativeResponse = SDKCipherNative.execute(nativeRequest);
                // Only a zero error counts as success. The same response then supplies the key
                // version and public-key hash read below.
                if (nativeResponse.getErr() != 0) {
                    SecurityLog.error("SecurityKey", "SDKCipherNative get fail:" + nativeResponse.getErr());
                    return null;
                }

                //读取设备标识设置UniqueId
                String UniqueId = readDeviceId();
                //当上述获取为空时，写成"Unknown"
                if (TextUtils.isEmpty(UniqueId)) {
                    UniqueId = "Unknown";
                }
                //设置UniqueId
                impl.config.setProcessName(UniqueId);
                //设置keyversion，从nativeResponse初始化获取
                impl.config.setPackedVersion(nativeResponse.getKeyVersion());
                //设置公钥哈希字符串
                impl.config.setSdkName(KeyHashFormatter.format(nativeResponse.getPubicKeyHash()));
                //设置包名
                String packageName = impl.config.getContext().getPackageName();
                // The package name must be set before initSgToken runs, because the token is built
                // from it.
                if(packageName == null) {
                    SecurityLog.error("SecurityKey", "sdk cipher packageName fail");
                    return null;
                }
                // The level is reset before the token is derived, because initSgToken picks its
                // token format from the level.
                impl.config.resetLevel();
                impl.config.setPackageName(packageName);

                // This call must come after resetLevel and setPackageName. Otherwise the token
                // would be built from a stale level or a null package name.
                impl.initSgToken();
            }
            uuid = impl;
            return uuid;
        }
        // Reached only when the context passed in was null.
        SecurityLog.error("SecurityKey", "Configure or context is null!");
        return null;
    }

    private void initSgToken() {
        //根据当前sdk工作模式刷新token
        if (config.getLevel() == 4 ||
                config.getLevel() == 1 ||
                config.getLevel() == 3) {
            if(getKeyVersion(1) == 1){
                config.setFallbackTag("jnisgmain@" + config.getPackageName());
            }else{
                config.setFallbackTag("jnisgmain_v2@" + config.getPackageName());
            }
        } else {
            config.setFallbackTag(config.getPackageName());
        }
    }

    /**
     * Retry decision shared by every native call loop. It reports each attempt, returns false on
     * success, and otherwise asks for another attempt only while count < 2. Trace: the first
     * attempt fails with count 1, so it retries; the second fails with count 2, so it stops.
     * Callers therefore call native at most twice.
     */
    private boolean shouldRetry(int module, int action, int count, NativeResponse response) {
        if (response != null) {
            //快速验签不上报
            if (action != 21322) {
                // Action 21322 is the quick-verify path, so re-encryption done only to compare
                // signatures is kept out of the reports.
                SecurityKeyReporter.report(config.getContext(), module, count, action, response.getErr());
            }
            // Success is reported above and ends the loop without logging an error.
            if (response.getErr() == 0) {
                return false;
            }
            SecurityLog.error("SecurityKey", "Actiontype " + SecurityKeyReporter.actionName(action) + "error: " + response.getErr());
            return count < 2;
        } else {
            // A null response is reported with the code 1000, since there is no native error code
            // to send.
            if (action != 21322) {
                SecurityKeyReporter.report(config.getContext(), module, count, action, 1000);
            }
            SecurityLog.error("SecurityKey", "Actiontype " + SecurityKeyReporter.actionName(action) + "return null");
            return count < 2;
        }
    }

    /**
     * Shared AES encrypt path. The request carries the caller's key version, but the package is
     * framed with the version the native response returns, along with a tag config builds for that
     * version. cipherType is written into the package as-is, so the JSON-driven aesEncrypt can put
     * any type there.
     */
    private byte[] aesEncryptTyped(byte[] bytes, int cipherType, int requestedKeyVersion) throws SecurityKeyException {
        ensureLibLoaded();
        NativeRequest nativeRequest = new NativeRequest();
        nativeRequest.setOperateType(SDKCipherNative.OperateType.ENCRYPT.ordinal());
        nativeRequest.setEncryptType(SDKCipherNative.EncryptType.AES.ordinal());
        nativeRequest.setData(bytes);
        nativeRequest.setKeyVersion(requestedKeyVersion);
        NativeResponse nativeResponse;
        int count = 0;
        // A do-while loop, so native is always called at least once. The loop ends after at most
        // two calls, as shouldRetry decides.
        do {
            nativeResponse = SDKCipherNative.execute(nativeRequest);
            count++;
        } while (shouldRetry(4, 21312, count, nativeResponse));
        // A native error takes precedence. An error of 0 with a null output is still a failure,
        // and gets its own code -1000.
        if (nativeResponse.getErr() != 0) {
            SecurityLog.error("SecurityKey", "aesEncrypt fail:" + nativeResponse.getErr());
            throw new SecurityKeyException(nativeResponse.getErr());
        } else if (nativeResponse.getOutput() == null) {
            SecurityLog.error("SecurityKey", "aesEncrypt output is null");
            throw new SecurityKeyException("unknown error!", -1000);
        } else {
            // The package records the key version the native side actually used, which aesDecrypt
            // later checks against config.
            ProtocolPackage protocolPackage = new ProtocolPackage(config.buildTag(nativeResponse.getKeyVersion()), nativeResponse.getKeyVersion(), cipherType, nativeResponse.getOutput());
            return protocolPackage.getbytes();
        }
    }

    /**
     * Same flow as aesEncryptTyped, but the package type is fixed at 17 and the caller picks the
     * report action. signFast and signatureVerifyFast both use it, with actions 21321 and 21322.
     */
    private byte[] aesEncryptTagged(byte[] bytes, int keyVersion, int action) throws SecurityKeyException {
        ensureLibLoaded();
        NativeRequest nativeRequest = new NativeRequest();
        nativeRequest.setOperateType(SDKCipherNative.OperateType.ENCRYPT.ordinal());
        nativeRequest.setEncryptType(SDKCipherNative.EncryptType.AES.ordinal());
        nativeRequest.setData(bytes);
        nativeRequest.setKeyVersion(keyVersion);
        NativeResponse nativeResponse;
        int count = 0;
        do {
            nativeResponse = SDKCipherNative.execute(nativeRequest);
            count++;
        } while (shouldRetry(4, action, count, nativeResponse));
        if (nativeResponse.getErr() != 0) {
            SecurityLog.error("SecurityKey", "aesEncrypt fail:" + nativeResponse.getErr());
            throw new SecurityKeyException(nativeResponse.getErr());
        } else if (nativeResponse.getOutput() == null) {
            SecurityLog.error("SecurityKey", "aesEncrypt output is null");
            throw new SecurityKeyException("unknown error!", -1000);
        } else {
            // Type 17 is one of the types aesDecrypt accepts, so signFast output can also be
            // decrypted back to the encoded input.
            ProtocolPackage protocolPackage = new ProtocolPackage(config.buildTag(nativeResponse.getKeyVersion()), nativeResponse.getKeyVersion(), 17, nativeResponse.getOutput());
            return protocolPackage.getbytes();
        }
    }

    /**
     * Checked at the start of each native path, or through a helper, so a missing library surfaces
     * as error 182 instead of a failed native call.
     */
    private static void ensureLibLoaded()
            throws SecurityKeyException {
        if (!SDKCipherNative.isLoadSoOK) {
            SecurityLog.error("SecurityKey", "SDKCipherNative libvivoseckey.so is load failed, please check!");
            throw new SecurityKeyException("libvivoseckey.so is load failed,please check!", 182);
        }
    }

    /**
     * Draws 16 fresh bytes on each call. They serve as the per-message random for fixed-key
     * packages and headers.
     */
    private static byte[] randomBytes() {
        SecureRandom secureRandom = new SecureRandom();
        byte[] randomBytes = new byte[16];
        secureRandom.nextBytes(randomBytes);
        return randomBytes;
    }

    /**
     * RSA encrypt with an explicit key version. The result is framed as package type 7, tagged
     * with the version the native response reports.
     */
    public final byte[] rsaEncryptWithVersion(byte[] bytes, int keyVersion) throws SecurityKeyException {
        ensureLibLoaded();
        NativeRequest nativeRequest = new NativeRequest();
        nativeRequest.setOperateType(SDKCipherNative.OperateType.ENCRYPT.ordinal());
        nativeRequest.setEncryptType(SDKCipherNative.EncryptType.RSA.ordinal());
        nativeRequest.setData(bytes);
        nativeRequest.setKeyVersion(keyVersion);
        NativeResponse nativeResponse;
        int count = 0;
        do {
            nativeResponse = SDKCipherNative.execute(nativeRequest);
            count++;
        } while (shouldRetry(4, 21314, count, nativeResponse));
        if (nativeResponse.getErr() != 0) {
            SecurityLog.error("SecurityKey", "rsaEncrypt fail:" + nativeResponse.getErr());
            throw new SecurityKeyException(nativeResponse.getErr());
        } else if (nativeResponse.getOutput() == null) {
            SecurityLog.error("SecurityKey", "rsaEncrypt output is null");
            throw new SecurityKeyException("unknown error!", -1000);
        } else {
            // Type 7 marks RSA output. The key version here comes from the response, not the
            // request.
            ProtocolPackage protocolPackage = new ProtocolPackage(config.buildTag(nativeResponse.getKeyVersion()),
                    nativeResponse.getKeyVersion(), 7, nativeResponse.getOutput());
            return protocolPackage.getbytes();
        }
    }

    /**
     * Fixed-key AES encrypt. It prepends 16 random bytes to the plaintext before the native call,
     * and also stores those bytes in the package. For example, a 10-byte input is sent as a
     * 26-byte buffer: 16 random bytes followed by the 10 input bytes.
     */
    public final byte[] aesEncryptFixed(byte[] bytes) throws SecurityKeyException {
        ensureLibLoaded();
        NativeRequest nativeRequest = new NativeRequest();
        nativeRequest.setOperateType(SDKCipherNative.OperateType.ENCRYPT.ordinal());
        nativeRequest.setEncryptType(SDKCipherNative.EncryptType.AES_FIXED.ordinal());
        // The same random bytes go both into the encrypted buffer and into the package through
        // setRandom below.
        byte[] bArr = randomBytes();
        // The extra 16 bytes are the random prefix. An empty input still sends a 16-byte buffer.
        byte[] bArr2 = new byte[bytes.length + 16];
        System.arraycopy(bArr, 0, bArr2, 0, 16);
        System.arraycopy(bytes, 0, bArr2, 16, bytes.length);
        nativeRequest.setData(bArr2);
        NativeResponse nativeResponse;

        int count = 0;
        do {
            nativeResponse = SDKCipherNative.execute(nativeRequest);
            count++;
        } while (shouldRetry(6, 21312, count, nativeResponse));
        if (nativeResponse.getErr() != 0) {
            SecurityLog.error("SecurityKey", "aesEncryptByFixed fail:" + nativeResponse.getErr());
            throw new SecurityKeyException(nativeResponse.getErr());
        } else if (nativeResponse.getOutput() == null) {
            SecurityLog.error("SecurityKey", "aesEncryptByFixed output is null");
            throw new SecurityKeyException("unknown error!", -1000);
        } else {
            // Fixed-key packages always use key version 1 and type 16, with a tag built from the
            // package name rather than the token.
            String str = "fixedKey@" + config.getPackageName();
            FixedKeyPackage fixedKeyPackage = new FixedKeyPackage(str,1, 16, nativeResponse.getOutput());
            fixedKeyPackage.setRandom(bArr);
            return fixedKeyPackage.getBytes();
        }
    }

    /**
     * Encrypts as type 5, like aesEncrypt, but lets the caller pick the key version.
     */
    public final byte[] aesEncryptWithVersion(byte[] bytes, int keyVersion) throws SecurityKeyException {
        return aesEncryptTyped(bytes, 5, keyVersion);
    }

    /**
     * Reverses aesEncryptFixed. It parses the fixed-key package, takes its key bytes, and sends
     * key bytes followed by cipher data to native AES_FIXED decrypt, passing the package's key
     * version.
     */
    public final byte[] aesDecryptFixed(byte[] bytes) throws SecurityKeyException {
        ensureLibLoaded();
        // Parsing happens before any length check, so malformed input fails inside
        // FixedKeyPackage.parse.
        FixedKeyPackage fixedKeyPackage = FixedKeyPackage.parse(bytes);
        byte[] key = fixedKeyPackage.getKey();
        String str = new String(key);

        // Rejects key material shorter than 16 bytes with error -10. This matches the 16-byte
        // random that aesEncryptFixed writes.
        if (key.length <= 15) {
            throw new SecurityKeyException("aes decrypt error", -10);
        } else {
            NativeRequest nativeRequest = new NativeRequest();
            nativeRequest.setOperateType(SDKCipherNative.OperateType.DECRYPT.ordinal());
            nativeRequest.setEncryptType(SDKCipherNative.EncryptType.AES_FIXED.ordinal());
            nativeRequest.setKeyVersion(fixedKeyPackage.getKeyVersion());
            byte[] cipherData = fixedKeyPackage.getCipherData();
            // The layout is key bytes then cipher data. For example, a 16-byte key and 32 bytes of
            // cipher data make a 48-byte request buffer.
            byte[] bArr3 = new byte[(key.length + cipherData.length)];
            System.arraycopy(key, 0, bArr3, 0, key.length);
            System.arraycopy(cipherData, 0, bArr3, key.length, cipherData.length);
            nativeRequest.setData(bArr3);
            NativeResponse nativeResponse;
            int count = 0;
            do {
                nativeResponse = SDKCipherNative.execute(nativeRequest);
                count++;
            } while (shouldRetry(6, 21313, count, nativeResponse));
            if (nativeResponse.getErr() != 0) {
                SecurityLog.error("SecurityKey", "aesDecrypt fail:" + nativeResponse.getErr());
                throw new SecurityKeyException(nativeResponse.getErr());
            } else if (nativeResponse.getOutput() == null) {
                SecurityLog.error("SecurityKey", "aesDecrypt output is null");
                throw new SecurityKeyException("unknown error!", -1000);
            } else {
                return nativeResponse.getOutput();
            }
        }
    }

    /**
     * Signs with an explicit key version. Encrypt type 0 is sent because SIGN does not choose a
     * cipher, and the signature is framed as package type 9.
     */
    public final byte[] signWithVersion(byte[] bytes, int keyVersion) throws SecurityKeyException {
        ensureLibLoaded();
        NativeRequest nativeRequest = new NativeRequest();
        nativeRequest.setOperateType(SDKCipherNative.OperateType.SIGN.ordinal());
        nativeRequest.setEncryptType(0);
        nativeRequest.setData(bytes);
        nativeRequest.setKeyVersion(keyVersion);
        NativeResponse nativeResponse;
        int count = 0;
        do {
            nativeResponse = SDKCipherNative.execute(nativeRequest);
            count++;
        } while (shouldRetry(4, 21316, count, nativeResponse));
        if (nativeResponse.getErr() != 0) {
            SecurityLog.error("SecurityKey", "sign fail:" + nativeResponse.getErr());
            throw new SecurityKeyException(nativeResponse.getErr());
        } else if (nativeResponse.getOutput() == null) {
            SecurityLog.error("SecurityKey", "sign output is null");
            throw new SecurityKeyException("unknown error!", -1000);
        } else {
            // Type 9 marks signatures. signatureVerify only reads the key version and data back
            // out of this package, not its type.
            ProtocolPackage protocolPackage = new ProtocolPackage(
                    config.buildTag(nativeResponse.getKeyVersion()),
                    nativeResponse.getKeyVersion(),
                    9,
                    nativeResponse.getOutput());
            return protocolPackage.getbytes();
        }
    }

    /**
     * Decrypts a ProtocolPackage produced by the AES encrypt paths. It checks the type and key
     * version before calling native decrypt with the package's own version.
     */
    @Override
    public final byte[] aesDecrypt(byte[] bytes) throws SecurityKeyException {
        ensureLibLoaded();
        ProtocolPackage protocolPackage = ProtocolPackage.buildProtocolPackage(bytes);

        int type = protocolPackage.getType();
        // Accepted types are 5, 3, 4, 17 and 15. Anything else, including RSA type 7 and signature
        // type 9, fails with error 154 before native is called.
        if (type != 5
                && type != 3
                && type != 4
                && type != 17
                && type != 15) {
            SecurityLog.error("SecurityKey", "aesDecrypt decrypt type " + type + " is not supported");
            throw new SecurityKeyException("encrypt type of data is not supported", 154);
        }
        // Key version 1 is the AES version used throughout this class. Data from a newer key than
        // the SDK supports fails with error 183.
        int currentKeyVersion = config.extractByte(1);
        ProtocolPackage protocolPackage2 = protocolPackage;
        // Older or equal versions pass, so data encrypted under an earlier AES key can still be
        // decrypted.
        if (protocolPackage2.getKeyVersion() > currentKeyVersion) {
            SecurityLog.error("SecurityKey", "aesDecrypt  not supported for pkg.KeyVersion(" + protocolPackage2.getKeyVersion() + ") > sdk_currentKeyVersion(" + currentKeyVersion + ")");
            throw new SecurityKeyException("decrypt  keyversion  of the data is greater than the currently supported version", 183);
        } else {
            NativeRequest nativeRequest = new NativeRequest();
            nativeRequest.setOperateType(SDKCipherNative.OperateType.DECRYPT.ordinal());
            nativeRequest.setEncryptType(SDKCipherNative.EncryptType.AES.ordinal());
            nativeRequest.setKeyVersion(protocolPackage2.getKeyVersion());
            nativeRequest.setData(protocolPackage2.getData());
            NativeResponse nativeResponse;
            int count = 0;
            do {
                nativeResponse = SDKCipherNative.execute(nativeRequest);
                count++;
            } while (shouldRetry(4, 21313, count, nativeResponse));
            if (nativeResponse.getErr() != 0) {
                SecurityLog.error("SecurityKey", "aesDecrypt fail:" + nativeResponse.getErr());
                throw new SecurityKeyException(nativeResponse.getErr());
            } else if (nativeResponse.getOutput() == null) {
                SecurityLog.error("SecurityKey", "aesDecrypt output is null");
                throw new SecurityKeyException("unknown error!", -1000);
            } else {
                return nativeResponse.getOutput();
            }
        }
    }

    /**
     * Encrypts as type 5 with the current AES key version, key version 1.
     */
    @Override
    public final byte[] aesEncrypt(byte[] bytes) throws SecurityKeyException {
        return aesEncryptTyped(bytes, 5, config.extractByte(1));
    }

    /**
     * Always fails with error 152, whatever the argument.
     */
    @Override
    public final byte[] exportKey(int i)
            throws SecurityKeyException {
        SecurityLog.error("SecurityKey", "exportKey not supported");
        throw new SecurityKeyException("operate mode not match", 152);
    }

    /**
     * Returns the level that getInstance reset or setCipherMode set.
     */
    @Override
    public final int getCurCipherMode() {
        return config.getLevel();
    }

    /**
     * Passes the index to config unchanged. Within this class, 1 is used for AES, 2 for RSA and
     * signing, and 4 for verification.
     */
    @Override
    public final int getKeyVersion(int n) {
        return config.extractByte(n);
    }

    /**
     * Builds a header with no payload for a package type. The key version depends on the type: 5,
     * 15 and 17 use version 1; 6 and 10 use version 2; 16 uses the literal 1; any other type gets
     * 0.
     */
    @Override
    public final byte[] getProtocolHeader(int type) throws SecurityKeyException {

        ensureLibLoaded();
        int keyVerison;
        // Unknown types are not rejected. They get key version 0 and fall through to a
        // ProtocolPackage header.
        switch (type) {
            case 5:
                keyVerison = config.extractByte(1);
                break;
            case 6:
                keyVerison = config.extractByte(2);
                break;
            case 10:
                keyVerison = config.extractByte(2);
                break;
            case 15:
                keyVerison = config.extractByte(1);
                break;
            case 17:
                keyVerison = config.extractByte(1);
                break;
            case 16:
                keyVerison = 1;
                break;
            default:
                keyVerison = 0;
                break;
        }

        // Type 16 is the fixed-key format. It gets a FixedKeyPackage header with a fresh random,
        // so two calls give different headers.
        if (type == 16) {
            String str = "fixedKey@" + config.getPackageName();
            FixedKeyPackage fixedKeyPackage = new FixedKeyPackage(str, 1, type, null);
            fixedKeyPackage.setRandom(randomBytes());
            return fixedKeyPackage.getHeaderBytes();
        }

        // The header carries the token from initSgToken. Full encrypt packages instead use
        // config.buildTag for the response's key version.
        return new ProtocolPackage(config.getFallbackTag(), keyVerison, type, null).getHeaderbytes();
    }

    /**
     * Returns the fallback tag last derived by initSgToken. It changes after setCipherMode.
     */
    @Override
    public final String getToken() {
        return config.getFallbackTag();
    }

    /**
     * Returns the device identifier stored at init, or "Unknown" if none could be read.
     */
    @Override
    public final String getUniqueId() {
        return config.getProcessName();
    }

    /**
     * Always throws error 601.
     */
    @Override
    public final String getUpdateKeyString()
            throws SecurityKeyException {
        throw new SecurityKeyException("Not Supported.", 601);
    }

    /**
     * Always false, and setAutoUpdateKey cannot change it.
     */
    @Override
    public final boolean isAutoUpdateKey() {
        return false;
    }

    /**
     * RSA decrypt. Version 2 is the limit, so packages from a newer key fail with error 183 before
     * native is called.
     */
    @Override
    public final byte[] rsaDecrypt(byte[] bytes)
            throws SecurityKeyException {
        ensureLibLoaded();
        ProtocolPackage protocolPackage = ProtocolPackage.buildProtocolPackage(bytes);
        // Unlike aesDecrypt, the package type is not checked here, only the key version.
        int rsaVersion = config.extractByte(2);
        if (protocolPackage.getKeyVersion() > rsaVersion) {
            SecurityLog.error(
                    "SecurityKey",
                    "rsaDecrypt  not supported for pkg.KeyVersion("
                            + protocolPackage.getKeyVersion()
                            + ") > sdk_currentKeyVersion("
                            + rsaVersion
                            + ")");
            throw new SecurityKeyException("decrypt  keyversion  of the data is greater than the currently supported version", 183);
        } else {
            NativeRequest nativeRequest = new NativeRequest();
            nativeRequest.setOperateType(SDKCipherNative.OperateType.DECRYPT.ordinal());
            nativeRequest.setEncryptType(SDKCipherNative.EncryptType.RSA.ordinal());
            nativeRequest.setKeyVersion(protocolPackage.getKeyVersion());
            nativeRequest.setData(protocolPackage.getData());
            NativeResponse nativeResponse;
            int count = 0;
            do {
                nativeResponse = SDKCipherNative.execute(nativeRequest);
                count++;
            } while (shouldRetry(4, 21315, count, nativeResponse));
            if (nativeResponse.getErr() != 0) {
                SecurityLog.error("SecurityKey", "rsaDecrypt fail:" + nativeResponse.getErr());
                throw new SecurityKeyException(nativeResponse.getErr());
            } else if (nativeResponse.getOutput() == null) {
                SecurityLog.error("SecurityKey", "rsaDecrypt output is null");
                throw new SecurityKeyException("unknown error!", -1000);
            } else {
                return nativeResponse.getOutput();
            }
        }
    }

    /**
     * Encrypts with the current version-2 key through rsaEncryptWithVersion.
     */
    @Override
    public final byte[] rsaEncrypt(byte[] bytes) throws SecurityKeyException {
        return rsaEncryptWithVersion(bytes, config.extractByte(2));
    }

    @Override
    public final boolean setAutoUpdateKey(boolean flag) {
        return false;
    }

    /**
     * Only modes 3 and 4 are accepted. A mode change also rebuilds the token, since initSgToken
     * derives it from the level.
     */
    @Override
    public final boolean setCipherMode(int cipherMode) {
        // Any other value is refused, and the level and token stay as they were.
        if (cipherMode == 3 || cipherMode == 4) {
            config.setLevel(cipherMode);
            initSgToken();
        } else {
            SecurityLog.error("SecurityKey", "setCipherMode not supported:" + cipherMode);
            return false;
        }
        return true;
    }

    /**
     * Signs with the current version-2 key through signWithVersion.
     */
    @Override
    public final byte[] sign(byte[] bytes) throws SecurityKeyException {
        return signWithVersion(bytes, config.extractByte(2));
    }

    /**
     * Makes a fast signature: the input is encoded with ByteEncoder, then AES-encrypted under the
     * current version-1 key as type 17. No native SIGN call is made.
     */
    @Override
    public final byte[] signFast(byte[] bytes) throws SecurityKeyException {
        // The encoded string is turned back into bytes with the platform default charset.
        // signatureVerifyFast does the same, so both sides encode alike.
        byte[] encodedBytes = ByteEncoder.encode(bytes).getBytes();
        return aesEncryptTagged(encodedBytes, config.extractByte(1), 21321);
    }

    /**
     * Verifies an asymmetric signature. bytes is the signed data and bytes1 is the signature
     * package from sign or signWithVersion. The check runs under the package's own key version,
     * limited by key version 4.
     */
    @Override
    public final boolean signatureVerify(byte[] bytes, byte[] bytes1)
            throws SecurityKeyException {
        ensureLibLoaded();
        ProtocolPackage protocolPackage = ProtocolPackage.buildProtocolPackage(bytes1);
        // Index 4 is used here, while sign draws its default version from index 2.
        int signVersion = config.extractByte(4);
        if (protocolPackage.getKeyVersion() > signVersion) {
            SecurityLog.error(
                    "SecurityKey",
                    "signatureVerify  not supported for pkg.KeyVersion("
                            + protocolPackage.getKeyVersion()
                            + ") > sdk_currentKeyVersion("
                            + signVersion
                            + ")");
            throw new SecurityKeyException("decrypt  keyversion  of the data is greater than the currently supported version", 183);
        } else {
            NativeRequest nativeRequest = new NativeRequest();
            nativeRequest.setOperateType(SDKCipherNative.OperateType.VERIFY.ordinal());
            nativeRequest.setEncryptType(0);
            nativeRequest.setKeyVersion(protocolPackage.getKeyVersion());
            // Native VERIFY gets the data followed by the signature. For example, 20 data bytes
            // and a 256-byte signature make a 276-byte buffer.
            byte[] bArr2 = new byte[(bytes.length + protocolPackage.getData().length)];
            System.arraycopy(bytes, 0, bArr2, 0, bytes.length);
            System.arraycopy(protocolPackage.getData(), 0, bArr2, bytes.length, protocolPackage.getData().length);
            nativeRequest.setData(bArr2);
            NativeResponse nativeResponse;
            int count = 0;
            do {
                nativeResponse = SDKCipherNative.execute(nativeRequest);
                count++;
            } while (shouldRetry(4, 21317, count, nativeResponse));
            // Any native error, including a second failed attempt, becomes false rather than an
            // exception. Only a parse failure or a key-version failure throws.
            if (nativeResponse.getErr() != 0) {
                SecurityLog.error("SecurityKey", "sign fail:" + nativeResponse.getErr());
                return false;
            } else {
                return true;
            }
        }
    }

    /**
     * Checks a signFast signature by redoing the encryption and comparing the bytes. The data is
     * encoded as in signFast, AES-encrypted under the key version read from the signature, and its
     * cipher data is compared with the signature's.
     */
    @Override
    public final boolean signatureVerifyFast(byte[] unencryptedData, byte[] signature)
            throws SecurityKeyException {
        String base64Data = ByteEncoder.encode(unencryptedData);
        ProtocolPackage signaturePackage = ProtocolPackage.buildProtocolPackage(signature);
        // The signature's own key version is reused, so a signature made under an older AES key is
        // checked against that same key.
        int keyVersion = signaturePackage.getKeyVersion();
        byte[] signatureData = signaturePackage.getCipherData();

        // Action 21322 keeps this re-encryption out of shouldRetry's reports. A native failure
        // here throws instead of returning false.
        ProtocolPackage encryptedPackage = ProtocolPackage.buildProtocolPackage(aesEncryptTagged(base64Data.getBytes(), keyVersion, 21322));
        // True only when the re-encrypted cipher data is byte-identical to the stored signature
        // data.
        return Arrays.equals(encryptedPackage.getCipherData(), signatureData);
    }

    /**
     * Always throws error 601, whatever the key.
     */
    @Override
    public final boolean storeKey(String key)
            throws SecurityKeyException {
        throw new SecurityKeyException("Not Supported.", 601);
    }

    /**
     * Always returns false without calling native.
     */
    @Override
    public final boolean updateKey()
            throws SecurityKeyException {
        return false;
    }

    /**
     * The config string is ignored. This is the same as rsaEncrypt(byte[]).
     */
    @Override
    public final byte[] rsaEncrypt(byte[] dataToEncrypt, String config)
            throws SecurityKeyException {
        return rsaEncrypt(dataToEncrypt);
    }

    /**
     * The config string is ignored. This is the same as sign(byte[]).
     */
    @Override
    public final byte[] sign(byte[] dataToSign, String config)
            throws SecurityKeyException {
        return sign(dataToSign);
    }

    /**
     * AES encrypt whose package type can be set with the "encryptionType" field of a JSON options
     * string.
     */
    @Override
    public final byte[] aesEncrypt(byte[] plainData, String encryptOptions)
            throws SecurityKeyException {
        // Defaults to type 5. It stays 5 when the field is absent or the JSON fails to parse. For
        // example, {"encryptionType":17} gives type 17, and "{}" gives type 5.
        int cipherType = 5;
        try {
            JSONObject jsonObject = new JSONObject(encryptOptions);
            if (jsonObject.has("encryptionType")) {
                cipherType = jsonObject.getInt("encryptionType");
            }
        } catch (JSONException e) {
            // A parse failure is only logged, and encryption goes on with the default type.
            SecurityLog.error("SecurityKey", "Error: " + e.getMessage(), e);
        }
        // The requested type is used without checking. aesDecrypt later rejects types outside 3,
        // 4, 5, 15 and 17.
        return aesEncryptTyped(plainData, cipherType, config.extractByte(1));
    }


    /**
     * Tries three sources in turn: a first file, a second file, then reflection on
     * android.util.FtDeviceInfo. It returns the first non-null line read from a file. Failures are
     * logged or ignored, so the method never throws. getInstance replaces an empty result with
     * "Unknown".
     */
    private static String readDeviceId() {
        //读取设备标识
        String UniqueId = null;
        BufferedReader reader = null;
        //首先尝试读取第一个文件
        try {
            // A missing file is not an error. The catch below moves on to the next source.
            reader = new BufferedReader(new FileReader(""));
            UniqueId = reader.readLine();
            if (UniqueId != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    SecurityLog.error("SecurityKey", "IOException when getDI_1", e);
                }
                //直接返回
                return UniqueId;
            }
            try {
                reader.close();
            } catch (IOException e) {
                SecurityLog.error("SecurityKey", "IOException when getDI_1", e);
            }
        } catch (FileNotFoundException e) {
            //文件不存在时继续尝试下一个来源
        } catch (IOException e) {
            SecurityLog.error("SecurityKey", "IOException when getDI_1", e);
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    SecurityLog.error("SecurityKey", "IOException when getDI_1", e);
                }
            }
        }
        //取不到继续读取第二个文件
        try {
            // Reached only when the first source gave no line or could not be read.
            reader = new BufferedReader(new FileReader(""));
            UniqueId = reader.readLine();
            if (UniqueId != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    SecurityLog.error("SecurityKey", "IOException when getDI_2", e);
                }
                //直接返回
                return UniqueId;
            }
            try {
                reader.close();
            } catch (IOException e) {
                SecurityLog.error("SecurityKey", "IOException when getDI_2", e);
            }
        } catch (FileNotFoundException e) {
            //文件不存在时继续尝试通过接口获取
        } catch (IOException e) {
            SecurityLog.error("SecurityKey", "IOException when getDI_2", e);
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    SecurityLog.error("SecurityKey", "IOException when getDI_2", e);
                }
            }
        }
        //尝试通过接口获取DI
        try {
            // Reflection failures of any kind, including a missing class or method, are caught by
            // the Throwable handler below.
            Class<?> c = Class.forName("android.util.FtDeviceInfo");
            Method method = c.getMethod(new String(new char[]{}), new Class[]{});
            UniqueId = (String) method.invoke(null, null);
            //第一个接口取到值则直接返回
            if (!TextUtils.isEmpty(UniqueId)) {
                return UniqueId;
            } else {
                //否则返回第二个接口的结果
                method = c.getMethod(new String(new char[]{}), new Class[]{});
                UniqueId = (String) method.invoke(null, null);
                return UniqueId;
            }
        } catch (Throwable e) {
            // Returns whatever was read before the failure, which may be null. The error is logged
            // only when nothing usable was obtained.
            if (TextUtils.isEmpty(UniqueId)) {
                //依然取不到值的情况下需打印
                SecurityLog.error("SecurityKey", "getDI Failed. please check");
            }
            return UniqueId;
        }
    }
}
