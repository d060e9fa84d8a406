/*
 * Gates logging to android.util.Log behind flags set once, when the class loads, from system
 * properties and the build type. Debug messages pass on eng or branddebug builds, or when both the
 * log-control and debug properties are set. Error messages pass while errorLogEnabled stays true.
 * Both methods prefix the tag with "VAnimation-".
 */
package animation.util;

import android.os.Build;
import android.util.Log;

public class AnimLog {
    private static boolean logCtrlEnabled = false;

    private static boolean debugLogEnabled = false;
    private static boolean verboseEnabled = false;
    private static boolean errorLogEnabled = true;
    /**
     * Static initializers run in textual order, so this is set before the static block reads it.
     */
    public static final boolean debugEnabled = SystemPropertyReader.getProperty("persist.debug.vanimtion", "false").equals("true");
    public static final boolean engBuild = Build.TYPE.equals("eng") || Build.TYPE.equals("branddebug");

    static {
        try {
            logCtrlEnabled = SystemPropertyReader.getProperty("persist.sys.log.ctrl", "no").equals("yes");
            debugLogEnabled = engBuild || logCtrlEnabled && debugEnabled;
            verboseEnabled = engBuild || logCtrlEnabled;
        } catch (Exception e) {
            logError("", e.getMessage());
        }
    }

    public static void logDebug(String clsName, String content) {
        if (debugLogEnabled) {
            Log.d("VAnimation-" + clsName, content);
        }
    }

    public static void logError(String clsName, String error) {
        if (errorLogEnabled) {
            Log.e("VAnimation-" + clsName, error);
        }
    }
}
