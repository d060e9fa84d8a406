/*
 * Resolves a device identifier through a chain of reflective telephony lookups, keeping the first
 * non-empty answer in a static field, and separately resolves a storage id from a platform
 * device-info class. The static initializer reads two system properties and probes multi-SIM
 * support once at class load. getImei uses those flags to pick which vendor lookup to try after
 * getFtImei comes back empty. The reflective helpers log the exceptions they catch and fall back
 * to an empty string, so getImei treats emptiness as "try the next source". When every source is
 * empty, getImei returns a fixed placeholder from getFakeImei instead, without caching it.
 */
package com.vivo.analytics.core.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.os.SystemProperties;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.vivo.analytics.aopannotation.EmptyMethod;
import com.vivo.analytics.aopannotation.TargetClass;
import com.vivo.analytics.internal.log.Logger;
import com.vivo.analytics.event.PrivacyHelper;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/******************************************************
 * 获取IMEI工具类
 ******************************************************/
@TargetClass
public final class ImeiUtils {

    // hide constructor
    private ImeiUtils() {

    }

    /**
     * Returns an empty string in privacy mode, otherwise one of two fixed placeholders chosen by
     * secondary. getImei returns it only after every real source came back empty.
     */
    public static String getFakeImei(boolean secondary) {
        return PrivacyHelper.isPrivacyMode() ? "" : secondary ? "100000000000010" : "100000000000000";
    }

    /**
     * Set once in the static block from whether the op-entry property contains "CTCC". When true,
     * getImei tries getCdmaImei before the generic TelephonyManager fallbacks.
     */
    private static final boolean IS_CTCC;
    /**
     * Only the static block changes this: "MTK" sets it true, "QCOM" sets it false, and any other
     * or missing value leaves it false. On multi-SIM devices it selects getMtkDeviceId over
     * getMSimDeviceId.
     */
    private static boolean IS_MTK = false;
    private static boolean IS_MULTI_SIM = false;
    /**
     * Filled lazily by getImei and never cleared. An empty value means not yet resolved, so an
     * unsuccessful lookup is repeated on every call.
     */
    private static String cachedImei = "";
    private static String cachedStorageId = "";
    private static final String TAG = "ImeiUtils";

    private static final int SDK_LOLLIPOP = 21;
    private static final int SDK_LOLLIPOP_MR1 = 22;
    private static final int SDK_MARSHMALLOW = 23;
    private static final int SDK_PIE = 28;

    private static final int BUFFER_SIZE = 1024;
    /**
     * Zero-length array used only as the monitor for the synchronized block in getStorageId.
     */
    private static final byte[] LOCK = new byte[0];

    static {
        // The default "no" makes IS_CTCC false when the property is unset.
        String s = SystemProperties.get("ro.vivo.op.entry", "no");
        IS_CTCC = s.contains("CTCC");
        String product_solution = SystemProperties.get("ro.vivo.product.solution", "");
        if ("QCOM".equals(product_solution)) {
            IS_MTK = false;
        } else if ("MTK".equals(product_solution)) {
            IS_MTK = true;
        }
        // Probed once here, so getImei does not repeat the reflective multi-SIM check on each
        // call.
        IS_MULTI_SIM = isMultiSimDevice();
        if (Logger.DEBUG) {
            Logger.debug(TAG, "isMtk " + IS_MTK + " isMulSimCard " + IS_MULTI_SIM);
        }
    }

