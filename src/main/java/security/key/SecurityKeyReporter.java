/*
 * Turns SDK operations into report events. reportDetailed checks that the caller holds two read
 * and write data permissions and gets the DataCollector. It then fills a map with a shortened
 * package name, operation type, screen state, error, count, SDK name and message, and submits it
 * under topic "213" with the action code as event id. The other report methods only choose
 * arguments for reportDetailed, and actionName maps action codes 21310 to 21322 to short labels.
 * The short package name, SDK name and PowerManager are cached in static fields after first use.
 */
package security.key;

import android.content.Context;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.Base64;

import com.vivo.seckeysdk.platform.utils.SecurityKeyManager;

import java.util.HashMap;

public final class SecurityKeyReporter {
    /**
     * Set on the first report and reused for every later one, even when a different context is
     * passed.
     */
    private static String shortPackageName = "";
    private static String sdkName = "";
    private static PowerManager powerManager = null;

    /**
     * Codes outside 21310–21322 log a warning and return "unknown".
     */
    public static String actionName(int action) {
        switch (action) {
            case 21310:
                return "init_d";
            case 21311:
                return "key_u";
            case 21312:
                return "aes_e";
            case 21313:
                return "aes_d";
            case 21314:
                return "rsa_e";
            case 21315:
                return "rsa_d";
            case 21316:
                return "sign_s";
            case 21317:
                return "sign_v";
            case 21318:
                return "data_s";
            case 21319:
                return "data_r";
            case 21320:
                return "risk_exit";
            case 21321:
                return "fast_sign";
            case 21322:
                return "fast_verify";
            default:
                SecurityLog.warn("SecurityKey", "unknown actiontype: " + action);
                return "unknown";
        }
    }

    /**
     * Same as reportDetailed with an empty message.
     */
    public static void report(Context context, int mOt, int mStatus, int action, int error) {
        reportDetailed(context, mOt, mStatus, action, error, "");
    }

    /**
     * Nothing is sent unless context is non-null and both permissions return 0
     * (PERMISSION_GRANTED); a null DataCollector silently skips the report, and any exception is
     * logged rather than thrown.
     */
    public static void reportDetailed(Context context, int mOt, int mStatus, int action, int error, String msg) {
        try {
            if (context != null && context.checkCallingOrSelfPermission("com.evmerel.iqoo.logsystem.permission.READ_DATA") == 0 && context.checkCallingOrSelfPermission("com.evmerel.iqoo.logsystem.permission.WRITE_DATA") == 0) {
                DataCollector instance = DataCollector.getInstance(context);
                HashMap<String, String> eventMap = new HashMap<>();
                if (instance != null) {
                    if (TextUtils.isEmpty(shortPackageName)) {
                        String packageName = context.getPackageName();
                        if (packageName != null && !TextUtils.isEmpty(packageName)) {
                            // Keeps the text after the last '.' (char 46), so "com.example.app"
                            // becomes "app"; a name without dots is used whole.
                            int indexOf = packageName.lastIndexOf(46);
                            packageName = indexOf != -1 ? packageName.substring(indexOf + 1) : packageName;
                        } else {
                            packageName = "unknown";
                        }
                        // Segments longer than 16 characters are cut to their first 15, so a
                        // 20-character segment yields 15 while a 16-character one is kept.
                        if (packageName.length() > 16) {
                            packageName = packageName.substring(0, 15);
                        }
                        shortPackageName = packageName;
                    }
                    eventMap.put("p_n", shortPackageName);
                    eventMap.put("type", Integer.toString(mOt));
                    if (powerManager == null) {
                        powerManager = (PowerManager) context.getSystemService("power");
                    }
                    // "1" is reported only when a PowerManager was obtained and the screen is on;
                    // otherwise "0".
                    eventMap.put("is_on", (powerManager == null || !powerManager.isScreenOn()) ? "0" : "1");
                    eventMap.put("err", Integer.toString(error));
                    // The count field carries mStatus, which the helpers below fill with 99 or a
                    // key version.
                    eventMap.put("count", Integer.toString(mStatus));
                    if (TextUtils.isEmpty(sdkName)) {
                        // Strips the "seckeysdk-" prefix from the build label once and caches the
                        // rest.
                        sdkName = "seckeysdk-V3.1.6-a820cf4".replace("seckeysdk-", "");
                    }
                    eventMap.put("sdk_name", sdkName);
                    eventMap.put("msg", msg);
                    // The two time arguments come from separate clock reads, so endTime and
                    // processTime can differ by a millisecond.
                    instance.submitEvent("213", Integer.toString(action), System.currentTimeMillis(), System.currentTimeMillis(), eventMap);
                }
            } else {
                SecurityLog.error("SecurityKey", "check collect data permisson: PERMISSION_DENIED");
            }
        } catch (Exception e) {
            SecurityLog.error("SecurityKey", "Data collection Exception: " + e.getMessage());
        }
    }

    public static void reportAesDecrypt(Context context, int type, int error, byte[] encryptedData) {
        // Puts the ByteEncoder.transform output in msg as Base64 with flags 11 (URL_SAFE | NO_WRAP
        // | NO_PADDING), with count fixed at 99.
        reportDetailed(context, type, 99, 21313, error, Base64.encodeToString(ByteEncoder.transform(encryptedData), 11));
    }

    public static void reportKeyUpdate(SecurityKeyManager manager, int keyVersion, int error, String msg) {
        // Takes context and type from the manager and reports under the key_u code 21311, with the
        // key version as count.
        reportDetailed(manager.getContext(), manager.getType(), keyVersion, 21311, error, msg);
    }

    /**
     * Like reportKeyUpdate but for any action code and with an empty message.
     */
    public static void reportAction(SecurityKeyManager manager, int keyVersion, int action, int error) {
        reportDetailed(manager.getContext(), manager.getType(), keyVersion, action, error, "");
    }
}
