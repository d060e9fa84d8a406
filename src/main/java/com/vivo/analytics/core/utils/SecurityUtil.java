/*
 * Wraps an external cipher class, loaded by reflection and called to AES-encrypt byte arrays and
 * AES-decrypt strings. init records the package holding that class and tries to build the single
 * shared instance; if no package was set, the class is loaded from the caller's own class loader.
 * The instance and the two looked-up methods sit in static fields shared by all callers. Failures
 * while encrypting or decrypting surface as UnsupportedException naming the cipher method.
 */
package com.vivo.analytics.core.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.vivo.analytics.internal.log.Logger;
import com.vivo.analytics.core.exception.UnsupportedException;

import java.lang.reflect.Method;

/**
 * 安全加密库
 */
public class SecurityUtil {
    private static final String TAG = "SecurityUtil";

    private static String cipherPackage;            // 安全加密库包名
    /**
     * Holds "Unknown" until a load succeeds in reading the class's version.
     */
    private static String cipherVersion = "Unknown";// 安全加密库版本
    private static Class cipherClass;
    /**
     * Volatile so that the unlocked null check in getCipherInstance sees a fully published
     * instance.
     */
    private static volatile Object cipherInstance;

    private static Method aesDecryptMethod;
    private static Method aesEncryptMethod;

    private static final byte[] lock = new byte[0];

    public static byte[] aesEncrypt(Context context, byte[] binary) throws UnsupportedException {
        // A null input is returned unchanged, without loading the cipher.
        if (binary != null) {
            try {
                // The method is looked up once and reused; a lookup failure is caught below and
                // rethrown as UnsupportedException for aesEncryptBinary.
                if (aesEncryptMethod == null) {
                    aesEncryptMethod = findCipherMethod(context, "aesEncryptBinary", byte[].class);
                }
                if (aesEncryptMethod != null) {
                    binary = (byte[]) aesEncryptMethod.invoke(getCipherInstance(context), binary);
                    if (Logger.DEBUG) {
                        Logger.debug(TAG, "VivoSecurityCipher.aesEncryptBinary Success!");
                    }
                }
            } catch (Exception e) {
                Logger.error(TAG, "Exception when aesEncryptBinary. ", e);
                throw new UnsupportedException("aesEncryptBinary");
            }
        }
        return binary;
    }

    public static void init(Context context, String pkgName) {
        cipherPackage = pkgName;
        try {
            getCipherInstance(context);
        } catch (Exception e) {
            Logger.error(TAG, "Exception when SecurityUtil.init ", e);
        }
    }

    public static String aesDecrypt(Context context, String cipher) throws UnsupportedException {
        // This follows the same lazy lookup and error wrapping as aesEncrypt; a null input is
        // returned as is.
        if (cipher != null) {
            try {
                if (aesDecryptMethod == null) {
                    aesDecryptMethod = findCipherMethod(context, "aesDecryptString", String.class);
                }
                if (aesDecryptMethod != null) {
                    cipher = (String) aesDecryptMethod.invoke(getCipherInstance(context), cipher);
                    if (Logger.DEBUG) {
                        Logger.debug(TAG, "VivoSecurityCipher.aesDecryptString Success!");
                    }
                }
            } catch (Exception e) {
                Logger.error(TAG, "Exception when aesDecryptString. ", e);
                throw new UnsupportedException("aesDecryptString");
            }
        }
        return cipher;
    }

    /**
     * 安全加密库对应版本
     */
    public static String getCipherVersion() throws UnsupportedException {
        return cipherVersion;
    }

    private static Method findCipherMethod(Context context, String name, Class paramClass) {
        try {
            Object instance = getCipherInstance(context);
            // getMethod finds only public methods, inherited ones included, that take exactly the
            // given parameter type.
            return instance != null ? instance.getClass().getMethod(name, paramClass) : null;
        } catch (Exception e) {
            throw new UnsupportedException(name);
        }
    }

    /**
     * 安全加密库实例
     */
    private static Object getCipherInstance(Context context) {
        // Double-checked: the outer check avoids locking once the instance is loaded, and the
        // inner check stops two threads from both building it.
        if (cipherInstance == null) {
            synchronized (lock) {
                if (cipherInstance == null) {
                    try {
                        if (!TextUtils.isEmpty(cipherPackage)) {
                            // The package is accepted only if it is a system app or is signed to
                            // match this app. Otherwise the SecurityException is caught below and
                            // reported as UnsupportedException.
                            if (!isTrustedCipherPackage(context, cipherPackage)) {
                                throw new SecurityException("untrusted cipher package " + cipherPackage);
                            }
                            // CONTEXT_INCLUDE_CODE gives a context whose class loader can load
                            // that package's code; this context is also what the cipher
                            // constructor receives.
                            context = context.createPackageContext(cipherPackage, Context.CONTEXT_INCLUDE_CODE | Context.CONTEXT_IGNORE_SECURITY);
                        }
                        Class<?> loadedClass = context.getClassLoader().loadClass("com.vivo.security.SecurityCipher");

                        // The version is read before the constructor runs, so it can change even
                        // when construction then fails.
                        cipherVersion = (String) loadedClass.getMethod("getVersion").invoke(null);
                        if (Logger.DEBUG) {
                            Logger.debug(TAG, "load Class VivoSecurityCipher Success, version:" + cipherVersion);
                        }

                        cipherInstance = loadedClass.getConstructor(Context.class).newInstance(context);
                    } catch (Exception e) {
                        Logger.error(TAG, "Exception when getVivoSecurityCipherObj. ", e);
                        throw new UnsupportedException("VivoSecurityCipher.Constructor");
                    }
                }
            }
        }
        return cipherInstance;
    }

    private static boolean isTrustedCipherPackage(Context context, String pkgName) throws PackageManager.NameNotFoundException {
        PackageManager pm = context.getPackageManager();
        // Throws NameNotFoundException if the package is not installed, which the caller turns
        // into UnsupportedException.
        ApplicationInfo info = pm.getApplicationInfo(pkgName, 0);
        return (info.flags & ApplicationInfo.FLAG_SYSTEM) != 0
                || pm.checkSignatures(context.getPackageName(), pkgName) == PackageManager.SIGNATURE_MATCH;
    }
}