    /**
     * Tries sources in order until one yields a non-empty string: getFtImei; then getCdmaImei if
     * IS_CTCC, or else a vendor multi-SIM lookup for slot 0; then TelephonyManager.getImei by
     * reflection; then getDeviceId. A cached non-empty value short-circuits all of this. The
     * secondary flag only picks which placeholder is returned when everything fails; the real
     * lookups always ask for the first slot.
     */
    @EmptyMethod
    public static String getImei(Context context, boolean secondary) {
        if (TextUtils.isEmpty(cachedImei)) {
            cachedImei = getFtImei(context);
            if (TextUtils.isEmpty(cachedImei)) {
                if (IS_CTCC) {
                    cachedImei = getCdmaImei();
                } else if (IS_MULTI_SIM) {
                    if (IS_MTK) {
                        cachedImei = getMtkDeviceId(0);
                    } else {
                        cachedImei = getMSimDeviceId(0);
                    }
                }
            }
            // Fetched even when a vendor path already filled cachedImei. The reflective and
            // getDeviceId steps below only run while cachedImei is still empty.
            TelephonyManager teleMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (TextUtils.isEmpty(cachedImei)) {
                // Stays -1 when getPhoneCount cannot be reflected or invoked, which routes control
                // to the no-argument getImei branch below.
                int phoneCount = -1;
                try {
                    Method getPhoneCount = teleMgr.getClass().getMethod("getPhoneCount");
                    boolean isAccessibleMethod = getPhoneCount.isAccessible();
                    getPhoneCount.setAccessible(true);
                    // The boxed result goes through String.valueOf and parseInt to become an int
                    // count.
                    phoneCount = Integer.parseInt(String.valueOf(getPhoneCount.invoke(teleMgr)));
                    getPhoneCount.setAccessible(isAccessibleMethod);
                } catch (InvocationTargetException | IllegalArgumentException | IllegalAccessException | NoSuchMethodException e) {
                    if (Logger.DEBUG) {
                        Logger.error(TAG, "serial-Num exception!", e);
                    } else {
                        Logger.error(TAG, "serial-Num exception! " + e.getMessage());
                    }
                }
                // A count of 0 or 1, or the -1 failure value, uses getImei(). A count of 2 or more
                // uses getImei(0) to ask for the first slot.
                if (phoneCount <= 1) {
                    try {
                        Method getImei = teleMgr.getClass().getMethod("getImei");
                        boolean isImeiMethodAccessible = getImei.isAccessible();
                        getImei.setAccessible(true);
                        cachedImei = (String) getImei.invoke(teleMgr);
                        getImei.setAccessible(isImeiMethodAccessible);
                    } catch (NoSuchMethodException | InvocationTargetException | IllegalArgumentException | IllegalAccessException e) {
                        if (Logger.DEBUG) {
                            Logger.error(TAG, "serial-Num exception!", e);
                        } else {
                            Logger.error(TAG, "serial-Num exception! " + e.getMessage());
                        }
                    }
                } else {
                    try {
                        Method getImei = teleMgr.getClass().getMethod("getImei", int.class);
                        boolean isImeiMethodAccessible = getImei.isAccessible();
                        getImei.setAccessible(true);
                        cachedImei = (String) getImei.invoke(teleMgr, 0);
                        getImei.setAccessible(isImeiMethodAccessible);
                    } catch (NoSuchMethodException | InvocationTargetException | IllegalArgumentException | IllegalAccessException e) {
                        if (Logger.DEBUG) {
                            Logger.error(TAG, "serial-Num exception!", e);
                        } else {
                            Logger.error(TAG, "serial-Num exception! " + e.getMessage());
                        }
                    }
                }
            }
            // Last real source. A SecurityException, as getDeviceId throws without the phone-state
            // permission, is logged and leaves cachedImei empty.
            if (TextUtils.isEmpty(cachedImei)) {
                try {
                    cachedImei = teleMgr.getDeviceId();
                    if (Logger.VERBOSE) {
                        Logger.debug(TAG, "serial-Num: " + cachedImei);
                    }
                } catch (SecurityException e) {
                    if (Logger.DEBUG) {
                        Logger.error(TAG, "serial-Num exception!", e);
                    } else {
                        Logger.error(TAG, "serial-Num exception! " + e.getMessage());
                    }
                }
            }
            // The placeholder is returned without being stored, so cachedImei stays empty and the
            // next call runs all the lookups again.
            if (TextUtils.isEmpty(cachedImei)) {
                return getFakeImei(secondary);
            }
        }
        return cachedImei;
    }
    /**
     * Checks the permission against this process's pid and uid. Any Throwable is logged and
     * treated as not granted.
     */
    private static boolean hasPermission(Context context, String permission) {
        try {
            return context.checkPermission(permission, android.os.Process.myPid(),
                    android.os.Process.myUid()) == PackageManager.PERMISSION_GRANTED;
        } catch (Throwable throwable) {
            if (Logger.DEBUG) {
                Logger.error(TAG, "check permission exception", throwable);
            } else {
                Logger.error(TAG, "check permission exception: " + throwable.getMessage());
            }
        }
        return false;
    }

