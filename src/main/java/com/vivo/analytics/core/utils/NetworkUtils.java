/*
 * Tracks the device's current network as a cached type code and name. Queries such as wifi,
 * mobile, 4G/5G, or whether a report may be sent are answered from that cache instead of asking
 * the system each time. On API 24+, onNetworkAvailable, onNetworkLost and updateCurrentNetwork
 * pass a Network into refreshNetwork, which classifies it from NetworkCapabilities and, for
 * cellular, from the telephony data type. Whenever that yields NET_UNKNOWN, or the cache is
 * unknown at lookup, the older NetworkInfo path in updateCurrentNetInfo is tried instead. Both
 * paths end in updateNetType, which writes the shared atomic type and name that all readers use.
 */
package com.vivo.analytics.core.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.core.content.ContextCompat;

import com.vivo.analytics.internal.log.Logger;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

public final class NetworkUtils {
    private static final String TAG = "NetworkUtils";
    /**
     * The codes are not ordered by generation: unknown is 5, 5G is 6 and every failure state is
     * negative, so "> NET_NO" means "some network, possibly unknown".
     */
    public static final int NET_NO = -1; //没有网络
    public static final int NET_2G = 2; //2G网络
    public static final int NET_3G = 3; //3G网络
    public static final int NET_4G = 4; //4G网络
    public static final int NET_5G = 6; //5G网络
    public static final int NET_WIFI = 1; //WIFI
    public static final int NET_UNKNOWN = 5; //未知网络
    public static final int NET_SERVICE_EX = -2;
    public static final int NET_SERVICE_UNAVAILABLE = -3; //系统服务不可用
    public static final int NET_UNCONNECTED = -4; //NetworkInfo's isConnected() returns false.
    public static final int NET_UNAVAILABLE = -5; //NetworkInfo's isAvailable() returns false.
    private static final int NETWORK_TYPE_HSPA = 10;
    private static final int NETWORK_TYPE_GSM = 16;
    private static final int NETWORK_TYPE_TD_SCDMA = 17;
    private static final int NETWORK_TYPE_IWLAN = 18;
    private static final int NETWORK_TYPE_NR = 20;
    /**
     * Starts true, so isAvailable lets everything through until setDisableNetworkDecide(false) is
     * called.
     */
    private static volatile boolean disableNetworkDecide = true;
    /**
     * Holds the Network last handed to refreshNetwork; the callbacks compare against it to decide
     * whether an event concerns the current network.
     */
    private static volatile Network currentNetwork;
    /**
     * Starts at NET_UNKNOWN, so the first getNetWorkType call with a context triggers a system
     * lookup.
     */
    private static final AtomicInteger currentNetType = new AtomicInteger(NET_UNKNOWN);
    private static final AtomicReference<String> currentNetName = new AtomicReference<>(getNetTypeName(currentNetType.get()));

    /**
     * Matches raw values equal to the NET_ constants; any other value, and 5 itself, falls to
     * NETWORK_UNKNOWN.
     */
    public static String getNetTypeName(int netType){
        switch (netType){
            case -5:
                return "NETWORK_UNAVAILABLE";
            case -4:
                return "NETWORK_UNCONNECTED";
            case -3:
                return "NETWORK_SERVICE_UNAVAILABLE";
            case -2:
                return "NETWORK_SERVICE_EX";
            case -1:
                return "NETWORK_NO";
            case 1:
                return "NETWORK_WIFI";
            case 2:
                return "NETWORK_2G";
            case 3:
                return "NETWORK_3G";
            case 4:
                return "NETWORK_4G";
            case 6:
                return "NETWORK_5G";
            default:
                return "NETWORK_UNKNOWN";
        }
    }

    /**
     * Whether a report under the given network rule may go out now: with network deciding off
     * (the default) it always may; a wifi-only rule (1) needs wifi, any other rule any network.
     */
    public static boolean isAvailable(int netType){
        if (disableNetworkDecide) {
            return true;
        }
        int current = currentNetType.get();
        // For example, rule 1 with cached 4G (4) gives false, rule 0 with cached unknown (5) gives
        // true, and any rule with a negative cached code gives false.
        return netType == NET_WIFI ? current == NET_WIFI : current > NET_NO;
    }

