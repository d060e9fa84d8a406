package com.vivo.security.jni;

import android.content.Context;
import android.util.Base64;

import com.vivo.security.MobileAgentManager;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import nativestub.InstallKeyStore;

/**
 * Stand-in for the security SDK's native cryptor library, which cannot be had here. Its keys (an
 * AES key per length and an RSA-1024 pair) are made for this install and kept in the files folder
 * of the context the SDK was initialised with. AES output is the random IV followed by AES-CBC
 * data. The app-signature check compares against a certificate that only the native library
 * holds, so no app passes it here.
 */
public final class SecurityCryptor {
    private static InstallKeyStore store;

    private SecurityCryptor() {
    }

    private static synchronized InstallKeyStore store() {
        if (store == null) {
            Context context = MobileAgentManager.getInstance().getContext();
            if (context == null) {
                throw new IllegalStateException("security sdk not initialised");
            }
            store = new InstallKeyStore(context, "security_cryptor.keys");
        }
        return store;
    }

    public static byte[] nativeAesEncrypt(byte[] data, int bits) throws GeneralSecurityException {
        return nativeAesEncrypt(data, store().secret("aes" + bits, bits / 8), bits);
    }

    public static byte[] nativeAesDecrypt(byte[] data, int bits) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(store().secret("aes" + bits, bits / 8), "AES"),
                new IvParameterSpec(data, 0, 16));
        return cipher.doFinal(data, 16, data.length - 16);
    }

    /** AES with the caller's key; the key length decides AES-128 or AES-256. */
    public static byte[] nativeAesEncrypt(byte[] data, byte[] key, int bits) throws GeneralSecurityException {
        byte[] iv = new byte[16];
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        byte[] body = cipher.doFinal(data);
        byte[] out = new byte[16 + body.length];
        System.arraycopy(iv, 0, out, 0, 16);
        System.arraycopy(body, 0, out, 16, body.length);
        return out;
    }

    public static byte[] nativeBase64Encrypt(byte[] data) {
        return Base64.encode(data, Base64.NO_WRAP);
    }

    public static byte[] nativeBase64Decrypt(byte[] data) {
        return Base64.decode(data, Base64.DEFAULT);
    }

    /** X.509 form of the RSA-1024 public key. */
    public static byte[] nativeGetRsaPublicKey() {
        return store().rsa("rsa1024", 1024).getPublic().getEncoded();
    }

    /** PKCS#8 form of the RSA-1024 private key. */
    public static byte[] nativeGetRsaPrivateKey() {
        return store().rsa("rsa1024", 1024).getPrivate().getEncoded();
    }

    public static boolean nativeCheckSignatures() {
        return false;
    }

    /** 0 is PKCS#1 v1.5 padding, 1 OAEP. */
    public static Cipher getCipher(int padding) throws GeneralSecurityException {
        return Cipher.getInstance(padding == 1 ? "RSA/ECB/OAEPWithSHA-1AndMGF1Padding" : "RSA/ECB/PKCS1Padding");
    }
}
