/*
 * Keeps an AES-128 data key and a 12-byte GCM IV, wrapped by an AES/GCM key that the Android
 * keystore holds under a caller-chosen alias. The one-argument constructor draws a fresh IV and
 * key, and encrypt wraps their 28-byte concatenation into a Base64 string kept in encodedData. The
 * two-argument constructor takes such a string back through decrypt and splits it into secretKey
 * and gcmSpec. Both paths reach the keystore only through getOrCreateKey, which loads the shared
 * static KeyStore once and creates the alias key on first use. isValid reports whether unwrapping
 * gave a usable key and spec.
 */
package com.vivo.analytics.core.utils;

import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.text.TextUtils;
import android.util.Base64;

import androidx.annotation.RequiresApi;

import com.vivo.analytics.internal.log.Logger;

import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

@RequiresApi(api = Build.VERSION_CODES.M)
public class KeyStoreCipher{
    private static final String TAG = "KeySpec";
    private static volatile KeyStore keyStore;
    private static final byte[] LOCK = new byte[1];
    public static final String PROVIDER = "AndroidKeyStore";
    public static final String TRANSFORMATION = "AES/GCM/NoPadding";
    public static final String ALGORITHM = "AES";
    /**
     * ISO8859-1 maps each byte 0–255 to exactly one char and back, so the 28 raw bytes survive the
     * trip through a String unchanged.
     */
    public static final String CHARSET_NAME = "ISO8859-1";
    public static final int KEY_LENGTH = 16;
    public static final int IV_LENGTH = 12;
    /**
     * A 128-bit tag means every GCM ciphertext here is 16 bytes longer than its plaintext.
     */
    public static final int TAG_LENGTH_BITS = 128;

    public final String alias;
    public final String encodedData;
    public final SecretKey secretKey;
    public final GCMParameterSpec gcmSpec;

    /**
     * create cipher spec from an encoded spec
     * @param alias alias of key store
     * @param newSpec encoded spec
     */
    public KeyStoreCipher(String alias, String newSpec) throws Exception{
        // The fields are final, so each early return below must still assign secretKey and
        // gcmSpec; leaving them null is what makes isValid return false.
        this.alias = alias;
        encodedData = newSpec;
        String rawSpec = decrypt(alias, newSpec);
        if (rawSpec == null) {
            secretKey = null;
            gcmSpec = null;
            return;
        }
        byte[] byteSpec = rawSpec.getBytes(CHARSET_NAME);
        // A payload of any length other than 12 + 16 = 28 bytes is rejected rather than split,
        // which leaves the instance invalid instead of throwing.
        if (byteSpec.length != IV_LENGTH + KEY_LENGTH) {
            secretKey = null;
            gcmSpec = null;
            return;
        }
        // split iv & secretSpec
        byte[] iv = new byte[IV_LENGTH]; //NEVER REUSE THIS IV WITH SAME KEY
        byte[] keySpec = new byte[KEY_LENGTH];
        // The layout mirrors encrypt: bytes 0–11 are the IV and bytes 12–27 the AES key, so a
        // 28-byte plaintext yields iv = [0..11] and key = [12..27].
        System.arraycopy(byteSpec, 0, iv, 0, IV_LENGTH);
        System.arraycopy(byteSpec, IV_LENGTH, keySpec, 0, KEY_LENGTH);
        // create secret key & cipher spec
        secretKey = new SecretKeySpec(keySpec, ALGORITHM);
        gcmSpec = new GCMParameterSpec(TAG_LENGTH_BITS, iv);

    }

    /**
     * decrypt an encoded spec with the key store key of alias
     * @param alias alias of key store
     * @param encodedStr Base64 of iv and encrypted spec
     * @return decrypted spec, null if encodedStr is empty
     */
    public static String decrypt(String alias, String encodedStr) throws Exception {
        long before = System.currentTimeMillis();
        String decryptedString = null;
        // Empty or null input skips the keystore entirely and yields null, which the constructor
        // turns into an invalid instance.
        if (!TextUtils.isEmpty(encodedStr)) {
            byte[] encodedBytes = Base64.decode(encodedStr, Base64.DEFAULT);
            System.currentTimeMillis();
            // The first 12 bytes are the IV the keystore chose when encrypting, and the rest is
            // ciphertext plus the 16-byte tag; for example, a 56-byte decoded value gives a
            // 12-byte IV and 44 bytes that decrypt to 28.
            byte[] iv = Arrays.copyOfRange(encodedBytes, 0, IV_LENGTH);
            byte[] encrypted = Arrays.copyOfRange(encodedBytes, IV_LENGTH, encodedBytes.length);
            // If the alias has no key yet, a new one is generated here, so data wrapped under a
            // different key fails GCM tag verification and doFinal throws.
            SecretKey secretKey = getOrCreateKey(alias);
            System.currentTimeMillis();
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            System.currentTimeMillis();
            cipher.init(Cipher.DECRYPT_MODE, secretKey, new GCMParameterSpec(TAG_LENGTH_BITS, iv));
            System.currentTimeMillis();
            byte[] decryptedBytes = cipher.doFinal(encrypted);
            decryptedString = new String(decryptedBytes);
            long now = System.currentTimeMillis();
            if (Logger.DEBUG) {
                Logger.warn(TAG, "decryptWithKeyStore decrypt time:" + (now - before));
            }
        }
        return decryptedString;
    }

