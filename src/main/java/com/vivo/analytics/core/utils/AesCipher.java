/*
 * Keeps one process-wide AES-GCM encryptor whose key comes from KeyStoreCipher and whose encoded
 * form is stored in a private SharedPreferences file, so later runs reuse the same key.
 * getInstance creates the instance once under a lock, and createInstance either restores the key
 * from preferences or makes and saves a new one. encrypt returns Base64 of a random nonce followed
 * by the GCM output. decrypt reads that layout first and falls back to the key's stored GCM
 * parameters. Crypto failures are logged, reported through ExceptionReporter with the suffix, and
 * rethrown.
 */
package com.vivo.analytics.core.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import com.vivo.analytics.internal.log.Logger;
import com.vivo.analytics.base.report.ExceptionReporter;
import com.vivo.analytics.core.exception.CipherException;
import com.vivo.analytics.core.exception.FileException;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

public class AesCipher {
    private static final String logTag = "AESCipher";
    private static final String seckeyPrefix = "analytics_cipher_seckey";
    public static final String keyAlias = "v_dataanalytics_key_alias_common";
    private static final String encryptedKeyPref = "enc-dec-cip-sec-k";
    /**
     * Monitor held only while getInstance creates the shared instance.
     */
    private static final byte[] lock = new byte[1];
    /**
     * Volatile so that a thread skipping the lock in getInstance sees a fully built object; it
     * stays null while creation throws or returns null.
     */
    private static volatile AesCipher instance = null;
    private final Context context;
    private final String suffix;
    /**
     * Key holder from KeyStoreCipher, which may be invalid, so decrypt and any encrypt of
     * non-empty text check isValid first and throw CipherException otherwise.
     */
    private final KeyStoreCipher keySpec;

    private AesCipher(Context context, String suffix, KeyStoreCipher keySpec) {
        this.context = context;
        this.suffix = suffix;
        this.keySpec = keySpec;
    }

    /**
     * Builds the preferences name from the prefix and suffix: suffix "abc" gives
     * "analytics_cipher_seckey-abc", while a null or empty suffix uses the prefix alone. Returns
     * null, after reporting a FileException, when no preferences file can be obtained.
     */
    private static AesCipher createInstance(@NonNull Context context, String suffix) throws Exception {
        Logger.info(logTag, "newInstance.");
        StringBuilder sb = new StringBuilder(seckeyPrefix);
        if (!TextUtils.isEmpty(suffix)) {
            sb.append("-")
                    .append(suffix);
        }
        String prefName = sb.toString();
        SharedPreferences sp = FbeUtil.getSharedPreferences(context, prefName, Context.MODE_PRIVATE);
        // A null result gets one more attempt with the same arguments before the file is treated
        // as unavailable.
        if (sp == null) {
            sp = FbeUtil.getSharedPreferences(context, prefName, Context.MODE_PRIVATE);
        }
        if (null != sp) {
            String encryptedKey = sp.getString(encryptedKeyPref, null);
            Logger.info(logTag, "read encryptedKey, empty: " + TextUtils.isEmpty(encryptedKey));
            Exception exception = null;
            try {
                KeyStoreCipher keySpec = null;
                // A stored string is handed back to KeyStoreCipher to restore the key; if that
                // throws, the failure is reported and a fresh key is made below instead.
                if (!TextUtils.isEmpty(encryptedKey)) {
                    try {
                        keySpec = new KeyStoreCipher(keyAlias, encryptedKey);
                    } catch (Exception e) {
                        ExceptionReporter.report(context, suffix, "cipher", e);
                        Logger.error(logTag, "decodeEncryptedKey Exception: ", e);
                    }
                }
                if (null == keySpec) {
                    keySpec = new KeyStoreCipher(keyAlias);
                    // Only a valid new key is persisted; commit writes synchronously and returns
                    // whether it succeeded, which is only logged. An invalid key is still wrapped,
                    // giving an instance whose crypto calls throw CipherException.
                    if (keySpec.isValid()) {
                        String updateKey = keySpec.encodedData;
                        boolean ret = sp.edit().putString(encryptedKeyPref, updateKey)
                                .commit();
                        if (Logger.DEBUG) {
                            Logger.debug(logTag, "commit new encryptedKey, success:" + ret);
                        }
                    }
                }
                return new AesCipher(context, suffix, keySpec);
            } catch (Exception e) {
                // Failures while making the fresh key or writing preferences end here; the finally
                // block reports and rethrows the same exception, so the caller sees it and no
                // instance is stored.
                exception = e;
                Logger.error(logTag, "AesCipher newInstance Exception: ", e);
            } finally {
                if (null != exception) {
                    ExceptionReporter.report(context, suffix, "cipher", exception);
                    throw exception;
                }
            }
        } else {
            // Returning null leaves the shared instance unset, so the next getInstance call tries
            // again.
            ExceptionReporter.report(context, suffix, "cipher", new FileException(prefName));
        }
        return null;
    }

    public String getEncryptedKey() {
        // Null whenever isKeyValid is false.
        return isKeyValid() ? keySpec.encodedData : null;
    }

