/*
 * Forwards key operations (AES and RSA encryption and decryption, signing, verifying, key update,
 * key export and unique-ID lookup) to a system-side proxy object that the constructor creates by
 * reflection. Every operation except getUniqueId calls the remote vivoSecurityKeyOperate through
 * invokeOperate, sending the caller's name and the Base64 public key of its first package
 * signature. Both come from the context and caller name that init stores, so they are null until
 * init succeeds. Most public methods check input sizes first and return result code -201 without a
 * remote call when the input is out of range. Replies are copied into this package's
 * VivoSecurityKeyResult, and an unrecognized reply becomes code -1000.
 */
package com.vivo.seckeysdk.platform.utils;

import keyplatform.SecurityKeyApi;

import app.util.ReflectUtils;
import security.key.SecurityLog;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.Base64;

import java.security.PublicKey;

public final class SecurityKeyProxy implements SecurityKeyApi {

    /**
     * Only ordinals are sent to the remote side: AES as 1 and RSA as 2. Reordering these constants
     * changes what the service receives.
     */
    public enum EncryptType {
        NONE, AES, RSA, END
    }

    /**
     * Sent by ordinal: ENCRYPT is 1, DECRYPT 2, SIGN 3, VERIFY 4, UPDATE 5, GET_UNIQUE_ID 7 and
     * EXPORT_KEY 10.
     */
    public enum OperateType {
        NONE, ENCRYPT, DECRYPT, SIGN, VERIFY, UPDATE, UPDATE_WITH_NAME,
        GET_UNIQUE_ID, WRITE_SFS, READ_SFS, EXPORT_KEY, END
    }

    /**
     * getId and ordinal agree for NONE, EK and SK but differ for VK (id 4, ordinal 3) and END (5
     * vs 4). The encrypt and decrypt paths send getId, while sign and verify send ordinal.
     */
    public enum KeyType {
        NONE(0), EK(1), SK(2), VK(4), END(5);

        private int id;

        KeyType(int id) {
            this.id = id;
        }

        int getId() {
            return id;
        }
    }

    /**
     * Set only by init; getSignatureKey and getCallerName read it, so before init every operation
     * sends a null name and key.
     */
    private Context context = null;

    /**
     * The package name, or "android.<name>" when init runs inside the "android" package.
     */
    private String callerName = null;

    private Object remoteProxy = null;
    private String remoteClassName = "";
    private String defaultName = "";
    private Object holder = null;


    /**
     * The remote object is built by class name with its no-argument constructor, before init, so
     * it does not depend on the context.
     */
    public SecurityKeyProxy() {
        remoteClassName = "com.vivo.services.cipher.utils.SecurityKeyProxy";
        remoteProxy = ReflectUtils.createObject(remoteClassName, new Class<?>[0], new Object[0]);
    }

    // Calls the system service's vivoSecurityKeyOperate through reflection.
    private VivoSecurityKeyResult invokeOperate(int digest, int input, int encryptType,
                                                int keyType, String signatureName,
                                                int padding, String androidId, byte[] signatureKey) {
        // The remote method takes nine arguments. A null always fills the seventh slot, the string
        // passed as androidId (callers pass the signature key) goes eighth, and the byte array
        // goes ninth.
        Object result = ReflectUtils.callObjectMethod(
                remoteProxy, "vivoSecurityKeyOperate", new Class<?>[] {
                        int.class, int.class, int.class, int.class, String.class,
                        int.class, String.class, String.class, byte[].class
                }, new Object[] {
                        digest, input, encryptType, keyType, signatureName,
                        padding, null, androidId, signatureKey
                });
        return convertResult(result);
    }

    private VivoSecurityKeyResult encrypt(int digest, int encryptType, int k, byte[] input) {
        String signatureKey = getSignatureKey();
        String signatureName = getCallerName();

        // AES plaintext may be up to 204800 bytes (200*1024) and RSA up to 245 bytes. Null or
        // empty input fails with -201 for every type. The identity lookups above run even when the
        // input is then rejected.
        if (input == null || input.length == 0
                || (encryptType == EncryptType.AES.ordinal() && input.length > 200*1024)
                || (encryptType == EncryptType.RSA.ordinal() && input.length > 245)) {
            SecurityLog.error("SecurityKeyProxy","input data error");
            return new VivoSecurityKeyResult(-201);
        }
        return invokeOperate(digest, OperateType.ENCRYPT.ordinal(),
                encryptType, k, signatureName, 0, signatureKey, input);
    }