    /**
     * create a new cipher spec with random iv and key
     * @param alias alias of key store
     */
    public KeyStoreCipher(String alias) throws Exception {
        // Later decryption must pass this same alias, because only that keystore entry can unwrap
        // the random material.
        this.alias = alias;
        SecureRandom random = new SecureRandom();
        byte[] iv = new byte[IV_LENGTH];
        random.nextBytes(iv);
        byte[] keyBytes = new byte[KEY_LENGTH];
        random.nextBytes(keyBytes);

        // The IV and key are generated before wrapping, so secretKey and gcmSpec hold exactly what
        // encodedData encrypts.
        encodedData = encrypt(alias, iv, keyBytes);
        secretKey = new SecretKeySpec(keyBytes, ALGORITHM);
        gcmSpec = new GCMParameterSpec(TAG_LENGTH_BITS, iv);
    }

    /**
     * get a secretKey of alias, if not exists, create the secretKey
     * @param alias alias of key store
     * @return secret key from keystore
     */
    public static SecretKey getOrCreateKey(String alias) throws Exception {
        SecretKey secretKey = null;
        // Double-checked locking: the volatile field lets later callers skip LOCK once the
        // keystore is loaded, and the recheck inside LOCK stops two threads from both loading it.
        if (keyStore == null) {
            synchronized (LOCK) {
                if (keyStore == null) {
                    KeyStore loaded = KeyStore.getInstance(PROVIDER);
                    loaded.load(null);
                    keyStore = loaded;
                }
            }
        }
        if (keyStore == null) {
            return secretKey;
        }

        // Lookup and generation share one lock, so two threads asking for a missing alias cannot
        // both generate a key, with the second replacing the first.
        synchronized (LOCK) {
            if (keyStore.containsAlias(alias)) {
                KeyStore.ProtectionParameter protectionParam = new KeyStore.PasswordProtection(null);
                KeyStore.SecretKeyEntry secretKeyEntry = (KeyStore.SecretKeyEntry)
                        keyStore.getEntry(alias, protectionParam);
                secretKey = secretKeyEntry.getSecretKey();
            } else {
                KeyGenerator keyGenerator =
                        KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, PROVIDER);
                // The key allows only GCM without padding, matching TRANSFORMATION. Under keystore
                // defaults randomized encryption is required, so encryption must let the keystore
                // pick the IV.
                KeyGenParameterSpec keyGenParameterSpec = new KeyGenParameterSpec.Builder(alias,
                        KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                        .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                        .build();
                keyGenerator.init(keyGenParameterSpec);
                secretKey = keyGenerator.generateKey();
            }
        }
        return secretKey;
    }

    /**
     * 加密，1.生成密钥，2.进行加密
     *
     * @param alias alias of key storage
     * @return encoded spec
     */
    public static String encrypt(String alias, byte[] iv, byte[] keyBytes) throws Exception {
        long before = System.currentTimeMillis();
        // Packs the IV and then the key into 28 bytes, the exact layout the two-argument
        // constructor splits.
        byte[] byteForEncode = new byte[IV_LENGTH + KEY_LENGTH];
        System.arraycopy(iv, 0, byteForEncode, 0, IV_LENGTH);
        System.arraycopy(keyBytes, 0, byteForEncode, IV_LENGTH, KEY_LENGTH);
        String needEncode = new String(byteForEncode, CHARSET_NAME);
        if (!TextUtils.isEmpty(needEncode)) {
            SecretKey secretKey = getOrCreateKey(alias);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            if (secretKey == null) {
                Logger.warn(TAG, "encrypt fail, secretKey is NULL! ");
            } else {
                // No IV is passed, so the keystore generates one; it is read back with getIV and
                // stored in front of the ciphertext so decrypt can rebuild the GCMParameterSpec.
                cipher.init(Cipher.ENCRYPT_MODE, secretKey);
                System.currentTimeMillis();
                byte[] encrypt = cipher.doFinal(needEncode.getBytes());
                // The result is 12 + 28 + 16 = 56 bytes before Base64.
                byte[] result = new byte[encrypt.length + IV_LENGTH];
                System.currentTimeMillis();
                System.arraycopy(cipher.getIV(), 0, result, 0, IV_LENGTH);
                System.arraycopy(encrypt, 0, result, IV_LENGTH, encrypt.length);
                needEncode = Base64.encodeToString(result, Base64.DEFAULT);
                long now = System.currentTimeMillis();
                if (Logger.DEBUG) {
                    Logger.warn(TAG, "encryptWithKeyStore encrypt time:" + (now - before) + ", result:" + needEncode);
                }
            }
        } else {
            needEncode = Base64.encodeToString(needEncode.getBytes(), Base64.DEFAULT);
        }
        return needEncode;
    }

    public boolean isValid() {
        return (secretKey != null && gcmSpec != null);
    }
}