    // max > 0: 读取开头max字节; max < 0: 读取末尾-max字节; max == 0: 读取全部
    private static String readTextFile(File file, int max, String ellipsis) {
        // Returns the decoded text, "" when nothing was read, or null when opening or reading
        // throws. Both streams are closed in the finally block.
        InputStream inputStream = null;
        BufferedInputStream bis = null;

        try {
            inputStream = new FileInputStream(file);
            bis = new BufferedInputStream(inputStream);
            long fileLength = file.length();
            byte[] buf = null;
            // Head mode, also used for max == 0 when the file reports a positive length. It does
            // one read into a buffer of max + 1 bytes, so an extra byte shows that the content ran
            // past max. Example: with a 10-byte file and max 4, if the read returns 5 bytes, the
            // first 4 bytes plus the ellipsis are returned.
            if (max > 0 || (fileLength > 0 && max == 0)) {
                // 设置最大值
                if (fileLength > 0 && (max == 0 || fileLength < max)) {
                    // Example: a 10-byte file with max 100 gives max 10 and an 11-byte buffer, so
                    // len 10 <= max and the whole text comes back without an ellipsis.
                    max = (int) fileLength;
                }
                buf = new byte[max + 1];
                int len = bis.read(buf);
                if (len <= 0) {
                    return "";
                } else if (len <= max) {
                    return new String(buf, 0, len);
                } else if (ellipsis == null) {
                    return new String(buf, 0, max);
                } else {
                    return new String(buf, 0, max) + ellipsis;
                }
            } else if (max < 0) {
                // 读取末尾
                int last = -max;
                // Tail mode keeps two buffers of -max bytes. lastBuf holds the latest full block
                // and buf takes the next read; they swap after each full read, so only the most
                // recent window survives.
                byte[] lastBuf = null;
                boolean full = false;
                while (true) {
                    boolean truncated = true;
                    // 缓冲区被复用时说明已读满过一轮
                    if (buf != null) {
                        // full is only set once a recycled buffer is read into, on the third pass
                        // or later. By then at least one earlier block has been discarded.
                        full = true;
                    }
                    if (buf == null) {
                        // 创建缓存buffer
                        buf = new byte[last];
                    }

                    int len = bis.read(buf);
                    // A short read marks the end of the file. Example: with max -4 and a 10-byte
                    // file read as 4, 4 and 2 bytes, lastBuf holds bytes 5–8 before the last read.
                    if (len != buf.length) {
                        if (lastBuf == null && len <= 0) return "";
                        else if (lastBuf == null) return new String(buf, 0, len);
                        else if (len > 0) {
                            // Shifting lastBuf left by len and appending the len new bytes keeps
                            // the final -max bytes. In the example above, bytes 7–8 are kept and
                            // 9–10 are appended, giving the ellipsis plus bytes 7–10.
                            System.arraycopy(lastBuf, len, lastBuf, 0, lastBuf.length - len);
                            System.arraycopy(buf, 0, lastBuf, lastBuf.length - len, len);
                        } else {
                            // When the file ends exactly on a block boundary, the last read
                            // returns -1. Example: an 8-byte file with max -4 gets the ellipsis
                            // because bytes 1–4 were dropped, while a 4-byte file gets none.
                            truncated = full;
                        }
                        if (ellipsis != null && truncated) {
                            return ellipsis + new String(lastBuf);
                        } else {
                            return new String(lastBuf);
                        }
                    }
                    // 交换
                    byte[] tmp = lastBuf;
                    lastBuf = buf;
                    buf = tmp;
                }
            } else {
                // Whole-file mode, used when max == 0 and the length is 0 or unknown. It reads
                // 1024-byte chunks, stops at the first read shorter than the buffer, and decodes
                // with the default charset.
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                buf = new byte[BUFFER_SIZE];
                int len = 0;
                do {
                    len = bis.read(buf);
                    if (len > 0) bos.write(buf, 0, len);
                } while (len == BUFFER_SIZE);
                return bos.toString();
            }
        } catch (Exception e) {
            if (Logger.DEBUG) {
                Logger.error(TAG, "readTextFile exception!", e);
            } else {
                Logger.error(TAG, "readTextFile exception! " + e.getMessage());
            }
            // Returning null rather than "" lets a caller tell a read failure from an empty file.
            return null;
        } finally {
            try {
                if (bis != null) bis.close();
                if (inputStream != null) inputStream.close();
            } catch (Exception e) {
                if (Logger.DEBUG) {
                    Logger.error(TAG, "readTextFile close exception!", e);
                } else {
                    Logger.error(TAG, "readTextFile close exception! " + e.getMessage());
                }
            }
        }
    }

