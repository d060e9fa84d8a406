/*
 * Signs, verifies, encrypts and decrypts data by routing each call either to a platform cipher or
 * to a software cipher (mSdkCipher), and wraps these operations into request helpers for URLs,
 * parameter maps and JSON. getInstance builds one instance per application package, optionally
 * combined with a protocol string, caches it in a static map and makes the platform cipher the
 * active mCipher when TEE classes are available. Each operation runs preWork, picks a cipher (for
 * decrypt and verify, from the header of the input package), retries once with mSdkCipher on
 * certain SecurityKeyExceptions, and reports failures through SecurityKeyReporter in a finally
 * block. mCipher is shared mutable state: in auto mode several calls replace it with mSdkCipher
 * for every later call.
 */
package com.vivo.seckeysdk;

import keyplatform.PlatformCipherFactory;
import keyplatform.PlatformKeyCipher;

import security.key.ByteEncoder;
import security.key.SecurityKeyReporter;
import security.key.SecurityLog;
import securitykey.UrlParamUtil;
import securitykey.VivoBase64;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import com.vivo.seckeysdk.platform.IPlatformCipher;
import com.vivo.seckeysdk.utils.ISecurityKeyCipher;
import com.vivo.seckeysdk.utils.ProtocolPackage;
import com.vivo.seckeysdk.utils.SDKCipherConfig;
import com.vivo.seckeysdk.utils.SDKCipherNative;
import com.vivo.seckeysdk.utils.SecurityKeyCipherImpl;
import com.vivo.seckeysdk.utils.SecurityKeyException;
import com.vivo.seckeysdk.utils.SecurityLevelProtocolPackage;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SecurityKeyCipher {

    /**
     * Logged whenever a new instance is constructed and returned by getSdkVersion.
     */
    public static final String SDK_VERSION = "seckeysdk-V3.1.6-a820cf4";

    /**
     * Cipher mode values. checkModeValid accepts only 1 to 4 (AUTO, TEE, SOFT, SDK). In this class
     * FIXED and UNKOWN appear only as labels in reports, for the fixed-key path and for input that
     * fails Base64 decoding.
     */
    public static final int SK_MODE_AUTO = 1;
    public static final int SK_MODE_TEE = 2;
    public static final int SK_MODE_SOFT = 3;
    public static final int SK_MODE_SDK = 4;
    public static final int SK_MODE_FIXED = 6;
    public static final int SK_MODE_UNKOWN = 7;

    /**
     * The AES decrypt limit is the encrypt limit plus 16 bytes: 200 * 1024 = 204800 and 204816.
     */
    public static final int AES_ENCRYPT_DATA_SIZE_MAX = 200 * 1024;
    public static final int AES_DECRYPT_DATA_SIZE_MAX = 200 * 1024 + 16;
    public static final int RSA_ENCRYPT_DATA_SIZE_MAX = 245;
    public static final int RSA_DECRYPT_DATA_SIZE_MAX = 256;
    public static final int SIGN_DATA_SIZE = 256;
    public static final int SIGN_SIGNED_DATA_SIZE_MAX = 200 * 1024;
    public static final int SIGN_VERIFY_DATA_SIZE_MAX = SIGN_SIGNED_DATA_SIZE_MAX;
    public static final int SECURITY_DATA_SIZE_MAX = 2048;
    
    /**
     * The key types are distinct bit values 1, 2 and 4. getProperCipher and getTEEKeyVersion take
     * one of them to choose which key's version to compare.
     */
    public static final int KEY_TYPE_EK = 1;    // AES cipher key
    public static final int KEY_TYPE_SK = 2;    // RSA cipher key
    public static final int KEY_TYPE_VK = 4;    // RSA verify key

    /**
     * preWork treats an active platform cipher in SOFT mode whose EK key is at version 1 as a
     * reason to switch to the SDK cipher.
     */
    public static final int KEY_VERSION_1 = 1;
    public static final int KEY_VERSION_2 = 2;
    public static final int KEY_VERSION_MAX = KEY_VERSION_2;

    /**
     * Package types accepted by getProtocolHeader. Before it builds a header, that method checks
     * that the key type each one relies on has a non-zero version.
     */
    public static final int PKGTYPE_AES_ENCRYPT = 5;
    public static final int PKGTYPE_RSA_ENCRYPT = 6;
    public static final int PKGTYPE_SIGN_SIGNED = 10;
    public static final int PKGTYPE_FAST_VERIFY = 15;
    public static final int PKGTYPE_FIXED_AES_ENCRYPT = 16;
    public static final int PKGTYPE_FAST_SIGN_SIGNED = 17;

    /**
     * Used for every jvq_sign and jvq_param value and by all the *String and *Data wrappers: a
     * URL-safe alphabet, no '=' padding and no line breaks, so values can go straight into a query
     * string. Decoding has to use the same flags.
     */
    public static final int BASE64_FLAG = Base64.NO_PADDING | Base64.NO_WRAP | Base64.URL_SAFE;

    /**
     * Modes for the toSecurity* helpers. 1 only encrypts; 2 only signs and keeps the parameters
     * readable; 3 signs and encrypts; 4 and 5 behave like 2 and 3 but use signFast instead of
     * sign. Those helpers return null for any other value.
     */
    public static final int HTTP_AES_ENCRYPT = 1;
    public static final int HTTP_RSA_SIGN = 2;
    public static final int HTTP_SIGN_ENCRYPT = 3;
    public static final int HTTP_FAST_SIGN = 4;
    public static final int HTTP_FAST_SIGN_ENCRYPT = 5;

    /**
     * Application context, passed to every SecurityKeyReporter call.
     */
    protected Context mContext = null;

    /**
     * Instance cache keyed by the package name, or by the package name with the protocol string
     * appended. It is touched only inside the static synchronized getInstance. A repeated call
     * with the same key returns the existing object in whatever mode it is in now.
     */
    protected static volatile Map<String, SecurityKeyCipher> ciphers = new HashMap<>();

    /**
     * Cipher that encrypt, sign and the getters use. It starts as mPlatformCipher or mSdkCipher,
     * and several fallback paths replace it with mSdkCipher. Only setCipherMode points it back at
     * the platform cipher. It is volatile so that a switch made on one thread is seen by the
     * others.
     */
    protected volatile ISecurityKeyCipher mCipher = null;
    /**
     * Software cipher from SecurityKeyCipherImpl.getInstance. Every fallback retries with it, and
     * it is the only cipher used by the fixed-key methods and the keyVersion overloads.
     */
    protected SecurityKeyCipherImpl mSdkCipher = null;
    /**
     * Comes from PlatformCipherFactory.create and may be null, which getProperCipher,
     * getTEEKeyVersion and isSupportTEE check for.
     */
    protected IPlatformCipher mPlatformCipher = null;
    /**
     * Mode requested through setCipherMode, which is not the same as the mode the active cipher
     * reports. The automatic switches to mSdkCipher happen only while this is SK_MODE_AUTO.
     */
    protected int mCipherMode = SK_MODE_AUTO;

    /**
     * Only sets the context. getInstance fills in the cipher fields after construction, so an
     * instance built any other way has null ciphers.
     */
    protected SecurityKeyCipher(Context context) {
        mContext = context;
        SecurityLog.debug("SecurityKey", "Create new securityKeyCipher. version: "
            + SDK_VERSION);
    }

    /**
     * Accepts 1 to 4 only. For example, SK_MODE_FIXED (6) fails, and setCipherMode then throws
     * with code 103.
     */
    private boolean checkModeValid(int mode) {
        return mode > 0 && mode <= SK_MODE_SDK;
    }

    /**
     * Returns null instead of throwing when the context is null, the package name is null, the
     * protocol string fails to parse, or the active or SDK cipher is missing. Otherwise it returns
     * the cached instance, or builds one: it parses the protocol, applies its payload settings to
     * SDKCipherConfig, creates both ciphers, picks the default and applies the requested mode
     * before caching. Being static and synchronized stops two threads from building separate
     * instances for the same key.
     */
    public static synchronized SecurityKeyCipher getInstance(Context context, String securityLevelProtocol) {
        if (context == null) {
            SecurityLog.error("SecurityKey", "getInstance context inputed is null");
            return null;
        }

        // Keying on the application context's package name makes every component context of one
        // app share the same instance.
        Context appContext = context.getApplicationContext();
        String key = appContext.getPackageName();
        if (key == null) {
            SecurityLog.error("SecurityKey", "getPackageName return null");
            return null;
        }
        // The log tag prefix is set from the bare package name, before the protocol string is
        // appended to the key.
        SecurityLog.setTagPrefix(key);
        // A non-empty protocol string becomes part of the cache key. For example, package "a.b"
        // with protocol "X" is cached under "a.bX", separately from the plain "a.b" instance.
        if (!TextUtils.isEmpty(securityLevelProtocol)) {
            key = key + securityLevelProtocol;
        }
        if (ciphers.containsKey(key)) {
            return ciphers.get(key);
        }
        // Default mode. It is applied through setCipherModeByClientToken only when a protocol
        // string is present; without one, no mode is set.
        int cipherMode = SK_MODE_AUTO;
        SecurityKeyCipher cipher = new SecurityKeyCipher(appContext);
        if (!TextUtils.isEmpty(securityLevelProtocol)) {
            try {
                SecurityLevelProtocolPackage slpp = SecurityLevelProtocolPackage.parseForConstructor(appContext, securityLevelProtocol);
                cipherMode = slpp.getMode();
                String useSecurityMode = slpp.getDetail();
                byte[] payloadBytes = slpp.getPayloadBytes();
                // -1 means "not given in the payload". Both values stay -1 when the payload is
                // absent or empty, or when it is not valid JSON, since that JSONException is only
                // logged and creation continues.
                int protectionThreadMode =  -1;
                int securityMode =  -1;
                if (payloadBytes != null && payloadBytes.length > 0) {
                    // The String(byte[]) constructor decodes with the platform default charset.
                    String payloadString = new String(payloadBytes);
                    try {
                        JSONObject payloadJson = new JSONObject(payloadString);
                        if (payloadJson.has("protectionThreadMode")) {
                            protectionThreadMode = payloadJson.getInt("protectionThreadMode");
                        }
                        if (payloadJson.has("securityMode")) {
                            securityMode = payloadJson.getInt("securityMode");
                        }
                    } catch (JSONException je) {
                        SecurityLog.error("SecurityKey", "Error: " + je.getMessage(), je);
                    }
                }
                SecurityLog.info("SecurityKey", "buildProtocolPackageForConstructor"
                          + " cipherMode=" + modeToString(cipherMode) + ",useSecurityMode=" + useSecurityMode
                          + ",protectionThreadModeFrom=" + protectionThreadMode + "(" + SecurityLevelProtocolPackage.protectionToString(protectionThreadMode)+ ")"
                          + ",securityModeFromJson=" + securityMode);
                // The payload's protection mode is applied only when no user config is stored
                // under "setCurrentProtectionMode", so a value set by the user takes precedence.
                if (protectionThreadMode != -1) {
                    String tmp = SDKCipherConfig.userConfigs.get("setCurrentProtectionMode");
                    if (tmp == null) {
                        SDKCipherConfig.setCurrentProtectionMode(protectionThreadMode);
                    }
                }
                // Called even when securityMode is still -1, together with the detail string read
                // from the protocol.
                SDKCipherConfig.setSecurityMode(useSecurityMode, securityMode);
            } catch (SecurityKeyException e) {
                SecurityLog.error("SecurityKey", "securityLevelProtocol error! msg=" + e.getMessage(), e);
                return null;
            }
        }
        // Both ciphers are created, so the one not chosen below stays available for fallbacks and
        // explicit mode changes.
        cipher.mSdkCipher = SecurityKeyCipherImpl.getInstance(appContext);
        cipher.mPlatformCipher = PlatformCipherFactory.create(appContext);

        // If the factory returned null while TEE classes are available, mCipher ends up null, and
        // the check below returns null without caching anything.
        if (PlatformKeyCipher.isTeeClassAvailable()) {
            SecurityLog.info("SecurityKey", "PlatformCipher supported");
            //如果支持TEE服务，则默认使用TEE服务
            cipher.mCipher = cipher.mPlatformCipher;
        } else {
            SecurityLog.info("SecurityKey", "PlatformCipher not supported");
            cipher.mCipher = cipher.mSdkCipher;
        }

        // The instance is cached only when both the active and the SDK cipher exist. Otherwise
        // null is returned, and the next call starts over.
        if (cipher.mCipher != null && cipher.mSdkCipher != null) {
            // setCipherModeByClientToken absorbs mode failures, so a mode that cannot be reached
            // never makes getInstance fail.
            if (!TextUtils.isEmpty(securityLevelProtocol)) {
                setCipherModeByClientToken(cipher, cipherMode);
            }
            ciphers.put(key, cipher);
            return cipher;
        }

        SecurityLog.error("SecurityKey", "get cipher fail");
        return null;
    }

    /**
     * Chooses which cipher handles an incoming package for decrypt or verify. A package made in
     * TEE mode must go to the platform cipher, and the method throws code 1000 if there is none.
     * Otherwise mCipher is used, unless the package's key version is newer than the platform
     * cipher's soft key version for keyType. Example: a package at key version 2 while the
     * platform's soft EK version is 1 goes to mSdkCipher.
     */
    private ISecurityKeyCipher getProperCipher(ProtocolPackage pkg
            , int keyType, String funcName) throws SecurityKeyException {
        //强制要求本次为SK_MODE_TEE，尝试mPlatformCipher
        if (pkg.getCipherMode() == SK_MODE_TEE) {
            if (mPlatformCipher == null) {
                SecurityLog.error("SecurityKey", "mPlatformCipher == null,not Support tee " + funcName);
                throw new SecurityKeyException("init failed!", 1000);
            }
            return mPlatformCipher;
        }
        // No comparison is needed when the SDK cipher is already active or there is no platform
        // cipher to ask for versions.
        if (mCipher == mSdkCipher || mPlatformCipher == null) {
            return mCipher;
        }
        //如果tee key过旧，则使用软件方式
        if (pkg.getKeyVersion() > mPlatformCipher.getSoftKeyVersion(keyType)) {
            return mSdkCipher;
        }
        return mCipher;
    }

    /**
     * Returns 0 when there is no platform cipher. needUpdateKey treats 0 for any key type as a key
     * that is missing.
     */
    private int getTEEKeyVersion(int keyType) {
        return mPlatformCipher == null ? 0 : mPlatformCipher.getTEEKeyVersion(keyType);
    }

    /**
     * Tests the object's type, not its mode, so the platform cipher passes even while it reports
     * SOFT mode.
     */
    private boolean isPlatformCipher(ISecurityKeyCipher cipher) {
        return cipher instanceof IPlatformCipher;
    }

    /**
     * Reads the mode stored in the package header. The decrypt and verify fallbacks retry SOFT or
     * SDK packages with mSdkCipher. A header that cannot be parsed counts as not soft, and the
     * error is only logged.
     */
    private boolean isSoftMode(byte[] cipherData) {
        try {
            ProtocolPackage pkg = ProtocolPackage.buildProtocolPackage(cipherData);
            if (pkg.getCipherMode() == SK_MODE_SOFT || pkg.getCipherMode() == SK_MODE_SDK) {
                return true;
            }
        } catch (SecurityKeyException e) {
            SecurityLog.error("SecurityKey", "Build Package fail. Error: " + e.getMessage(), e);
        }
        return false;
    }

    /**
     * Flattens a JSON object into string pairs using getString. On any exception, including
     * invalid JSON, it returns an empty map instead of throwing, so toSecurityJson keeps going
     * with no entries.
     */
    private Map<String,String> json2Map(String jsonString) {
        try {
            JSONObject jsonObj = new JSONObject(jsonString);
            Iterator<String> iter = jsonObj.keys();
            Map<String, String> result = new HashMap();
            while (iter.hasNext()) {
                String key = iter.next();
                String val = jsonObj.getString(key);
                result.put(key, val);
            }
            return result;
        } catch (Exception e) {
            // swallow exception
            SecurityLog.error("SecurityKey", "Error: " + e.getMessage(), e);
        }
        return new HashMap();
    }

    /**
     * Rebuilds a JSON string with keys in natural String order when isSort is true, and returns ""
     * on JSONException. Android's JSONObject keeps insertion order, so {"b":"2","a":"1"} comes out
     * as {"a":"1","b":"2"}. The signed bytes therefore do not depend on the key order of the
     * input.
     */
    private String map2Json(Map<String, String> map, boolean isSort) {
        try {
            List<String> keys = new ArrayList<>(map.keySet());
            if (isSort) {
                Collections.sort(keys);
            }

            JSONObject jobj = new JSONObject();
            for (int i = 0; i < keys.size(); i++) {
                String key = keys.get(i);
                String value = map.get(key);
                jobj.put(key, value);
            }
            return jobj.toString();
        } catch (JSONException e) {
            SecurityLog.error("SecurityKey", "Error: " + e.getMessage(), e);
        }
        return "";
    }

    /**
     * Turns a mode into a log label. 6, 7 and any other value log an error and yield "Unkown".
     */
    public static String modeToString(int mode) {
        switch (mode) {
            case SK_MODE_AUTO:
                return "AUTO";
            case SK_MODE_TEE:
                return "TEE";
            case SK_MODE_SOFT:
                return "SOFT";
            case SK_MODE_SDK:
                return "SDK";
            default:
                SecurityLog.error("", "unknown mode:" + mode);
                return "Unkown";
        }
    }

    /**
     * Runs before the mode-following encrypt, sign, decrypt and verify paths, always calling
     * SDKCipherNative.notice() first. In auto mode, if the platform cipher is active but reports
     * SOFT mode with an EK key at version 1, mCipher is switched to mSdkCipher for this call and
     * every later one.
     */
    private void preWork(byte[] data) {
        SDKCipherNative.notice();
        if (mCipherMode == SK_MODE_AUTO && isPlatformCipher(mCipher)) {
            // is using tee/soft, and is auto mode
            if (mCipher.getCurCipherMode() == SK_MODE_SOFT && mCipher.getKeyVersion(KEY_TYPE_EK) == KEY_VERSION_1) {
                SecurityLog.warn("SecurityKey", "[prework] soft is not secure as sdk. Switch to sdk cipher");
                mCipher = mSdkCipher;
            }
        }

    }

    /**
     * Applies the protocol's mode and steps down on failure: TEE falls back to SOFT and then SDK;
     * SOFT and AUTO fall back to SDK; other modes are only logged. It never throws. setCipherMode
     * records mCipherMode before the step that can fail, so after failures mCipherMode holds the
     * last mode tried.
     */
    private static void setCipherModeByClientToken(SecurityKeyCipher cipher, int mode) {
        try {
            cipher.setCipherMode(mode);
            SecurityLog.info("SecurityKey", "switch mode of cipher to " + modeToString(mode));
        } catch (SecurityKeyException e) {
            switch (mode) {
                case SK_MODE_TEE:
                    SecurityLog.error("SecurityKey", "setCipherModeByC failed to TEE, try soft. msg: " + e.getMessage());
                    try {
                        cipher.setCipherMode(SK_MODE_SOFT);
                        SecurityLog.info("SecurityKey", "switch mode of cipher to SOFT");
                        return;
                    } catch (SecurityKeyException ee) {
                        SecurityLog.error("SecurityKey", "setCipherModeByC failed to Soft, try sdk. msg: " + ee.getMessage());
                        try {
                            cipher.setCipherMode(SK_MODE_SDK);
                            SecurityLog.info("SecurityKey", "switch mode of cipher to SDK");
                            return;
                        } catch (SecurityKeyException eee) {
                            SecurityLog.error("SecurityKey", "setCipherModeByC failed to SDK", eee);
                        }
                    }
                    break;
                case SK_MODE_SOFT:
                case SK_MODE_AUTO:
                    SecurityLog.error("SecurityKey", "setCipherModeByC failed to " + mode
                            + ", try SDK. msg: " + e.getMessage());
                    try {
                        cipher.setCipherMode(SK_MODE_SDK);
                        SecurityLog.info("SecurityKey", "switch mode of cipher to SDK");
                        return;
                    } catch (SecurityKeyException ee) {
                        SecurityLog.error("SecurityKey", "setCipherModeByC failed to SDK", ee);
                    }
                    break;
                default:
                    SecurityLog.error("SecurityKey", "setCipherModeByC failed to " + mode, e);
                    break;
            }
        }
    }

    /**
     * Static helper that delegates to ByteEncoder.sha256 and does not depend on any cipher state.
     */
    public static String sha256(byte[] data) {
        return ByteEncoder.sha256(data);
    }

    /**
     * Runs toSecurityMapV2 when forServer is true and toSecurityMap otherwise. It then serialises
     * the resulting map with buildQuery(result, false, false) and returns the string as
     * default-charset bytes. A null or empty map, from an unknown mode or failed crypto, gives
     * null. Null or empty params throw code 103.
     */
    private byte[] toSecurityBytesCommon(final Map<String, String> params, int toSecurityMode, boolean forServer) throws SecurityKeyException {
        if (params == null || params.size() == 0) {
            throw new SecurityKeyException("invalid input params!", 103);
        }
        Map<String, String> result = null;
        if (forServer) {
            result = toSecurityMapV2(params, toSecurityMode);
        } else {
            result = toSecurityMap(params, toSecurityMode);
        }
        if (result == null || result.isEmpty()) {
            return null;
        }
        try {
            return UrlParamUtil.buildQuery(result, false, false).getBytes();
        } catch (UnsupportedEncodingException e) {
            SecurityLog.error("SecurityKey", "Error: " + e.getMessage(), e);
        }
        return null;
    }

    /**
     * Shared body of toSecurityMap and toSecurityMapV2. Each signing mode signs buildQuery(copy,
     * true, false) of a copy of the params, while the encrypted text is buildQuery(copy, true,
     * forServer). So the only difference between the V1 and V2 entry points is the third flag of
     * the encrypted query. Exceptions from sign, signFast and aesEncrypt pass through unchanged.
     */
    private Map<String, String> toSecurityMapCommon(final Map<String, String> params, int toSecurityMode, boolean forServer) throws SecurityKeyException {
        if (params == null || params.size() == 0) {
            throw new SecurityKeyException("invalid input params!", 103);
        }

        try {

            switch (toSecurityMode) {
                // The signature covers the query built with forServer false, and the ciphertext
                // holds the forServer variant. Only the two jvq entries are returned, so the
                // readable params are dropped. If either result is missing, the method returns
                // null.
                case HTTP_SIGN_ENCRYPT: {
                    Map<String, String> param2 = UrlParamUtil.copyParams(params);
                    String signContent = UrlParamUtil.buildQuery(param2, true, false);
                    byte[] signData = sign(signContent.getBytes("utf-8"));
                    byte[] cipherData = aesEncrypt(UrlParamUtil.buildQuery(param2, true, forServer).getBytes("utf-8"));
                    if (signData == null || signData.length == 0 || cipherData == null || cipherData.length == 0) {
                        return null;
                    }

                    Map<String, String> result = new HashMap<>();
                    result.put("jvq_sign", Base64.encodeToString(signData, BASE64_FLAG));
                    result.put("jvq_param", Base64.encodeToString(cipherData, BASE64_FLAG));
                    return result;
                }
                // The returned map is the original params plus jvq_sign. If the signature comes
                // back null or empty, the params are returned unsigned instead of null.
                case HTTP_RSA_SIGN: {
                    String signContent = UrlParamUtil.buildQuery(UrlParamUtil.copyParams(params), true, false);
                    Map<String, String> result = new HashMap<>(params);
                    byte[] signData = sign(signContent.getBytes("utf-8"));
                    if (signData == null || signData.length == 0) {
                        return result;
                    }
                    result.put("jvq_sign", Base64.encodeToString(signData, BASE64_FLAG));
                    return result;
                }
                // Unlike the other modes, the query is built from params directly with false as
                // the second flag. The result holds only jvq_param.
                case HTTP_AES_ENCRYPT: {
                    byte[] cipherData = aesEncrypt(UrlParamUtil.buildQuery(params, false, forServer).getBytes("utf-8"));
                    if (cipherData == null || cipherData.length == 0) {
                        return null;
                    }

                    Map<String, String> result = new HashMap<>();
                    result.put("jvq_param", Base64.encodeToString(cipherData, BASE64_FLAG));
                    return result;
                }
                // Same shape as HTTP_RSA_SIGN, but the signature comes from signFast.
                case HTTP_FAST_SIGN: {
                    String signContent = UrlParamUtil.buildQuery(UrlParamUtil.copyParams(params), true, false);
                    Map<String, String> result = new HashMap<>(params);
                    byte[] signData = signFast(signContent.getBytes("utf-8"));
                    if (signData == null || signData.length == 0) {
                        return result;
                    }
                    result.put("jvq_sign", Base64.encodeToString(signData, BASE64_FLAG));
                    return result;
                }
                // Same shape as HTTP_SIGN_ENCRYPT, but the signature comes from signFast.
                case HTTP_FAST_SIGN_ENCRYPT: {
                    Map<String, String> param2 = UrlParamUtil.copyParams(params);
                    String signContent = UrlParamUtil.buildQuery(param2, true, false);
                    byte[] signData = signFast(signContent.getBytes("utf-8"));
                    byte[] cipherData = aesEncrypt(UrlParamUtil.buildQuery(param2, true, forServer).getBytes("utf-8"));
                    if (signData == null || signData.length == 0 || cipherData == null || cipherData.length == 0) {
                        return null;
                    }

                    Map<String, String> result = new HashMap<>();
                    result.put("jvq_sign", Base64.encodeToString(signData, BASE64_FLAG));
                    result.put("jvq_param", Base64.encodeToString(cipherData, BASE64_FLAG));
                    return result;
                }
                default:
                    break;
            }
        } catch (UnsupportedEncodingException e) {
            SecurityLog.error("SecurityKey", "Exception:" + e.getMessage());
            throw new SecurityKeyException("unknown error!", 1000);
        }
        return null;
    }

    /**
     * URL counterpart of toSecurityMapCommon. The URL is split into its base and parsed query
     * params. An empty url throws 102, and a URL without a base or params throws 103. Results are
     * the base, then "?", then the query. Unlike the map version, a failed signature in the
     * sign-only modes gives null instead of the unsigned input.
     */
    private String toSecurityUrlCommon(final String url, int toSecurityMode, boolean forServer) throws SecurityKeyException {
        if (TextUtils.isEmpty(url) ) {
            throw new SecurityKeyException("invalid input params!", 102);
        }
        String baseUrl = UrlParamUtil.extractBaseUrl(url);
        if (TextUtils.isEmpty(baseUrl)) {
            throw new SecurityKeyException("input url is invalid! Not include parameters?", 103);
        }
        Map<String, String> params = UrlParamUtil.parseQuery(url);
        if (params == null || params.size() == 0) {
            throw new SecurityKeyException("invalid request params!", 103);
        }

        try {
            switch (toSecurityMode) {
                // Example: base "B" with params b=2 and a=1 yields
                // "B?jvq_sign=<sig>&jvq_param=<enc>", with both values encoded using BASE64_FLAG.
                case HTTP_SIGN_ENCRYPT: {

                    Map<String, String> param2 = UrlParamUtil.copyParams(params);
                    String signContent = UrlParamUtil.buildQuery(param2, true, false);
                    byte[] signData = sign(signContent.getBytes("utf-8"));
                    byte[] cipherData = aesEncrypt(UrlParamUtil.buildQuery(param2, true, forServer).getBytes("utf-8"));
                    if (signData == null || signData.length == 0 || cipherData == null || cipherData.length == 0) {
                        return null;
                    }

                    return String.format("%s?jvq_sign=%s&jvq_param=%s", baseUrl,
                            Base64.encodeToString(signData, BASE64_FLAG),
                            Base64.encodeToString(cipherData, BASE64_FLAG));
                }
                // Keeps the params readable. For base "B" the result is "B?" + the signed query
                // string + "&jvq_sign=" + the signature, so the server sees exactly the text that
                // was signed.
                case HTTP_RSA_SIGN: {
                    String sortedQuery = UrlParamUtil.buildQuery(UrlParamUtil.copyParams(params), true, false);
                    byte[] signData = sign(sortedQuery.getBytes("utf-8"));
                    if (signData == null || signData.length == 0) {
                        return null;
                    }

                    return String.format("%s?%s&jvq_sign=%s", baseUrl,
                            sortedQuery,
                            Base64.encodeToString(signData, BASE64_FLAG));

                }
                // Encrypts params as parsed, without copying them, and uses false as the second
                // flag, like the map variant.
                case HTTP_AES_ENCRYPT: {
                    byte[] cipherData = aesEncrypt(UrlParamUtil.buildQuery(params, false, forServer).getBytes("utf-8"));
                    if (cipherData == null || cipherData.length == 0) {
                        return null;
                    }

                    return String.format("%s?jvq_param=%s", baseUrl,
                            Base64.encodeToString(cipherData, BASE64_FLAG));
                }
                // Same as HTTP_RSA_SIGN but signed with signFast.
                case HTTP_FAST_SIGN: {
                    String sortedQuery = UrlParamUtil.buildQuery(UrlParamUtil.copyParams(params), true, false);
                    byte[] signData = signFast(sortedQuery.getBytes("utf-8"));
                    if (signData == null || signData.length == 0) {
                        return null;
                    }

                    return String.format("%s?%s&jvq_sign=%s", baseUrl,
                            sortedQuery,
                            Base64.encodeToString(signData, BASE64_FLAG));
                }
                // Same as HTTP_SIGN_ENCRYPT but signed with signFast.
                case HTTP_FAST_SIGN_ENCRYPT: {
                    Map<String, String> param2 = UrlParamUtil.copyParams(params);
                    String signContent = UrlParamUtil.buildQuery(param2, true, false);
                    byte[] signData = signFast(signContent.getBytes("utf-8"));
                    byte[] cipherData = aesEncrypt(UrlParamUtil.buildQuery(param2, true, forServer).getBytes("utf-8"));
                    if (signData == null || signData.length == 0 || cipherData == null || cipherData.length == 0) {
                        return null;
                    }

                    return String.format("%s?jvq_sign=%s&jvq_param=%s", baseUrl,
                            Base64.encodeToString(signData, BASE64_FLAG),
                            Base64.encodeToString(cipherData, BASE64_FLAG));
                }
                default:
                    break;
            }
        } catch (UnsupportedEncodingException e) {
            SecurityLog.error("SecurityKey", "Exception:" + e.getMessage());
            throw new SecurityKeyException("unknown error!", 1000);
        }
        return null;
    }

    /**
     * The package header picks the cipher through getProperCipher. On a SecurityKeyException it
     * retries once with mSdkCipher, if the package was made in SOFT or SDK mode and the error code
     * is not 152, or if needSwitchSdkCipher switches the active cipher. A header that cannot be
     * parsed fails both tests, so that error is rethrown. Only the error that finally escapes is
     * reported, tagged with the mode active at that time. A successful retry is not reported.
     */
    public byte[] aesDecrypt(byte[] cipherData) throws SecurityKeyException {
        int reportErrorCode = 0;
        try {
            preWork(cipherData);
            ProtocolPackage pkg = ProtocolPackage.buildProtocolPackage(cipherData);
            ISecurityKeyCipher proper = getProperCipher(pkg, KEY_TYPE_EK, "aesDecrypt");
            return proper.aesDecrypt(cipherData);
        } catch (SecurityKeyException e) {
            // The || short-circuits, so needSwitchSdkCipher, which can change mCipher, runs only
            // when the first test is false. For example, a SOFT package failing with code 152
            // reaches mSdkCipher only if needSwitchSdkCipher agrees.
            if ((152 != e.getErrorCode() && isSoftMode(cipherData)) || needSwitchSdkCipher(cipherData)) {
                try {
                    return mSdkCipher.aesDecrypt(cipherData);
                } catch (SecurityKeyException se) {
                    reportErrorCode = se.getErrorCode();
                    throw se;
                }
            }
            reportErrorCode = e.getErrorCode();
            throw e;
        } finally {
            if (reportErrorCode != 0) {
                SecurityKeyReporter.reportAesDecrypt(mContext, getCurCipherMode(), reportErrorCode, cipherData);
            }
        }
    }

    /**
     * Fixed-key decryption always goes through mSdkCipher, whatever mCipherMode or mCipher are.
     * Failures are reported under SK_MODE_FIXED.
     */
    public byte[] aesDecryptByFixed(byte[] cipherData) throws SecurityKeyException {
        int reportErrorCode = 0;
        try {
            SDKCipherNative.notice();
            return mSdkCipher.aesDecryptFixed(cipherData);
        } catch (SecurityKeyException e) {
            reportErrorCode = e.getErrorCode();
            throw e;
        } finally {
            if (reportErrorCode != 0) {
                SecurityKeyReporter.reportAesDecrypt(mContext, SK_MODE_FIXED, reportErrorCode, cipherData);
            }
        }
    }

    /**
     * Decodes with BASE64_FLAG, then decrypts with the fixed key. A malformed string makes
     * Base64.decode throw IllegalArgumentException; it is reported with a transformed copy of the
     * input and rethrown as code -10. SecurityKeyExceptions from decryption pass through
     * unchanged.
     */
    public byte[] aesDecryptData(String base64CipherData) throws SecurityKeyException {
        try {
            byte[] cipherData = Base64.decode(base64CipherData, BASE64_FLAG);
            return aesDecryptByFixed(cipherData);
        } catch (IllegalArgumentException e) {
            String msg = new String(ByteEncoder.transform(base64CipherData.getBytes()));
            SecurityKeyReporter.reportDetailed(mContext, SK_MODE_FIXED, 99
                , 21313, 184, msg);
            SecurityLog.error("SecurityKey", "Error: " + e.getMessage(), e);
            throw new SecurityKeyException(e.getMessage(), -10);
        }
    }

    /**
     * Same decoding as aesDecryptData, but the bytes go to aesDecrypt, so header-based selection
     * and fallbacks apply. Decoding failures are reported under SK_MODE_UNKOWN.
     */
    public byte[] aesDecryptString(String base64CipherData) throws SecurityKeyException {
        try {
            byte[] cipherData = Base64.decode(base64CipherData, BASE64_FLAG);
            return aesDecrypt(cipherData);
        } catch (IllegalArgumentException e) {
            String msg = new String(ByteEncoder.transform(base64CipherData.getBytes()));
            SecurityKeyReporter.reportDetailed(mContext, SK_MODE_UNKOWN, 99
                , 21313, 184, msg);
            SecurityLog.error("SecurityKey", "Error: " + e.getMessage(), e);
            throw new SecurityKeyException(e.getMessage(), -10);
        }
    }

    /**
     * Encrypts with the active cipher after preWork. oldCipher remembers which cipher was tried.
     * On failure it retries once with mCipher, if needSwitchSdkCipher has just switched to the SDK
     * cipher or if mCipher was replaced by a SecurityKeyCipherImpl after it was read.
     * reportErrorCode is still 0 at that point, so an exception from the retry is not reported.
     */
    public byte[] aesEncrypt(byte[] plainData) throws SecurityKeyException {
        int reportErrorCode = 0;
        ISecurityKeyCipher oldCipher = null;
        try {
            preWork(null);
            oldCipher = mCipher;
            return oldCipher.aesEncrypt(plainData);
        } catch (SecurityKeyException e) {
            if (needSwitchSdkCipher(null) || (oldCipher != mCipher && mCipher instanceof SecurityKeyCipherImpl)) {
                return mCipher.aesEncrypt(plainData);
            }
            reportErrorCode = e.getErrorCode();
            throw e;
        } finally {
            if (reportErrorCode != 0) {
                SecurityKeyReporter.report(mContext, getCurCipherMode(), 99
                    , 21312, reportErrorCode);
            }
        }
    }

    /**
     * Fixed-key encryption always goes through mSdkCipher and is reported under SK_MODE_FIXED.
     * aesDecryptByFixed reverses it.
     */
    public byte[] aesEncryptByFixed(byte[] plainData) throws SecurityKeyException {
        int reportErrorCode = 0;
        try {
            SDKCipherNative.notice();
            return mSdkCipher.aesEncryptFixed(plainData);
        } catch (SecurityKeyException e) {
            reportErrorCode = e.getErrorCode();
            throw e;
        } finally {
            if (reportErrorCode != 0) {
                SecurityKeyReporter.report(mContext, SK_MODE_FIXED, 99
                    , 21312, reportErrorCode);
            }
        }
    }
    
    /**
     * Output can be decoded and decrypted by aesDecryptData.
     */
    public String aesEncryptData(byte[] plainData) throws SecurityKeyException {
         return Base64.encodeToString(aesEncryptByFixed(plainData), BASE64_FLAG);
    }

    /**
     * Output can be decoded and decrypted by aesDecryptString.
     */
    public String aesEncryptToString(byte[] plainData) throws SecurityKeyException {
        return Base64.encodeToString(aesEncrypt(plainData), BASE64_FLAG);
    }

    /**
     * Decodes with VivoBase64, not android.util.Base64, then runs aesDecrypt and returns UTF-8
     * text, or null if decryption returns null. Empty input throws 103. A decryption error with
     * code 184 triggers an extra detailed report containing a transformed copy of the input,
     * tagged with the active cipher's mode. The exception is then rethrown.
     */
    public String decryptResponse(String vivoBase64Data) throws SecurityKeyException {
        System.currentTimeMillis();
        if (TextUtils.isEmpty(vivoBase64Data)) {
            throw new SecurityKeyException("invalid input params!", 103);
        }

        try {
            byte[] decodeData = VivoBase64.decode(vivoBase64Data);
            byte[] decryptData = aesDecrypt(decodeData);
            return decryptData != null ? new String(decryptData, "utf-8") : null;
        } catch (UnsupportedEncodingException e) {
            SecurityLog.error("SecurityKey", "Exception:" + e.getMessage());
            throw new SecurityKeyException("unknown error!", 1000);
        } catch (SecurityKeyException e) {
            if (e.getErrorCode() == 184) {
                String msg = new String(ByteEncoder.transform(vivoBase64Data.getBytes()));
                SecurityKeyReporter.reportDetailed(mContext, mCipher.getCurCipherMode(), 99
                    , 21313, 184, msg);
            }
            throw e;
        }
    }

    /**
     * Allowed only while the active cipher reports TEE mode; otherwise throws 152.
     */
    public byte[] exportKey(int keyType) throws SecurityKeyException {
        if (getCurCipherMode() != SK_MODE_TEE) {
            throw new SecurityKeyException("operate mode not match", 152);
        }
        SDKCipherNative.notice();
        return  mCipher.exportKey(keyType);
    }

    /**
     * Reports the active cipher's own mode, which can differ from mCipherMode. After an automatic
     * fallback, mCipherMode is still AUTO while this returns whatever mSdkCipher reports.
     */
    public int getCurCipherMode() {
        return mCipher.getCurCipherMode();
    }

    /**
     * method to get data of package
     *
     * @param packageData input package data
     * @return package data
     * @throws SecurityKeyException
     */
    public byte[] getDataOfPackage(byte[] packageData) throws SecurityKeyException {
        // Reads only the package header and needs neither a cipher nor a key. If
        // buildProtocolPackage returns null the result is null; its parse errors propagate as
        // SecurityKeyException.
        if (packageData == null || packageData.length == 0) {
            SecurityLog.error("SecurityKey", "Input invalid");
            throw new SecurityKeyException("invalid input params!", 103);
        }
        ProtocolPackage pkg = ProtocolPackage.buildProtocolPackage(packageData);
        if (pkg != null) {
            return pkg.getCipherData();
        }
        SecurityLog.error("SecurityKey", "Build package failed");
        return null;
    }

    /**
     * In auto mode, a version of 0 from an active cipher in TEE or SOFT mode permanently switches
     * mCipher to mSdkCipher, and the SDK cipher's version is returned instead. In any other mode,
     * 0 is returned as is.
     */
    public int getKeyVersion(int keyType) {
        int version = mCipher.getKeyVersion(keyType);
        if (version == 0 && (getCurCipherMode() == SK_MODE_TEE || getCurCipherMode() == SK_MODE_SOFT) && mCipherMode == SK_MODE_AUTO) {
            mCipher = mSdkCipher;
            version = mCipher.getKeyVersion(keyType);
        }
        return version;
    }

    /**
     * Before asking mCipher for a header, checks that the key backing the package type has a
     * version: EK for AES, fast verify, fixed AES and fast sign; SK for RSA and sign. Unknown
     * types check key type 0. Returns null when the version is 0 or the cipher throws.
     * getKeyVersion can switch to mSdkCipher, so the header may come from a different cipher than
     * before the call.
     */
    public byte[] getProtocolHeader(int type) {
        switch(type) {
            case PKGTYPE_AES_ENCRYPT:
                if (getKeyVersion(KEY_TYPE_EK) == 0) {
                    return null;
                }
                break;
            case PKGTYPE_RSA_ENCRYPT:
                if (getKeyVersion(KEY_TYPE_SK) == 0) {
                    return null;
                }
                break;
            case PKGTYPE_SIGN_SIGNED:
                if (getKeyVersion(KEY_TYPE_SK) == 0) {
                    return null;
                }
                break;
            case PKGTYPE_FAST_VERIFY:
                if (getKeyVersion(KEY_TYPE_EK) == 0) {
                    return null;
                }
                break;
            case PKGTYPE_FIXED_AES_ENCRYPT:
                if (getKeyVersion(KEY_TYPE_EK) == 0) {
                    return null;
                }
                break;
            case PKGTYPE_FAST_SIGN_SIGNED:
                if (getKeyVersion(KEY_TYPE_EK) == 0) {
                    return null;
                }
                break;
            default:
                if (getKeyVersion(0) == 0) {
                    return null;
                }
                break;
        }
        try {
            return mCipher.getProtocolHeader(type);
        } catch (SecurityKeyException e) {
            SecurityLog.error("SecurityKey", "getProtocolHeader:" + e.getErrorCode());
        }
        return null;
    }

    public String getSdkVersion() {
        return SDK_VERSION;
    }

    public String getToken() {
        return mCipher.getToken();
    }

    /**
     * Uses the literal "Unknown" from a cipher in TEE or SOFT mode as the trigger. In auto mode
     * the SDK cipher becomes active and is asked for the id; otherwise mCipher stays the same and
     * is asked again.
     */
    public String getUniqueId() {
        String id = mCipher.getUniqueId();
        if (id.equals("Unknown") && (getCurCipherMode() == SK_MODE_TEE || getCurCipherMode() == SK_MODE_SOFT)) {
            if (mCipherMode == SK_MODE_AUTO) {
                mCipher = mSdkCipher;
            }
            id = mCipher.getUniqueId();
        }
        return id;
    }

    /**
     * Allowed only when the active cipher reports TEE or AUTO; otherwise throws 152. The update
     * string is encrypted with the fixed key, encoded with BASE64_FLAG and returned as
     * "ukparam=<value>", ready to append to a query. A null update string gives null.
     */
    public String getUpdateKeyParamsString() throws SecurityKeyException {
        if ((getCurCipherMode() != SK_MODE_TEE) && (getCurCipherMode() != SK_MODE_AUTO)) {
            throw new SecurityKeyException("operate mode not match", 152);
        }
        String updateKeyString = mCipher.getUpdateKeyString();
        if (updateKeyString == null) {
            return null;
        }
        String postKeyParam = Base64.encodeToString(aesEncryptByFixed(updateKeyString.getBytes(Charset.forName("UTF-8"))), BASE64_FLAG);
        return "ukparam=" + postKeyParam;
    }

    /**
     * Answers from the active cipher, so the result can change after a fallback switches mCipher.
     */
    public boolean isAutoUpdateKey() {
        return mCipher.isAutoUpdateKey();
    }

    /**
     * False when no platform cipher exists; otherwise the platform cipher decides.
     */
    public boolean isSupportTEE() {
        return mPlatformCipher != null && mPlatformCipher.isSupportTEE();
    }

    /**
     * In auto mode, switches from the platform cipher to the SDK cipher
     * unless the given package was made in TEE mode.
     */
    protected boolean needSwitchSdkCipher(byte[] cipherData) {
        //定制模式不走此处
        if (mCipherMode != SK_MODE_AUTO) {
            return false;
        }
        // Encrypt and sign pass null here, which skips the header check. A package that cannot be
        // parsed blocks the switch, and one made in TEE mode never switches, since only the
        // platform cipher can handle it.
        if (cipherData != null) {
            int cipherMode;
            try {
                cipherMode = ProtocolPackage.buildProtocolPackage(cipherData).getCipherMode();
            } catch (SecurityKeyException e) {
                SecurityLog.error("SecurityKey", "Build Package Error: " + e.getMessage(), e);
                return false;
            }
            if (cipherMode == SK_MODE_TEE) {
                return false;
            }
        }
        // Side effect: mCipher stays on the SDK cipher for all later calls. Returning true tells
        // the caller to retry with it.
        if (isPlatformCipher(mCipher)) {
            SecurityLog.warn("SecurityKey", "Switch to sdk cipher");
            mCipher = mSdkCipher;
            return true;
        }
        return false;
    }

    /**
     * True only when TEE is supported and at least one of the EK, SK or VK keys in the TEE has
     * version 0.
     */
    public boolean needUpdateKey() {
        if (!isSupportTEE()) {
            return false;
        }
        if (getTEEKeyVersion(KEY_TYPE_EK) == 0 || getTEEKeyVersion(KEY_TYPE_SK) == 0 || getTEEKeyVersion(KEY_TYPE_VK) == 0) {
            return true;
        }
        return false;
    }

    /**
     * Follows the same selection, retry and reporting rules as aesDecrypt, using key type SK and
     * its own report code.
     */
    public byte[] rsaDecrypt(byte[] cipherData) throws SecurityKeyException {
        int reportErrorCode = 0;
        try {
            preWork(cipherData);
            ProtocolPackage pkg = ProtocolPackage.buildProtocolPackage(cipherData);
            ISecurityKeyCipher proper = getProperCipher(pkg, KEY_TYPE_SK, "rsaDecrypt");
            return proper.rsaDecrypt(cipherData);
        } catch (SecurityKeyException e) {
            if ((152 != e.getErrorCode() && isSoftMode(cipherData)) || needSwitchSdkCipher(cipherData)) {
                try {
                    return mSdkCipher.rsaDecrypt(cipherData);
                } catch (SecurityKeyException se) {
                    reportErrorCode = se.getErrorCode();
                    throw se;
                }
            }
            reportErrorCode = e.getErrorCode();
            throw e;
        } finally {
            if (reportErrorCode != 0) {
                SecurityKeyReporter.report(mContext, getCurCipherMode(), 99
                        , 21315, reportErrorCode);
            }
        }
    }

    /**
     * Like aesDecryptString, but a decoding failure becomes code -12, and the report carries no
     * copy of the input.
     */
    public byte[] rsaDecryptString(String base64CipherData) throws SecurityKeyException {
        try {
            byte[] cipherData = Base64.decode(base64CipherData, BASE64_FLAG);
            return rsaDecrypt(cipherData);
        } catch (IllegalArgumentException e) {
            SecurityKeyReporter.report(mContext, SK_MODE_UNKOWN, 99
                , 21315, 184);
            SecurityLog.error("SecurityKey", "Error: " + e.getMessage(), e);
            throw new SecurityKeyException(e.getMessage(), -12);
        }
    }

    /**
     * Follows the same preWork, retry and reporting rules as aesEncrypt, using rsaEncrypt on the
     * cipher.
     */
    public byte[] rsaEncrypt(byte[] plainData) throws SecurityKeyException {
        int reportErrorCode = 0;
        ISecurityKeyCipher oldCipher = null;
        try {
            preWork(null);
            oldCipher = mCipher;
            return oldCipher.rsaEncrypt(plainData);
        } catch (SecurityKeyException e) {
            if (needSwitchSdkCipher(null) || (oldCipher != mCipher && mCipher instanceof SecurityKeyCipherImpl)) {
                return mCipher.rsaEncrypt(plainData);
            }
            reportErrorCode = e.getErrorCode();
            throw e;
        } finally {
            if (reportErrorCode != 0) {
                SecurityKeyReporter.report(mContext, getCurCipherMode(), 99
                        , 21314, reportErrorCode);
            }
        }
    }

    /**
     * Output can be decoded and decrypted by rsaDecryptString.
     */
    public String rsaEncryptToString(byte[] plainData) throws SecurityKeyException {
        byte[] cipherData = rsaEncrypt(plainData);
        return Base64.encodeToString(cipherData, BASE64_FLAG);
    }

    /**
     * Changes only the active cipher. If a fallback later switches mCipher, the new cipher keeps
     * its own setting.
     */
    public boolean setAutoUpdateKey(boolean autoUpdate) {
        return mCipher.setAutoUpdateKey(autoUpdate);
    }

    /**
     * Validates 1 to 4 (else throws 103). It points mCipher at mSdkCipher for SDK, or at
     * mPlatformCipher for the other modes when TEE classes are available; otherwise mCipher is
     * left alone. mCipherMode is stored before the cipher is asked, so it keeps the new value even
     * when that call throws. In AUTO, a cipher failure falls back to mSdkCipher and returns true;
     * in other modes the failure propagates.
     */
    public boolean setCipherMode(int mode) throws SecurityKeyException {
        if (!checkModeValid(mode)) {
            throw new SecurityKeyException("invalid input mode!", 103);
        }
        if (mode == SK_MODE_SDK) {
            mCipher = mSdkCipher;
        } else {
            if (PlatformKeyCipher.isTeeClassAvailable()) {
                mCipher = mPlatformCipher;
            }
        }
        mCipherMode = mode;
        boolean result;
        try {
            result = mCipher.setCipherMode(mode);
        } catch (SecurityKeyException e) {
            // 定制AUTO模式遇到平台AUTO测异常，需要切换为SDK
            if (mode == SK_MODE_AUTO && mSdkCipher != null) {
                SecurityLog.error("SecurityKey", "switch to SDK mode due to platform error: err: " + e.getErrorCode() + "; msg: " + e.getMessage());
                mCipher = mSdkCipher;
                result = true;
            } else {
                throw e;
            }
        }
        return result;
    }

    /**
     * Same retry and reporting pattern as aesEncrypt, applied to sign.
     */
    public byte[] sign(byte[] plainData) throws SecurityKeyException {
        int reportErrorCode = 0;
        ISecurityKeyCipher oldCipher = null;
        try {
            preWork(null);
            oldCipher = mCipher;
            return oldCipher.sign(plainData);
        } catch (SecurityKeyException e) {
            if (needSwitchSdkCipher(null) || (oldCipher != mCipher && mCipher instanceof SecurityKeyCipherImpl)) {
                return mCipher.sign(plainData);
            }
            reportErrorCode = e.getErrorCode();
            throw e;
        } finally {
            if (reportErrorCode != 0) {
                SecurityKeyReporter.report(mContext, getCurCipherMode(), 99
                        , 21316, reportErrorCode);
            }
        }
    }

    /**
     * Same pattern as sign, but through signFast on the cipher and under its own report code.
     */
    public byte[] signFast(byte[] plainData) throws SecurityKeyException {
        int reportErrorCode = 0;
        ISecurityKeyCipher oldCipher = null;
        try {
            preWork(null);
            oldCipher = mCipher;
            return oldCipher.signFast(plainData);
        } catch (SecurityKeyException e) {
            if (needSwitchSdkCipher(null) || (oldCipher != mCipher && mCipher instanceof SecurityKeyCipherImpl)) {
                return mCipher.signFast(plainData);
            }
            reportErrorCode = e.getErrorCode();
            throw e;
        } finally {
            if (reportErrorCode != 0) {
                SecurityKeyReporter.report(mContext, getCurCipherMode(), 99
                        , 21321, reportErrorCode);
            }
        }
    }

    /**
     * Output can be decoded and checked by signatureVerifyString.
     */
    public String signToString(byte[] plainData) throws SecurityKeyException {
        byte[] signData = sign(plainData);
        return Base64.encodeToString(signData, BASE64_FLAG);
    }

    /**
     * The signature package chooses the cipher (key type VK), while preWork receives the signed
     * data. Retry rules match aesDecrypt. Only exceptions are reported; a false result returns
     * silently.
     */
    public boolean signatureVerify(byte[] signedData, byte[] signatureData) throws SecurityKeyException {
        int reportErrorCode = 0;
        try {
            preWork(signedData);
            ProtocolPackage pkg = ProtocolPackage.buildProtocolPackage(signatureData);
            ISecurityKeyCipher proper = getProperCipher(pkg, KEY_TYPE_VK, "signatureVerify");
            return proper.signatureVerify(signedData, signatureData);
        } catch (SecurityKeyException e) {
            if ((152 != e.getErrorCode() && isSoftMode(signatureData)) || needSwitchSdkCipher(signatureData)) {
                try {
                    return mSdkCipher.signatureVerify(signedData, signatureData);
                } catch (SecurityKeyException se) {
                    reportErrorCode = se.getErrorCode();
                    throw se;
                }
            }
            reportErrorCode = e.getErrorCode();
            throw e;
        } finally {
            if (reportErrorCode != 0) {
                SecurityKeyReporter.report(mContext, getCurCipherMode(), 99
                        , 21317, reportErrorCode);
            }
        }
    }

    /**
     * Unlike signatureVerify, every call is reported: a true result as success, and a false result
     * or an exception as failure, with 143 used when verification returns false. The cipher is
     * chosen with key type EK.
     */
    public boolean signatureVerifyFast(byte[] signedData, byte[] signatureData) throws SecurityKeyException {
        int reportErrorCode = 0;
        boolean result = false;
        try {
            preWork(signedData);
            ProtocolPackage pkg = ProtocolPackage.buildProtocolPackage(signatureData);
            ISecurityKeyCipher proper = getProperCipher(pkg, KEY_TYPE_EK, "signatureVerifyFast");
            result = proper.signatureVerifyFast(signedData, signatureData);
            // A false result without an exception is recorded as 143, so the finally block reports
            // a failure.
            if (!result) {
                reportErrorCode = 143;
            }
            return result;
        } catch (SecurityKeyException e) {
            if ((152 != e.getErrorCode() && isSoftMode(signatureData)) || needSwitchSdkCipher(signatureData)) {
                try {
                    result = mSdkCipher.signatureVerifyFast(signedData, signatureData);
                    reportErrorCode = result ? 0 : 143;
                    return result;
                } catch (SecurityKeyException se) {
                    reportErrorCode = se.getErrorCode();
                    throw se;
                }
            }
            reportErrorCode = e.getErrorCode();
            throw e;
        } finally {
            // success is reported only for a verified signature, everything else counts as failure
            if (reportErrorCode == 0 && result) {
                SecurityKeyReporter.report(mContext, getCurCipherMode()
                    , 1, 21322, 0);
            } else {
                SecurityKeyReporter.report(mContext, getCurCipherMode()
                    , 99, 21322, reportErrorCode == 0 ? 143 : reportErrorCode);
            }
        }
    }

    /**
     * Decodes with BASE64_FLAG before checking. A malformed string is reported under
     * SK_MODE_UNKOWN and rethrown as code -12.
     */
    public boolean signatureVerifyString(byte[] plainData, String base64SignData) throws SecurityKeyException {
        try {
            byte[] signatureData = Base64.decode(base64SignData, BASE64_FLAG);
            return signatureVerify(plainData, signatureData);
        } catch (IllegalArgumentException e) {
            SecurityKeyReporter.report(mContext, SK_MODE_UNKOWN, 99
                , 21317, 184);
            SecurityLog.error("SecurityKey", "Error: " + e.getMessage(), e);
            throw new SecurityKeyException(e.getMessage(), -12);
        }
    }

    /**
     * Rejects null input, or input shorter than 32 characters, with code 103, and requires TEE
     * support (else 152). It always stores through the platform cipher, whatever cipher is active.
     */
    public boolean storeKey(String keyP12Data) throws SecurityKeyException {
        if (keyP12Data == null || keyP12Data.length() < 32) {
            SecurityLog.error("SecurityKey", "storeKey: input keyData error");
            throw new SecurityKeyException("update key fail", 103);
        }

        if (!isSupportTEE()) {
            SecurityLog.error("SecurityKey", "storeKey failed: not support TEE");
            throw new SecurityKeyException("operate mode not match", 152);
        }
        return mPlatformCipher.storeKey(keyP12Data);
    }

    @Deprecated
    public byte[] toSecurityBytes(final Map<String, String> params, int toSecurityMode) throws SecurityKeyException {
        // Uses forServer false, so the encrypted query is built with buildQuery(copy, true,
        // false).
        return toSecurityBytesCommon(params, toSecurityMode, false);
    }

    /**
     * update secure bytes for server
     *
     * @param params
     * @param toSecurityMode
     * @return
     * @throws SecurityKeyException
     */
    public byte[] toSecurityBytesV2(final Map<String, String> params, int toSecurityMode) throws SecurityKeyException {
        // Same as toSecurityBytes, except that the encrypted query is built with forServer true.
        return toSecurityBytesCommon(params, toSecurityMode, true);
    }

    /**
     * JSON variant. The encrypting modes work on the raw JSON bytes. The sign-only modes sign a
     * key-sorted rebuild of the JSON and return a map holding only jvq_sign, without the params.
     * Example: '{"b":"2","a":"1"}' is signed as '{"a":"1","b":"2"}'. Invalid JSON gives "{}" to
     * sign, because json2Map returns an empty map.
     */
    public Map<String, String> toSecurityJson(String jsonParam, int toSecurityMode) throws SecurityKeyException {
       if (TextUtils.isEmpty(jsonParam) ) {
            throw new SecurityKeyException("invalid input params!", 103);
        }
        try {
            byte[] cipherDateBytes = null;
            switch (toSecurityMode) {
                // Here the signature covers the raw JSON, not the sorted form used by the
                // sign-only modes.
                case HTTP_SIGN_ENCRYPT: {
                    byte[] signData = sign(jsonParam.getBytes("utf-8"));
                    cipherDateBytes = aesEncrypt(jsonParam.getBytes("utf-8"));
                    if (signData == null || signData.length == 0 || cipherDateBytes == null
                            || cipherDateBytes.length == 0) {
                        return null;
                    }

                    Map<String, String> result = new HashMap<>();
                    result.put("jvq_sign", Base64.encodeToString(signData, BASE64_FLAG));
                    result.put("jvq_param", Base64.encodeToString(cipherDateBytes, BASE64_FLAG));
                    return result;
                }
                // If the signature comes back null or empty, an empty map is returned instead of
                // null.
                case HTTP_RSA_SIGN: {
                    String sortCont = map2Json(json2Map(jsonParam), true);
                    Map<String, String> result = new HashMap<>();
                    byte[] signData = sign(sortCont.getBytes("utf-8"));
                    if (signData == null || signData.length == 0) {
                        return result;
                    }
                    result.put("jvq_sign", Base64.encodeToString(signData, BASE64_FLAG));
                    return result;
                }
                case HTTP_AES_ENCRYPT: {
                    cipherDateBytes = aesEncrypt(jsonParam.getBytes("utf-8"));
                    if (cipherDateBytes == null || cipherDateBytes.length == 0) {
                        return null;
                    }
                    Map<String, String> result = new HashMap<>();
                    result.put("jvq_param", Base64.encodeToString(cipherDateBytes, BASE64_FLAG));
                    return result;
                }
                // Same as HTTP_RSA_SIGN but signed with signFast.
                case HTTP_FAST_SIGN: {
                    String sortCont = map2Json(json2Map(jsonParam), true);
                    Map<String, String> result = new HashMap<>();
                    byte[] signData = signFast(sortCont.getBytes("utf-8"));
                    if (signData == null || signData.length == 0) {
                        return result;
                    }
                    result.put("jvq_sign", Base64.encodeToString(signData, BASE64_FLAG));
                    return result;
                }
                // Same as HTTP_SIGN_ENCRYPT but signed with signFast, again over the raw JSON.
                case HTTP_FAST_SIGN_ENCRYPT: {
                    byte[] signData = signFast(jsonParam.getBytes("utf-8"));
                    cipherDateBytes = aesEncrypt(jsonParam.getBytes("utf-8"));
                    if (signData == null || signData.length == 0 || cipherDateBytes == null
                            || cipherDateBytes.length == 0) {
                        return null;
                    }

                    Map<String, String> result = new HashMap<>();
                    result.put("jvq_sign", Base64.encodeToString(signData, BASE64_FLAG));
                    result.put("jvq_param", Base64.encodeToString(cipherDateBytes, BASE64_FLAG));
                    return result;
                }
                default:
                    break;
            }
        } catch (UnsupportedEncodingException e) {
            SecurityLog.error("SecurityKey", "Exception:" + e.getMessage());
            throw new SecurityKeyException("unknown error!", 1000);
        }
        return null;
    }

    @Deprecated
    public Map<String, String> toSecurityMap(final Map<String, String> params, int toSecurityMode) throws SecurityKeyException {
        // Uses forServer false for the encrypted query.
        return toSecurityMapCommon(params, toSecurityMode, false);
    }

    public Map<String, String> toSecurityMapV2(final Map<String, String> params, int toSecurityMode) throws SecurityKeyException {
        // Uses forServer true for the encrypted query; the signed content is the same as in
        // toSecurityMap.
        return toSecurityMapCommon(params, toSecurityMode, true);
    }

    @Deprecated
    public String toSecurityUrl(final String url, int toSecurityMode) throws SecurityKeyException {
        // Uses forServer false for the encrypted query.
        return toSecurityUrlCommon(url, toSecurityMode, false);
    }

    /**
     * update secure url for server protocol
     *
     * @param url
     * @param toSecurityMode
     * @return
     * @throws SecurityKeyException
     */
    public String toSecurityUrlV2(final String url, int toSecurityMode) throws SecurityKeyException {
        // Uses forServer true for the encrypted query.
        return toSecurityUrlCommon(url, toSecurityMode, true);
    }

    /**
     * Delegates to whichever cipher is active after notice(), with no fallback or reporting.
     */
    public boolean updateKey() throws SecurityKeyException {
        SDKCipherNative.notice();
        return mCipher.updateKey();
    }

    /**
     * Requires a non-empty url (else 602) and an active cipher in TEE mode (else 152). It appends
     * the ukparam pair, adding "?" only when the url does not already end with one: "u" and "u?"
     * both become "u?ukparam=<value>". The request always goes through mPlatformCipher.
     */
    public boolean updateKeyFromBusinessServer(final String url) throws SecurityKeyException {
        if (TextUtils.isEmpty(url) ) {
            SecurityLog.error("SecurityKey", "updateKeyFromBusinessServer rootUrl is empty");
            throw new SecurityKeyException("Invalied url:" + url, 602);
        }
        if (getCurCipherMode() != SK_MODE_TEE) {
            throw new SecurityKeyException("operate mode not match", 152);
        }
        SDKCipherNative.notice();
        String prarm = getUpdateKeyParamsString();
        StringBuilder newRootUrl = new StringBuilder(url);
        if (url.endsWith("?")) {
            newRootUrl.append(prarm);
        } else {
            newRootUrl.append("?");
            newRootUrl.append(prarm);
        }
        return mPlatformCipher.updateKeyFromBusinessServer(newRootUrl.toString());
    }

    public byte[] vivoBase64Decode(String base64) throws SecurityKeyException {
        return VivoBase64.decode(base64);
    }

    public String vivoBase64Encode(byte[] input) {
        return VivoBase64.encode(input);
    }

    /**
     * Returns false for null; otherwise the exception itself decides.
     */
    public boolean needUpdateKey(SecurityKeyException e) {
        return e != null && e.needUpdateKey();
    }

    /**
     * The keyVersion overloads always use mSdkCipher, with no preWork, mode selection, fallback or
     * reporting.
     */
    public byte[] aesEncrypt(byte[] plainData, int keyVersion) throws SecurityKeyException {
        return mSdkCipher.aesEncryptWithVersion(plainData, keyVersion);
    }

    public byte[] rsaEncrypt(byte[] plainData, int keyVersion) throws SecurityKeyException {
        return mSdkCipher.rsaEncryptWithVersion(plainData, keyVersion);
    }

    public byte[] sign(byte[] plainData, int keyVersion) throws SecurityKeyException {
        return mSdkCipher.signWithVersion(plainData, keyVersion);
    }

    // uses the platform cipher for the mode named by the protocol string when available, else the SDK cipher
    public byte[] aesEncrypt(byte[] plainData, String securityLevelProtocolString) throws SecurityKeyException {
        int reportErrorCode = 0;
        int reportDetailedMode = SK_MODE_AUTO;
        try {
            try {
                SDKCipherNative.notice();
                // The mode comes from the protocol string, and mCipher and mCipherMode are not
                // touched. TEE, SOFT and AUTO go to the platform cipher, with the mode passed as a
                // formatted key-value, when TEE classes are available; SDK and any other value go
                // to mSdkCipher.
                int cipherMode = SecurityLevelProtocolPackage.getCipherMode(mContext, securityLevelProtocolString);
                if ((cipherMode == SK_MODE_TEE || cipherMode == SK_MODE_SOFT || cipherMode == SK_MODE_AUTO) && PlatformKeyCipher.isTeeClassAvailable()) {
                    reportDetailedMode = cipherMode;
                    String formatString = ByteEncoder.formatKeyValue("cipherMode", cipherMode);
                    return mPlatformCipher.aesEncrypt(plainData, formatString);
                } else {
                    reportDetailedMode = SK_MODE_SDK;
                    return mSdkCipher.aesEncrypt(plainData);
                }
            } catch (SecurityKeyException e) {
                // When TEE classes are available, any failure, including one from parsing the
                // protocol, gets one retry with mSdkCipher, and an error from that retry is not
                // reported. Without them the error is reported, tagged with the mode of the first
                // attempt, or AUTO if parsing failed.
                if (PlatformKeyCipher.isTeeClassAvailable()) {
                    SecurityLog.warn("SecurityKey", "aesEncrypt securityLevelProtocol Switch to sdk cipher");
                    return mSdkCipher.aesEncrypt(plainData);
                } else {
                    reportErrorCode = e.getErrorCode();
                    throw e;
                }
            }
        } finally {
            if (reportErrorCode != 0) {
                SecurityKeyReporter.report(mContext, reportDetailedMode, 99
                    , 21312, reportErrorCode);
            }
        }
    }

    // uses the platform cipher for the mode named by the protocol string when available, else the SDK cipher
    public byte[] rsaEncrypt(byte[] plainData, String securityLevelProtocolString) throws SecurityKeyException {
        int reportErrorCode = 0;
        int reportDetailedMode = SK_MODE_AUTO;
        try {
            try {
                SDKCipherNative.notice();
                // Same routing as the protocol overload of aesEncrypt, calling rsaEncrypt and
                // reporting under its own code.
                int cipherMode = SecurityLevelProtocolPackage.getCipherMode(mContext, securityLevelProtocolString);
                if ((cipherMode == SK_MODE_TEE || cipherMode == SK_MODE_SOFT  || cipherMode == SK_MODE_AUTO) && PlatformKeyCipher.isTeeClassAvailable()) {
                    reportDetailedMode = cipherMode;
                    String formatString = ByteEncoder.formatKeyValue("cipherMode", cipherMode);
                    return mPlatformCipher.rsaEncrypt(plainData, formatString);
                } else {
                    reportDetailedMode = SK_MODE_SDK;
                    return mSdkCipher.rsaEncrypt(plainData);
                }
            } catch (SecurityKeyException e) {
                // One unreported retry with mSdkCipher when TEE classes exist; otherwise the error
                // is reported and rethrown.
                if (PlatformKeyCipher.isTeeClassAvailable()) {
                    SecurityLog.warn("SecurityKey", "rsaEncrypt securityLevelProtocol Switch to sdk cipher");
                    return mSdkCipher.rsaEncrypt(plainData);
                } else {
                    reportErrorCode = e.getErrorCode();
                    throw e;
                }
            }
        } finally {
            if (reportErrorCode != 0) {
                SecurityKeyReporter.report(mContext, reportDetailedMode, 99
                        , 21314, reportErrorCode);
            }
        }
    }

    // uses the platform cipher for the mode named by the protocol string when available, else the SDK cipher
    public byte[] sign(byte[] plainData, String securityLevelProtocolString) throws SecurityKeyException {
        int reportErrorCode = 0;
        int reportDetailedMode = SK_MODE_AUTO;
        try {
            try {
                SDKCipherNative.notice();
                // Same routing as the protocol overload of aesEncrypt, calling sign and reporting
                // under its own code.
                int cipherMode = SecurityLevelProtocolPackage.getCipherMode(mContext, securityLevelProtocolString);
                if ((cipherMode == SK_MODE_TEE || cipherMode == SK_MODE_SOFT  || cipherMode == SK_MODE_AUTO) && PlatformKeyCipher.isTeeClassAvailable()) {
                    reportDetailedMode = cipherMode;
                    String formatString = ByteEncoder.formatKeyValue("cipherMode", cipherMode);
                    return mPlatformCipher.sign(plainData, formatString);
                } else {
                    reportDetailedMode = SK_MODE_SDK;
                    return mSdkCipher.sign(plainData);
                }
            } catch (SecurityKeyException e) {
                // One unreported retry with mSdkCipher when TEE classes exist; otherwise the error
                // is reported and rethrown.
                if (PlatformKeyCipher.isTeeClassAvailable()) {
                    SecurityLog.warn("SecurityKey", "sign securityLevelProtocol Switch to sdk cipher");
                    return mSdkCipher.sign(plainData);
                } else {
                    reportErrorCode = e.getErrorCode();
                    throw e;
                }
            }
        } finally {
            if (reportErrorCode != 0) {
                SecurityKeyReporter.report(mContext, reportDetailedMode, 99
                        , 21316, reportErrorCode);
            }
        }
    }

    /**
     * Collects a context, a protocol string and an auto-update flag; build() delegates to
     * getInstance. Two builders with the same package and protocol therefore return the same
     * cached instance, and the flag from the later build applies to that shared object.
     */
    public static class Builder {
        private static final int DEFAULT = -1;
        /**
         * true autoboxes to this same Boolean object, so build() calls setAutoUpdateKey only after
         * setAutoUpdateKey(false).
         */
        private static final Boolean AUTO_UPDATE_KEY_DEFAULT = true;
        private Context mContext;
        private Boolean mAutoUpdateKey = AUTO_UPDATE_KEY_DEFAULT;
        private int mCipherMode = DEFAULT;
        private String securityLevelProtocol;
        /**
         * Holds the result of the most recent build().
         */
        private SecurityKeyCipher instance = null;

        public Builder(Context context, String securityLevelProtocolString) {
            mContext = context;
            securityLevelProtocol = securityLevelProtocolString;
        }

        /**
         * Gets the instance from getInstance, which may return null, then applies a non-default
         * auto-update flag to it.
         */
        public SecurityKeyCipher build() {
            SecurityLog.info("SecurityKey", "Builder.build() " + this.toString());
            instance = SecurityKeyCipher.getInstance(mContext, securityLevelProtocol);
            if (mAutoUpdateKey != AUTO_UPDATE_KEY_DEFAULT) {
                instance.setAutoUpdateKey(mAutoUpdateKey);
            }
            return instance;
        }

        @Override
        public String toString() {
            // Shows only the auto-update flag; the context and protocol string are left out of the
            // log line.
            return "Builder:{mAutoUpdateKey："
                    + mAutoUpdateKey + "}";
        }

        /**
         * Only stored here; it takes effect on the next build().
         */
        public Builder setAutoUpdateKey(boolean autoUpdate) {
            mAutoUpdateKey = autoUpdate;
            return this;
        }
    }

}