    private VivoSecurityKeyResult decrypt(int digest, int encryptType, int k,
            int padding, byte[] inputData) {
        String signatureKey = getSignatureKey();
        String signatureName = getCallerName();
        // The AES ciphertext limit is 16 bytes above encrypt's (204816) and the RSA limit is 256
        // bytes. Padding is passed through here, whereas encrypt always sends 0.
        if (inputData == null || inputData.length == 0
            || (encryptType == EncryptType.AES.ordinal() && inputData.length > 200*1024 + 16)
            || (encryptType == EncryptType.RSA.ordinal() && inputData.length > 256)) {
            SecurityLog.error("SecurityKeyProxy","input data error");
            return new VivoSecurityKeyResult(-201);
        }
        return invokeOperate(digest, OperateType.DECRYPT.ordinal(),
                encryptType, k, signatureName, padding, signatureKey, inputData);
    }

    // Copies the system's result type into this SDK's result type.
    private static VivoSecurityKeyResult convertResult(Object result) {
        VivoSecurityKeyResult copy = null;
        // The system services class is tried first, then the keymaster class; anything else, null
        // included, becomes result code -1000.
        if (result instanceof com.vivo.services.cipher.utils.VivoSecurityKeyResult) {
            com.vivo.services.cipher.utils.VivoSecurityKeyResult ret =
                    (com.vivo.services.cipher.utils.VivoSecurityKeyResult) result;
            copy = new VivoSecurityKeyResult(ret.resultCode, ret.operateData, ret.keyVersion,
                    ret.uniqueId, ret.publicKeyHash, ret.needUpdateKey);
        } else if (result instanceof android.security.keymaster.VivoSecurityKeyResult) {
            android.security.keymaster.VivoSecurityKeyResult ret =
                    (android.security.keymaster.VivoSecurityKeyResult) result;
            copy = new VivoSecurityKeyResult(ret.resultCode, ret.operateData, ret.keyVersion,
                    ret.uniqueId, ret.publicKeyHash, ret.needUpdateKey);
        }
        return null == copy ? new VivoSecurityKeyResult(-1000) : copy;
    }

    /**
     * Prefers the name stored by init; the package-name fallback applies only if callerName is
     * null while context is set.
     */
    private String getCallerName() {
        String name = callerName;
        if (name != null) {
            return name;
        }
        Context ctxt = context;
        if (ctxt != null) {
            return ctxt.getPackageName();
        }
        return null;
    }

