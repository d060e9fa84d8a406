/*
 * Exposes static entry points that pass straight through to SecKeyLibrary, plus helpers that wrap
 * ByteEncoder calls and turn any Throwable into a log line and a null or empty result. Class
 * loading starts a background thread that logs where libvivoseckey.so was found. If starting that
 * thread throws, isLoadSoOK is set to false.
 */
package com.vivo.seckeysdk.utils;

import security.key.ByteEncoder;
import security.key.SecurityKeyReporter;
import security.key.SecurityLog;

import android.content.Context;
import android.content.pm.Signature;
import android.text.TextUtils;

import java.io.File;

import nativestub.SecKeyLibrary;

public class SDKCipherNative {
    public static boolean isLoadSoOK = true;
    public static boolean initClass = false;

    public enum EncryptType {
        NONE, AES, RSA, AES_FIXED, END
    }

    public enum OperateType {
        NONE, ENCRYPT, DECRYPT, SIGN, VERIFY, UPDATE, UPDATE_WITH_NAME, GET_UNIQUE_ID, WRITE_SFS, READ_SFS, END
    }

    public static boolean init(Context context) {
        return SecKeyLibrary.init(context);
    }

    public static NativeResponse execute(NativeRequest nativeRequest) {
        return SecKeyLibrary.execute(nativeRequest);
    }

    public static boolean notice() {
        return SecKeyLibrary.notice();
    }

    static {
        try {
            startGetSoLoadInfoThread();
            isLoadSoOK = true;
        } catch ( Throwable e) {
            isLoadSoOK = false;
            SecurityLog.error("SecurityKey","Error: " + e.getMessage(), e);
            ByteEncoder.reportLoadError(e.getMessage());
            // Only starting the info thread can fail here. The error is rethrown if the first
            // library file found is under 100KB; otherwise it is swallowed and isLoadSoOK stays
            // false.
            String[] soPaths = ByteEncoder.findSoPaths();
            if(soPaths != null) {
                for (String soPath : soPaths) {
                    File file = new File(soPath, "libvivoseckey.so");
                    if (file.exists()) {
                        if (file.length()<(100*1024)) {
                            //少于100K，警告日志
                            SecurityLog.error("SecurityKey","found libvivoseckey.so < 100KB, please check! so_sha256=" + ByteEncoder.sha256(file) + ",fileLen=" + file.length() + ",soFile=" + file.getAbsolutePath());
                            // A throw from a static initializer fails class initialization, so
                            // this class cannot be used afterwards in this process.
                            throw e;
                        }
                        // Only the first existing file is checked; later paths are not examined.
                        break;
                    }
                }
            }
        }
    }

    /**
     * Failures are logged and ignored, so callers never see an exception from this report.
     */
    public static void cData(final Context context, final int sdkType) {
        try {
            SecurityKeyReporter.report(context, 7, 99, 21320, sdkType);
            SecurityLog.info("SecurityKey","java cData end");
        } catch (Throwable e) {
            SecurityLog.error("SecurityKey","Error: " + e.getMessage(), e);
        }
    }

    /**
     * Returns null unless the path is non-empty, ends with ".apk" and exists; errors from reading
     * the signatures also give null.
     */
    public static Signature[] collectCert(String path) {
        try {
            if(!TextUtils.isEmpty(path) && path.endsWith(".apk")) {
                File originFile = new File(path);
                if(originFile.exists()) {
                    return ByteEncoder.collectSignatures(path);
                }
            }
            return null;
        } catch (Throwable e) {
            SecurityLog.error("SecurityKey","Error: " + e.getMessage(), e);
            return null;
        }
    }

    /**
     * Returns an empty string for a null context, an empty path, a missing file or any error.
     */
    public static String getSubstrateEntry(Context context, String targetSo) {
        try {
            if(!TextUtils.isEmpty(targetSo) && context != null) {
                File originFile = new File(targetSo);
                if(originFile.exists()) {
                    return ByteEncoder.readSubstrateEntry(context, targetSo);
                }
            }
            return "";
        } catch (Throwable e) {
            SecurityLog.error("SecurityKey","Error: " + e.getMessage(), e);
            return "";
        }
    }


    // Logs where libvivoseckey.so is found, on a background thread.
    private static void startGetSoLoadInfoThread() {
        // Unlike the static block, each path is trimmed here; the loop logs each missing file and
        // stops at the first one that exists.
        Thread info = new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    String[] soPaths = ByteEncoder.findSoPaths();
                    if(soPaths != null) {
                        for (String soPath : soPaths) {
                            File file = new File(soPath.trim(), "libvivoseckey.so");
                            if (file.exists()) {
                                SecurityLog.info("SecurityKey","so_sha256=" + ByteEncoder.sha256(file) + ",len=" + file.length() + ",soFile=" + file.getAbsolutePath());
                                break;
                            }
                            SecurityLog.info("SecurityKey", "soFile=" + file.getAbsolutePath() + " not exist");
                        }
                    }
                } catch (Throwable e) {
                    SecurityLog.error("SecurityKey","Error: " + e.getMessage(), e);
                }
            }
        });

        // start returns at once, so the static block's try can only see failures in creating or
        // starting the thread, not in the logging itself.
        info.start();
    }
}
