package nativestub;

import android.content.Context;
import android.util.Base64;

import com.vivo.seckeysdk.SecurityKeyCipher;
import com.vivo.seckeysdk.utils.NativeRequest;
import com.vivo.seckeysdk.utils.NativeResponse;
import com.vivo.seckeysdk.utils.ProtocolPackage;
import com.vivo.seckeysdk.utils.SDKCipherNative.EncryptType;
import com.vivo.seckeysdk.utils.SDKCipherNative.OperateType;
import com.vivo.seckeysdk.utils.SecurityKeyException;

import securitykey.UrlParamUtil;
import securitykey.VivoBase64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.Signature;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for libvivoseckey.so, the native half of the key-cipher SDK, which cannot be had here;
 * SDKCipherNative hands its native calls on to it. It holds version 1 of each key, made for this
 * install (InstallKeyStore): an AES-256 key with a fixed IV (AES-CBC, so equal input gives equal
 * output, as the fast signature check needs), a second AES key used with the caller's random IV
 * (the fixed-key cipher), and an RSA-2048 pair for encryption (PKCS#1) and signatures
 * (SHA256withRSA). readParams and writeResponse are the wallet server's side of these keys.
 */
public final class SecKeyLibrary {
    /** Versions of the EK (bits 0-7), SK (bits 8-15) and VK (bits 16-23) keys held. */
    private static final int KEY_VERSIONS = 0x010101;
    private static final int ERR_INPUT = 102;
    private static final int ERR_VERIFY = 143;
    private static final int ERR_KEY_VERSION = 153;
    private static final int ERR_CIPHER = 1000;

    private static InstallKeyStore store;
    private static String packageName;

    private SecKeyLibrary() {
    }

    public static synchronized boolean init(Context context) {
        store = new InstallKeyStore(context, "vivoseckey.keys");
        packageName = context.getPackageName();
        return true;
    }

    public static boolean notice() {
        return true;
    }

    public static synchronized NativeResponse execute(NativeRequest request) {
        NativeResponse response = new NativeResponse();
        try {
            response.setOutput(run(request, response));
        } catch (GeneralSecurityException | RuntimeException e) {
            response.setErr(ERR_CIPHER);
        }
        return response;
    }

    private static byte[] run(NativeRequest request, NativeResponse response) throws GeneralSecurityException {
        OperateType op = OperateType.values()[request.getOperateType()];
        EncryptType type = EncryptType.values()[request.getEncryptType()];
        byte[] data = request.getData();
        if (op == OperateType.GET_UNIQUE_ID) {
            response.setKeyVersion(KEY_VERSIONS);
            response.setPubicKeyHash(MessageDigest.getInstance("SHA-256").digest(store.rsa("rsa1", 2048).getPublic().getEncoded()));
            return null;
        }
        if (data == null || data.length == 0) {
            response.setErr(ERR_INPUT);
            return null;
        }
        if (type != EncryptType.AES_FIXED && request.getKeyVersion() != 1) {
            response.setErr(ERR_KEY_VERSION);
            return null;
        }
        response.setKeyVersion(request.getKeyVersion());
        KeyPair rsa = type == EncryptType.AES || type == EncryptType.AES_FIXED ? null : store.rsa("rsa1", 2048);
        int mode = op == OperateType.ENCRYPT ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE;
        switch (op) {
            case ENCRYPT:
            case DECRYPT:
                if (type == EncryptType.AES) {
                    return aes(mode, store.secret("ek1", 32), store.secret("ek1.iv", 16), data, 0);
                } else if (type == EncryptType.AES_FIXED) {
                    // The data starts with the 16 random bytes that serve as the IV.
                    if (data.length < 16) {
                        response.setErr(ERR_INPUT);
                        return null;
                    }
                    byte[] iv = new byte[16];
                    System.arraycopy(data, 0, iv, 0, 16);
                    return aes(mode, store.secret("fixed", 32), iv, data, 16);
                } else if (type == EncryptType.RSA) {
                    Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                    cipher.init(mode, mode == Cipher.ENCRYPT_MODE ? rsa.getPublic() : rsa.getPrivate());
                    return cipher.doFinal(data);
                }
                break;
            case SIGN: {
                Signature signature = Signature.getInstance("SHA256withRSA");
                signature.initSign(rsa.getPrivate());
                signature.update(data);
                return signature.sign();
            }
            case VERIFY: {
                // The data is the message followed by its 256-byte signature.
                if (data.length <= 256) {
                    response.setErr(ERR_INPUT);
                    return null;
                }
                Signature signature = Signature.getInstance("SHA256withRSA");
                signature.initVerify(rsa.getPublic());
                signature.update(data, 0, data.length - 256);
                if (!signature.verify(data, data.length - 256, 256)) {
                    response.setErr(ERR_VERIFY);
                }
                return null;
            }
            default:
                break;
        }
        response.setErr(ERR_CIPHER);
        return null;
    }

    private static byte[] aes(int mode, byte[] key, byte[] iv, byte[] data, int offset) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        return cipher.doFinal(data, offset, data.length - offset);
    }

    /** Server side: the parameters inside a jvq_param value that toSecurityMapV2 made. */
    public static Map<String, String> readParams(String jvqParam) throws SecurityKeyException {
        ProtocolPackage pkg = ProtocolPackage.buildProtocolPackage(Base64.decode(jvqParam, SecurityKeyCipher.BASE64_FLAG));
        byte[] query = aesOnServer(OperateType.DECRYPT, pkg.getKeyVersion(), pkg.getData());
        return UrlParamUtil.parseQuery("?" + new String(query, StandardCharsets.UTF_8));
    }

    /** Server side: a response body, encrypted as the app's decryptResponse reads it. */
    public static String writeResponse(String body) throws SecurityKeyException {
        byte[] cipherData = aesOnServer(OperateType.ENCRYPT, 1, body.getBytes(StandardCharsets.UTF_8));
        return VivoBase64.encode(new ProtocolPackage("jnisgmain@" + packageName, 1,
                SecurityKeyCipher.PKGTYPE_AES_ENCRYPT, cipherData).getbytes());
    }

    private static byte[] aesOnServer(OperateType op, int keyVersion, byte[] data) throws SecurityKeyException {
        NativeRequest request = new NativeRequest();
        request.setOperateType(op.ordinal());
        request.setEncryptType(EncryptType.AES.ordinal());
        request.setKeyVersion(keyVersion);
        request.setData(data);
        NativeResponse response = execute(request);
        if (response.getErr() != 0) {
            throw new SecurityKeyException(response.getErr());
        }
        return response.getOutput();
    }
}