    // Base64 of the public key from the caller package's first signature.
    private String getSignatureKey() {
        // Every failure path returns null rather than throwing, and the operations then send a
        // null signature key.
        if (null == context) {
            SecurityLog.error("SecurityKeyProxy", "SecurityKeyContext is null");
            return null;
        }
        String pkgName = context.getPackageName();
        PackageManager pkgManager = context.getPackageManager();
        if (pkgName == null || pkgManager == null) {
            return null;
        }
        try {
            PackageInfo pkgInfo = pkgManager.getPackageInfo(pkgName,
                    PackageManager.GET_SIGNATURES);
            if (null == pkgInfo) {
                return null;
            }
            // A null signatures array throws NullPointerException at the length check; the generic
            // catch logs it and the method returns null.
            Signature[] signatures = pkgInfo.signatures;
            if (signatures.length > 0) {
                // Only the first signature is used, and getPublicKey is called on it reflectively.
                PublicKey key = (PublicKey) ReflectUtils.callObjectMethod(
                        signatures[0], "getPublicKey",
                        new Class<?>[] {}, new Object[] {});
                if (null != key) {
                    byte[] i = key.getEncoded();
                    // Flag 0 is Base64.DEFAULT, so the encoded string carries line breaks.
                    byte[] j = Base64.encode(i, 0);
                    return new String(j);
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            SecurityLog.error("SecurityKeyProxy", "NameNotFoundException", e);
        } catch (Exception e) {
            SecurityLog.error("SecurityKeyProxy", "Exception", e);
        }
        return null;
    }

    /**
     * AES encryption sends EK's id 1 as the key type.
     */
    @Override
    public final VivoSecurityKeyResult encryptAes(int digest, byte[] data) {
        return encrypt(digest, EncryptType.AES.ordinal(), KeyType.EK.getId(), data);
    }

    /**
     * Calls a separate remote method that receives no caller identity; a null reply becomes an
     * empty string.
     */
    @Override
    public final String getUniqueId() {
        Object str = ReflectUtils.callObjectMethod(remoteProxy, "vivoKeystoreGetUniqueID",
                new Class<?>[] {}, new Object[] {});
        if (null == str) {
            return "";
        }
        return (String) str;
    }

    /**
     * Accepts 1 to 204800 bytes and sends encrypt type 0 with SK as the key type.
     */
    @Override
    public final VivoSecurityKeyResult sign(int digest, byte[] data) {
        String signatureKey = getSignatureKey();
        String signatureName = getCallerName();
        if (data == null || data.length == 0
                || data.length > 200*1024) {
            SecurityLog.error("SecurityKeyProxy","input data error");
            return new VivoSecurityKeyResult(-201);
        }
        return invokeOperate(digest, OperateType.SIGN.ordinal(),
                0, KeyType.SK.ordinal(), signatureName, 0, signatureKey, data);
    }

    /**
     * Has no input check: type goes straight into the key-type slot and no data is sent.
     */
    @Override
    public final VivoSecurityKeyResult exportKey(int digest, int type) {
        String signatureKey = getSignatureKey();
        String signatureName = getCallerName();
        return invokeOperate(digest, OperateType.EXPORT_KEY.ordinal(),
                0, type, signatureName, 0, signatureKey, null);
    }

    /**
     * Accepts 1 to 205056 bytes (200*1024 + 256); keyPair travels in the padding slot.
     */
    @Override
    public final VivoSecurityKeyResult verify(int digest, int keyPair, byte[] data) {
        String signatureKey = getSignatureKey();
        String signatureName = getCallerName();
        if (data == null || data.length == 0
                || data.length > 200 * 1024 + 256) {
            SecurityLog.error("SecurityKeyProxy","input data error");
            return new VivoSecurityKeyResult(-201);
        }
        return invokeOperate(digest, OperateType.VERIFY.ordinal(),
                0, KeyType.VK.ordinal(), signatureName, keyPair, signatureKey, data);
    }

    /**
     * RSA encryption uses VK's id 4.
     */
    @Override
    public final VivoSecurityKeyResult encryptRsa(int digest, byte[] data) {
        return encrypt(digest, EncryptType.RSA.ordinal(), KeyType.VK.getId(), data);
    }

    /**
     * Returns false for a null context. In package "android" a name is required: "keystore" gives
     * the caller "android.keystore". A null name returns false but leaves context and callerName
     * "android" already stored.
     */
    @Override
    public final boolean init(Context context, String name) {
        if (null == context) {
            return false;
        }
        String pkgName = null;
        this.context = context;
        pkgName = context.getPackageName();
        this.callerName = pkgName;
        if(pkgName.equals("android")) {
            if (null == name) {
                return false;
            }
            pkgName = pkgName + "." + name;
        }
        this.callerName = pkgName;
        return true;
    }

    /**
     * Only null input is rejected, so an empty array is still sent; keyPair goes in the key-type
     * slot.
     */
    @Override
    public final VivoSecurityKeyResult updateKey(int digest, int keyPair, byte[] inputData) {
        String signatureKey = getSignatureKey();
        String signatureName = getCallerName();
        if (inputData == null) {
            SecurityLog.error("SecurityKeyProxy","input data error");
            return new VivoSecurityKeyResult(-201);
        }
        return invokeOperate(digest, OperateType.UPDATE.ordinal(),
                0, keyPair, signatureName, 0, signatureKey, inputData);
    }

    /**
     * RSA decryption uses SK's id 2.
     */
    @Override
    public final VivoSecurityKeyResult decryptRsa(int digest, int paddingType, byte[] data) {
        return decrypt(digest, EncryptType.RSA.ordinal(), KeyType.SK.getId(), paddingType, data);
    }

    /**
     * AES decryption uses EK's id 1, the same key type as encryptAes.
     */
    @Override
    public final VivoSecurityKeyResult decryptAes(int digest, int paddingType, byte[] data) {
        return decrypt(digest, EncryptType.AES.ordinal(), KeyType.EK.getId(), paddingType, data);
    }

    /**
     * Unlike getUniqueId, goes through vivoSecurityKeyOperate with operation 7, key type 0 and no
     * data, and sends the caller's identity.
     */
    @Override
    public final VivoSecurityKeyResult fetchUniqueId(int digest) {
        String signatureKey = getSignatureKey();
        String signatureName = getCallerName();
        return invokeOperate(digest, OperateType.GET_UNIQUE_ID.ordinal(), 0,
                0, signatureName, 0, signatureKey, null);
    }
}