    /**
     * The cached network type and name, looked up again through the context while unknown.
     */
    public static NetType getNetWorkType(Context context) {
        // Only an unknown cache is refreshed here; a known value, even a stale one, is returned as
        // it is.
        if (isUnknownNetwork() && context != null) {
            updateCurrentNetInfo(context);
        }
        return new NetType(currentNetType.get(), currentNetName.get());
    }

    public static final class NetType {
        public final int type;
        public final String name;

        NetType(int type, String name) {
            this.type = type;
            this.name = name;
        }
    }

    public static void openSettings(Context context) {
        Intent intent = new Intent(Settings.ACTION_SETTINGS);
        context.startActivity(intent);
    }

    @Deprecated
    static boolean hasNetTypeChanged(Context context) {
        // Forces a legacy lookup and compares the code before and after it, so a change of name
        // alone is not detected.
        int currType = currentNetType.get();
        updateCurrentNetInfo(context);
        return currType != currentNetType.get();
    }

    public static boolean is5G() {
        return NET_5G == getNetType();
    }

    public static boolean isMobileNetwork(){
        // Any non-negative code other than wifi counts as mobile, including NET_UNKNOWN (5).
        if (getNetType() > NET_NO){
            return getNetType() != NET_WIFI;
        }

        return false;
    }

    public static boolean isUnknownNetwork() {
        return NET_UNKNOWN == currentNetType.get();
    }

    private static boolean isWifiType(){
        return NET_WIFI == getNetType();
    }

    public static boolean isWifi(){
        return NET_WIFI == getNetType();
    }

    public static int getNetType() {
        return currentNetType.get();
    }