    /**
     * Calls getDefault() and then isMultiSimEnabled() on TelephonyManager by reflection. Any
     * exception, including a missing method, makes the result false.
     */
    private static boolean isMultiSimDevice() {
        try {
            boolean isSimEnabled = false;
            Class<?> clazz = Class.forName("android.telephony.TelephonyManager");
            Method getMsim = clazz.getMethod("getDefault");
            Object result = null;
            if (getMsim != null) {
                result = getMsim.invoke(null);
            }

            Method getDevid = clazz.getMethod("isMultiSimEnabled");
            if (getDevid != null) {
                isSimEnabled = (Boolean) getDevid.invoke(result);
            }
            return isSimEnabled;

        } catch (Exception e) {
            if (Logger.DEBUG) {
                Logger.error(TAG, "isMultiSimEnabled exception!", e);
            } else {
                Logger.error(TAG, "isMultiSimEnabled exception! " + e.getMessage());
            }
        }
        return false;
    }

    /**
     * Asks the platform MSimTelephonyManager singleton for the device id of slot ethIndex; getImei
     * always passes 0. Returns "" when the class or method is absent or the call throws.
     */
    @EmptyMethod
    private static String getMSimDeviceId(int ethIndex) {
        try {
            Class<?> clazz = Class.forName("android.telephony.MSimTelephonyManager");
            Method getMsim = clazz.getMethod("getDefault");
            Object result = null;
            if (getMsim != null) {
                result = getMsim.invoke(null);
            }

            Method getDevid = clazz.getMethod("getDeviceId", int.class);
            if (getDevid != null) {
                return (String) getDevid.invoke(result, ethIndex);
            }
        } catch (Exception e) {
            if (Logger.DEBUG) {
                Logger.error(TAG, "getDeviceId exception!", e);
            } else {
                Logger.error(TAG, "getDeviceId exception! " + e.getMessage());
            }
        }
        return "";
    }

    /**
     * Resolves the storage id under LOCK. It first tries FtDeviceInfo.getUFSId; if that throws or
     * yields an empty string, it falls back to getEmmcId, then trims the result. A non-empty id is
     * returned from the cache without taking the lock.
     */
    @EmptyMethod
    public static String getStorageId(Context context) {
        if (TextUtils.isEmpty(cachedStorageId)) {
            synchronized (LOCK) {
                try {
                    Class<?> clazz = Class.forName("android.util.FtDeviceInfo");
                    try {
                        Method method = clazz.getDeclaredMethod("getUFSId");
                        cachedStorageId = (String) method.invoke(clazz);
                        if (Logger.DEBUG) {
                            Logger.debug(TAG, "getUFSId：" + cachedStorageId);
                        }
                    } catch (Exception e) {
                        // A failure here is only logged as a warning, so control still reaches the
                        // getEmmcId fallback. Errors from that fallback go to the outer catch.
                        Logger.warn(TAG, "getEmmcId exception,", e);
                    }
                    if (TextUtils.isEmpty(cachedStorageId)) {
                        Method method = clazz.getDeclaredMethod("getEmmcId");
                        cachedStorageId = (String) method.invoke(clazz);
                        if (Logger.DEBUG) {
                            Logger.info(TAG, "getEmmcId：" + cachedStorageId);
                        }
                    }
                } catch (Exception e) {
                    if (Logger.DEBUG) {
                        Logger.error(TAG, "getEmmcId exception!", e);
                    } else {
                        Logger.error(TAG, "getEmmcId exception! " + e.getMessage());
                    }
                }

                // isEmpty also covers a null from either getter, which trim would otherwise throw
                // on.
                if (!TextUtils.isEmpty(cachedStorageId))
                    cachedStorageId = cachedStorageId.trim();
            }
        }
        return cachedStorageId;
    }

