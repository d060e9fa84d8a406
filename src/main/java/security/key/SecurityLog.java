/*
 * Writes log lines through VLog at four levels in two styles: overloads taking only a tag prefix
 * each message with a shared static prefix set through setTagPrefix, while overloads taking a
 * SecurityKeyManager prefix it with that manager's getLogPrefix().
 */
package security.key;

import com.vivo.seckeysdk.platform.utils.SecurityKeyManager;

import com.vivo.ic.VLog;

public final class SecurityLog {

    /**
     * Shared by every tag-only overload; it stays "Unknown" until setTagPrefix is called, and each
     * later call changes the prefix for all callers.
     */
    private static String tagPrefix  = "Unknown";
    public static void warn(String tag, String msg) {
        String prefix = tagPrefix;
        VLog.w(tag, prefix + ": " + msg);
    }
    public static void setTagPrefix(String tagPrefix) {
        SecurityLog.tagPrefix = tagPrefix;
    }
    /**
     * sdkModule is dereferenced, so a null manager throws here, as in every manager overload.
     */
    public static void debug(String TAG, SecurityKeyManager sdkModule, String msg) {
        VLog.d(TAG, sdkModule.getLogPrefix() + ": " + msg);
    }

    public static void errorWithCause(String POSTFIX, SecurityKeyManager sdkModule, String msg, Throwable th) {
        VLog.e(POSTFIX, sdkModule.getLogPrefix() + ": " + msg, th);
    }

    public static void debug(String tag, String msg) {
        String prefix = tagPrefix;
        VLog.d(tag, prefix + ": " + msg);
    }

    public static void info(String tag, SecurityKeyManager sdkModule, String msg) {
        VLog.i(tag, sdkModule.getLogPrefix() + ": " + msg);
    }
    /**
     * The one overload that passes msg unchanged, so these lines carry no prefix; DataCollector
     * uses it for reflection errors.
     */
    public static void error(String tag, String msg, Throwable th) {
        VLog.e(tag,msg,th);
    }
    public static void info(String tag, String msg) {
        String prefix = tagPrefix;
        VLog.i(tag, prefix + ": " + msg);
    }

    public static void warn(String POSTFIX, SecurityKeyManager sdkModule, String msg) {
        VLog.w(POSTFIX, sdkModule.getLogPrefix() + ": " + msg);
    }

    public static void error(String POSTFIX, SecurityKeyManager sdkModule, String msg) {
        VLog.e(POSTFIX, sdkModule.getLogPrefix() + ": " + msg);
    }

    public static void error(String tag, String msg) {
        String prefix = tagPrefix;
        VLog.e(tag, prefix + ": " + msg);
    }
}