    public static int getPhoneType(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            return telephonyManager.getPhoneType();
        }
        // Returns -1 when the telephony service is missing.
        return -1;
    }

    public static String getCurrentNetName(){
        return currentNetName.get();
    }

    @RequiresApi(api = Build.VERSION_CODES.N)
    static void updateCurrentNetwork(@NonNull Context context) {
        // A failure to get the active network is logged and treated as no network, so
        // refreshNetwork then caches NET_NO.
        Network newNetwork = null;
        try {
            ConnectivityManager cm =
                    (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm != null) {
                newNetwork = cm.getActiveNetwork();
            }
        } catch (Throwable throwable){
            if (Logger.DEBUG){
                Logger.error(TAG, "updateCurrNetwork exception. ", throwable);
            }
        }
        refreshNetwork(context, newNetwork);
    }

    @Deprecated
    private static void updateCurrentNetInfo(Context ctx) {
        int newNetType;
        try {
            ConnectivityManager cm =
                    (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
            // In the legacy classification, no service gives -3, no active NetworkInfo gives -1,
            // and any exception gives NET_UNKNOWN, which keeps later lookups retrying.
            if (cm == null) {
                newNetType = NET_SERVICE_UNAVAILABLE;
            } else {
                NetworkInfo activeNetInfo = cm.getActiveNetworkInfo();
                if (activeNetInfo == null) {
                    newNetType = NET_NO;
                } else {
                    newNetType = NetworkUtils.getNetTypeFromInfo(activeNetInfo);
                }
            }
        } catch (Throwable throwable) {
            if (Logger.DEBUG) {
                Logger.error(TAG, "get systemService exception of network:" , throwable);
            } else {
                Logger.error(TAG, "get systemService exception of network:" + throwable.getMessage());
            }
            newNetType = NET_UNKNOWN;
        }
         if (Logger.DEBUG) {
             Logger.debug(TAG, "updateCurrNetworkInfo netType:" + newNetType);
         }
        updateNetType(newNetType);
    }

    public static void setDisableNetworkDecide(boolean disable){
        disableNetworkDecide = disable;
        if (Logger.DEBUG) {
            Logger.debug(TAG, "setDisableNetworkDecide：" + disable);
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.N)
    private static void refreshNetwork(@NonNull Context context,
                                       Network newNetwork){
        int newNetType;
        StringBuilder netInfo = new StringBuilder("updateCurrNetwork. network:" + newNetwork);
        // Recorded before classification, so later callbacks compare against this network even
        // when classification throws.
        currentNetwork = newNetwork;
        try {
            ConnectivityManager cm =
                    (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            netInfo.append(", getCM:").append(cm != null);
            NetworkCapabilities networkCapabilities = null;
            if (cm != null && newNetwork != null) {
                networkCapabilities = cm.getNetworkCapabilities(newNetwork);
            }
            netInfo.append(", getCaps:").append(networkCapabilities != null);
            // Without the internet capability, or with no network or no capabilities at all, the
            // result is NET_NO.
            boolean hasNet = networkCapabilities != null && networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
            netInfo.append(", hasNet:").append(hasNet);
            if (!hasNet) {
                newNetType = NET_NO;
            } else {
                // Wifi is checked before cellular, so a network that reports both transports
                // counts as wifi.
                boolean isWifi = networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
                netInfo.append(", isWifi:").append(isWifi);
                if (isWifi) {
                    newNetType = NET_WIFI;
                } else {
                    boolean isCellularNetwork =
                            networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR);
                    netInfo.append(", isCellular:").append(isCellularNetwork);
                    if (isCellularNetwork) {
                        TelephonyManager tm =
                                (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                        netInfo.append(", getTM:").append(tm != null);
                        if (tm == null) {
                            newNetType = NET_UNKNOWN;
                        } else {
                            boolean hasReadPhoneStatPermis =
                                    ContextCompat.checkSelfPermission(context, android.Manifest.permission.READ_PHONE_STATE)
                                            == PackageManager.PERMISSION_GRANTED;
                            netInfo.append(", hasReadPhoneStatPermis:").append(hasReadPhoneStatPermis);
                            // getDataNetworkType is only called when READ_PHONE_STATE is granted;
                            // without it the generation stays unknown.
                            if (hasReadPhoneStatPermis) {
                                int tmNetworkType = tm.getDataNetworkType();
                                netInfo.append(", tmNetworkType:").append(tmNetworkType);
                                // 使用tmNetworkType来判断
                                newNetType = NetworkUtils.getNetworkGeneration(tmNetworkType, null);
                            } else {
                                newNetType = NET_UNKNOWN; // 没有读取手机的权限，返回未知网络
                            }
                        }
                    } else {
                        newNetType = NET_UNKNOWN; // 既不是wifi，also is not cellular network, 未知网络
                    }
                }
            }
        } catch (Throwable t) {
            netInfo.append(", Throwable:").append(t.getMessage());
            newNetType = NET_UNKNOWN;
        }
        netInfo.append(", netType:").append(newNetType);
        if (Logger.DEBUG) {
            Logger.debug(TAG, netInfo.toString());
        }
        // An unknown result is not stored directly; the legacy lookup is tried and its result,
        // which may still be unknown, is stored instead.
        if (NET_UNKNOWN == newNetType) {
            updateCurrentNetInfo(context);
        } else {
            updateNetType(newNetType);
        }
    }

    public static int getCurrentNetType() {
        return currentNetType.get();
    }

    public static boolean is4G() {
        return NET_4G == currentNetType.get();
    }

    public static String getOperatorName(Context context) {
        String mSimName = null;
        TelephonyManager tm =
                (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            mSimName = tm.getNetworkOperatorName();
        }
        return mSimName;
    }

    @Deprecated
    public static int getNetTypeFromInfo(@NonNull NetworkInfo networkInfo) {
        int netType;
        // The checks run in order: not connected (-4) wins over not available (-5), and only a
        // connected, available network is classified by type.
        if (!networkInfo.isConnected()) {
            netType = NET_UNCONNECTED;
        } else if (!networkInfo.isAvailable()) {
            netType = NET_UNAVAILABLE;
        } else {
            int type = networkInfo.getType();
            // WiMAX is reported as wifi, so isWifi and the wifi-only rule in isAvailable accept
            // it.
            if ((ConnectivityManager.TYPE_WIFI == type) || (ConnectivityManager.TYPE_WIMAX == type)) {
                // WIFI或者WIMAX识别为WIFI
                netType = NET_WIFI;
            } else if (ConnectivityManager.TYPE_MOBILE == type) {
                int networkType = networkInfo.getSubtype();
                String typeName = networkInfo.getSubtypeName();
                netType = NetworkUtils.getNetworkGeneration(networkType, typeName);
            } else {
                netType = NET_UNKNOWN; // OTHER NETWORK, 未识别
            }
        }
        return netType;
    }

    /**
     * Get network categories according to TelephonyManager
     * <p>
     * 查看TelephonyManager源码, NETWORK_TYPE_LTE 的值是 13
     */
    protected static int getNetworkGeneration(int networkType, String typeName) {
        // For example, LTE maps to NET_4G and the NR code to NET_5G; the class's own constants
        // cover codes matched beside the TelephonyManager ones.
        switch (networkType) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
            case NETWORK_TYPE_GSM:
                return NET_2G;
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
            case NETWORK_TYPE_TD_SCDMA:
                return NET_3G;
            case TelephonyManager.NETWORK_TYPE_LTE:
            case NETWORK_TYPE_IWLAN:
                return NET_4G;
            case NETWORK_TYPE_NR:
                return NET_5G;
            default:
                // 如果系统未识别的网络类型，通过 NetworkInfo 的 typeName 来判断。
                if ("TD-SCDMA".equalsIgnoreCase(typeName) //
                        || "WCDMA".equalsIgnoreCase(typeName) //
                        || "CDMA2000".equalsIgnoreCase(typeName)) {
                    return NET_3G;
                }
                return NET_UNKNOWN;
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.N)
    static boolean onNetworkLost(Context context, @NonNull Network network) {
        // Only losing the network currently recorded changes state; it is then reclassified as
        // null, which caches NET_NO.
        boolean changed = network.equals(currentNetwork);
        if (Logger.DEBUG) {
            Logger.debug(TAG, "onLost network:" + network + ", currNet:" + currentNetwork + ", changed：" + changed);
        }
        if (changed) {
            refreshNetwork(context, null);
        } else {
            // 当前网络未知时，尝试获取系统网络
            if (isUnknownNetwork()) {
                updateCurrentNetInfo(context);
            }
        }
        return changed;
    }

    private static String getNetworkName(NetworkInfo info) {
        // Returns null for any state other than CONNECTED and for types other than wifi or mobile;
        // mobile names join extra info and subtype name with "_".
        if (info.getState() != NetworkInfo.State.CONNECTED) {
            return null;
        }
        int networkType = info.getType();
        if (ConnectivityManager.TYPE_WIFI == networkType) {
            return info.getTypeName();
        } else if (networkType == ConnectivityManager.TYPE_MOBILE) {
            return info.getExtraInfo() + "_" +info.getSubtypeName();
        }

        return null;
    }

    @RequiresApi(api = Build.VERSION_CODES.N)
    static boolean onNetworkAvailable(@NonNull Context context, @NonNull Network network) {
        // While no network is recorded, any available network counts as a change; a repeat of the
        // current one only retries when the cache is unknown.
        boolean changed = !network.equals(currentNetwork);
        if (Logger.DEBUG) {
            Logger.debug(TAG, "onAvailable network:" + network + ", currNet:" + currentNetwork + ", changed：" + changed);
        }
        if (changed) {
            refreshNetwork(context, network);
        } else {
            // 当前网络未知时，尝试获取系统网络
            if (isUnknownNetwork()) {
                updateCurrentNetInfo(context);
            }
        }
        return changed;
    }

    protected static void updateNetType(int netType) {
        // The name is derived from the same code through getNetTypeName, and type and name are
        // stored through two separate atomics.
        String netName = getNetTypeName(netType);
        currentNetType.set(netType);
        currentNetName.set(netName);
        if (Logger.DEBUG) {
            Logger.debug(TAG, "updateCurrNetTypeAndName. netType:" + netType + ", netName:" + netName);
        }
    }
}