    /**
     * The context and suffix matter only for the call that first creates the instance; once it is
     * set, every call returns it whatever arguments are passed. Exceptions from createInstance
     * pass through and leave the instance null.
     */
    public static AesCipher getInstance(Context context, String suffix) throws Exception {
        if (null == instance) {
            synchronized (lock) {
                if (null == instance) {
                    instance = createInstance(context, suffix);
                }
            }
        }
        return instance;
    }

    public String decrypt(String text) throws Exception {
        long ts = System.currentTimeMillis();
        // Base64 decoding runs before the key check, so malformed input fails with
        // IllegalArgumentException even when the key is valid.
        byte[] oraText = Base64.decode(text, Base64.DEFAULT);
        if (null != keySpec && keySpec.isValid()) {
            byte[] decryptedText = doDecrypt(keySpec.secretKey, oraText);
            // Bytes become a String with the platform default charset, the same one encrypt uses
            // for getBytes.
            String decStr = new String(decryptedText);
            Logger.info(logTag, "decrypt time:" + (System.currentTimeMillis() - ts));
            return decStr;
        }
        Logger.info(logTag, "None Valid KeySpe!");
        throw new CipherException("None Valid KeySpe!");
    }

    /**
     * Tries the nonce-prefixed layout first: the leading IV_LENGTH bytes form the GCM parameters
     * and the rest is ciphertext plus tag. A GeneralSecurityException there, such as a tag
     * mismatch on older text, switches to the key's stored parameters over the whole input.
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    private byte[] doDecrypt(SecretKey key, byte[] cipherText) throws Exception {
        Exception exception = null;
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            if (null != keySpec) {
                // A message starts with its own nonce. Text written before that has none and was
                // sealed with the key's stored nonce.
                try {
                    cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(
                            KeyStoreCipher.TAG_LENGTH_BITS, cipherText, 0, KeyStoreCipher.IV_LENGTH));
                    return cipher.doFinal(cipherText, KeyStoreCipher.IV_LENGTH,
                            cipherText.length - KeyStoreCipher.IV_LENGTH);
                } catch (GeneralSecurityException e) {
                    // The retry re-initialises the same Cipher, and the doFinal below then reads
                    // every byte, prefix included, as ciphertext.
                    cipher.init(Cipher.DECRYPT_MODE, key, keySpec.gcmSpec);
                }
            }
            return cipher.doFinal(cipherText);
        } catch (Exception e) {
            // If the first attempt failed, its exception was swallowed, so the one logged,
            // reported and rethrown here comes from the fallback.
            exception = e;
            Logger.error(logTag, "decrypt Exception: ", e);
            ExceptionReporter.report(context, suffix, "cipher", e);
            throw e;
        } finally {
            if (null != exception) {
                throw exception;
            }
        }
    }

    /**
     * Null or empty text returns null without touching the key; otherwise a missing or invalid key
     * throws CipherException. For 5 bytes of text, the decoded output holds IV_LENGTH + 5 +
     * TAG_LENGTH_BITS/8 bytes, because GCM appends the tag to the ciphertext.
     */
    public String encrypt(String text) throws Exception {
        long ts = System.currentTimeMillis();
        String encStr = null;
        if (!TextUtils.isEmpty(text)) {
            byte[] oraText = text.getBytes();
            if (null != keySpec && keySpec.isValid()) {
                Exception exception = null;
                try {
                    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                    // Each message gets a random nonce of its own, written in front of it.
                    byte[] nonce = new byte[KeyStoreCipher.IV_LENGTH];
                    new SecureRandom().nextBytes(nonce);
                    cipher.init(Cipher.ENCRYPT_MODE, keySpec.secretKey,
                            new GCMParameterSpec(KeyStoreCipher.TAG_LENGTH_BITS, nonce));
                    byte[] sealed = cipher.doFinal(oraText);
                    // copyOf keeps the nonce and zero-fills the tail, which arraycopy then
                    // overwrites with the sealed bytes.
                    byte[] message = Arrays.copyOf(nonce, nonce.length + sealed.length);
                    System.arraycopy(sealed, 0, message, nonce.length, sealed.length);
                    // The DEFAULT flag adds line breaks to long output; decrypt decodes with the
                    // same flag, which accepts them.
                    encStr = Base64.encodeToString(message, Base64.DEFAULT);
                } catch (Exception e) {
                    exception = e;
                    Logger.error(logTag, "encrypt Exception: ", e);
                    ExceptionReporter.report(context, suffix, "cipher", e);
                    throw e;
                } finally {
                    if (null != exception) {
                        throw exception;
                    }
                }
            } else {
                Logger.info(logTag, "None Valid KeySpe!");
                throw new CipherException("None Valid KeySpe!");
            }
        }
        Logger.info(logTag, "encrypt time:" + (System.currentTimeMillis() - ts));
        return encStr;
    }

    /**
     * The same test that encrypt and decrypt apply before using the key.
     */
    public boolean isKeyValid() {
        return null != keySpec && keySpec.isValid();
    }
}