    /**
     * Goes below TelephonyManager: it fetches the "phone" binder from ServiceManager, wraps it
     * with ITelephony.Stub.asInterface, and calls the no-argument getImei. Returns "" when the
     * wrapped interface is null or one of the listed reflection exceptions is caught.
     */
    @EmptyMethod
    private static String getCdmaImei() {
        String imei = "";
        String TELEPHONY_SRV = "phone";
        try {
            // ServiceManager.getService(String name)
            Class<?> serviceManagerClz = Class.forName("android.os.ServiceManager");
            Method getServ = serviceManagerClz.getMethod("getService", String.class);
            Object ITelServic = getServ.invoke(null, TELEPHONY_SRV);
            // ITelephony.Stub.asInterface(IBinder obj)
            Class<?> iTelephonyClz = Class.forName("com.android.internal.telephony.ITelephony$Stub");
            Method asInterface = iTelephonyClz.getMethod("asInterface", IBinder.class);
            Object telephony = asInterface.invoke(null, ITelServic);
            if (telephony != null) {
                // ITelephony.getImei()
                Method getImei = telephony.getClass().getMethod("getImei");
                imei = (String) getImei.invoke(telephony);
            }
        } catch (IllegalArgumentException | InvocationTargetException | IllegalAccessException | NoSuchMethodException | ClassNotFoundException e) {
            if (Logger.DEBUG) {
                Logger.error(TAG, "getImei1OfCdma exception!", e);
            } else {
                Logger.error(TAG, "getImei1OfCdma exception! " + e.getMessage());
            }
        }
        return imei;
    }

    /**
     * Same pattern as getMSimDeviceId, but against the vendor TelephonyManagerEx singleton.
     * getImei uses it instead when IS_MTK is set.
     */
    @EmptyMethod
    private static String getMtkDeviceId(int ethIndex) {
        try {
            Class<?> clazz = Class.forName("com.mediatek.telephony.TelephonyManagerEx");
            Method getMsim = clazz.getMethod("getDefault");
            Object result = null;
            if (getMsim != null) {
                result = getMsim.invoke(null);
            }

            Method getDevid = clazz.getMethod("getDeviceId", int.class);
            if (getDevid != null) {
                return (String) getDevid.invoke(result, ethIndex);
            }
        } catch (Exception e) {
            if (Logger.DEBUG) {
                Logger.error(TAG, "getDeviceId exception!", e);
            } else {
                Logger.error(TAG, "getDeviceId exception! " + e.getMessage());
            }
        }
        return "";
    }

    /**
     * First source getImei tries. It obtains the FtTelephony object for this context and calls
     * getImei(0). Returns "" when the adapter class is missing, the factory returns null, or any
     * call throws.
     */
    @EmptyMethod
    private static String getFtImei(Context context) {
        try {
            Class<?> clazz = Class.forName("android.telephony.FtTelephonyAdapter");
            Method get = clazz.getMethod("getFtTelephony", Context.class);
            Object result = null;
            if (get != null) {
                result = get.invoke(null, context);
                if (result != null) {
                    Method getImeiMethod = result.getClass().getMethod("getImei", int.class);
                    if (getImeiMethod != null) {
                        return (String) getImeiMethod.invoke(result, 0);
                    }
                }
            }
        } catch (Exception e) {
            if (Logger.DEBUG) {
                Logger.error(TAG, "getImei exception!", e);
            } else {
                Logger.error(TAG, "getImei exception! " + e.getMessage());
            }
        }
        return "";
    }
}
