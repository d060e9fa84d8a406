/*
 * Builds one exception-event record as ContentValues through chained setters that check each
 * argument and log an error instead of throwing, leaving a rejected field unset. buildAndRecord
 * requires level, trouble and version to be present, and then, while FFPM_SWITCH is on, sends a
 * copy of the values to a shared background HandlerThread created on first use. That thread's
 * handler passes extype, the current time and the copy to ExceptionPolicyManager.recordEvent.
 * setSubType must come before setReason, because a reason is checked against the stored subtype.
 */
package vivo.app.ffpm;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import vivo.app.epm.ExceptionPolicyManager;
import com.vivo.ic.VLog;

public class FFPMBuilder {
    /**
     * When false, buildAndRecord drops the event without logging.
     */
    public static boolean FFPM_SWITCH = true;
    /**
     * Volatile so the double-checked creation in buildAndRecord publishes the thread and handler
     * to other threads.
     */
    private static volatile HandlerThread sFFPMThread;
    private static volatile Handler sFFPMHandler;
    /**
     * Null means not yet checked; once set, the cached answer is shared by all callers whatever
     * Context they pass.
     */
    private static Boolean isSupportLogFile = null;
    /**
     * Per-builder fields; values is copied at send time, so the builder can keep being changed and
     * reused.
     */
    ContentValues values = new ContentValues();
    int extype;

    /**
     * Applies the same checks as setAppVersion, setLevel and setTrouble; a rejected value stays
     * unset, and buildAndRecord then refuses until the matching setter succeeds.
     */
    public FFPMBuilder(int extypePara, String version, int level, int trouble) {
        extype = extypePara;
        if (TextUtils.isEmpty(version)) {
            VLog.e("FFPM", "Error. Your app version should not be empty !");
        } else {
            values.put("version", version);
        }
        if (level < 1 || level > 5) {
            VLog.e("FFPM", "Error. Your level param should between 1 to 5!");
        } else {
            values.put("level", level);
        }
        if (trouble < 0 || trouble > 1) {
            VLog.e("FFPM", "Error. Your trouble param value should be 0 or 1!");
        } else {
            values.put("trouble", trouble);
        }
    }

    /**
     * True only if the package's metadata has the key with an int above 0. A missing package
     * caches false, and a null context returns false without caching.
     */
    public static boolean isSupportLogFile(Context context) {
        if (context == null) {
            return false;
        }
        if (isSupportLogFile != null) {
            return isSupportLogFile;
        }
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo("com.vivo.epm", PackageManager.GET_META_DATA);
            if (info != null && info.metaData != null && info.metaData.containsKey("epm_log_version")) {
                isSupportLogFile = info.metaData.getInt("epm_log_version", 0) > 0;
            } else {
                isSupportLogFile = false;
            }
        } catch (PackageManager.NameNotFoundException e) {
            isSupportLogFile = false;
        }
        return isSupportLogFile;
    }

    /**
     * Checks run in order, so only the first missing field is logged and nothing is sent.
     */
    public void buildAndRecord() {
        if (values.get("level") == null) {
            VLog.e("FFPM", "ErrorState. You may have forgotten to call the setLevel method!");
        } else if (values.get("trouble") == null) {
            VLog.e("FFPM", "ErrorState. You may have forgotten to call the setTrouble method!");
        } else if (TextUtils.isEmpty(values.getAsString("version"))) {
            VLog.e("FFPM", "ErrorState. You may have forgotten to call the setAppVersion method!");
        } else if (FFPM_SWITCH) {

            if (sFFPMHandler == null) {
                synchronized (FFPMBuilder.class) {
                    if (sFFPMHandler == null) {
                        sFFPMThread = new HandlerThread("FFPMThread");
                        sFFPMThread.start();
                        Looper looper = sFFPMThread.getLooper();
                        // Returns without a handler, so a later call starts another thread.
                        if (looper == null) {
                            VLog.e("FFPM", "ErrorState. Can not get Looper!");
                            return;
                        }
                        sFFPMHandler = new FFPMHandler(looper);
                    }
                }
            }


            Message msg = sFFPMHandler.obtainMessage();
            msg.arg1 = extype;
            // The copy keeps later setter calls from changing an event already queued.
            msg.obj = new ContentValues(values);
            sFFPMHandler.sendMessage(msg);
        }
    }

    public FFPMBuilder setAppVersion(String appVersion) {
        if (TextUtils.isEmpty(appVersion)) {
            VLog.e("FFPM", "Error. Your app version should not be empty !");
        } else {
            values.put("version", appVersion);
        }
        return this;
    }

    /**
     * Accepts indices 0 through 20 and stores under "data" plus the index, for example index 3
     * becomes "data3"; a null value is stored as given.
     */
    public FFPMBuilder setExData(int index, String value) {
        if (index < 0 || index > 20) {
            VLog.e("FFPM", "Invalid index. Your index should between 1 to 20.");
        } else {
            values.put("data" + index, value);
        }
        return this;
    }

    public FFPMBuilder setExpose(String expose) {
        if (TextUtils.isEmpty(expose)) {
            VLog.e("FFPM", "Error. Your expose param should not be empty !");
        } else {
            values.put("expose", expose);
        }
        return this;
    }

    public FFPMBuilder setExpsrc(String expsrc) {
        if (TextUtils.isEmpty(expsrc)) {
            VLog.e("FFPM", "Error. Your expsrc param should not be empty !");
        } else {
            values.put("expsrc", expsrc);
        }
        return this;
    }

    public FFPMBuilder setInfoKey(String key) {
        if (TextUtils.isEmpty(key)) {
            VLog.e("FFPM", "Error. Your infokey param should not be empty !");
        } else {
            values.put("infokey", key);
        }
        return this;
    }

    /**
     * Shares the "infovalue" key with setInfoValueLong, so the last call wins and decides whether
     * an int or a long is stored.
     */
    public FFPMBuilder setInfoValue(int value) {
        values.put("infovalue", value);
        return this;
    }

    public FFPMBuilder setInfoValueLong(long value) {
        values.put("infovalue", value);
        return this;
    }

    public FFPMBuilder setLevel(int level) {
        if (level < 1 || level > 5) {
            VLog.e("FFPM", "Error. Your level param should between 1 to 5!");
        } else {
            values.put("level", level);
        }
        return this;
    }

    public FFPMBuilder setLogPath(String logPath) {
        if (TextUtils.isEmpty(logPath)) {
            VLog.e("FFPM", "Error. Your app version should not be empty !");
        } else {
            values.put("logpath", logPath);
        }
        return this;
    }

    /**
     * With subtype "7_x", the reason must start with "7_x_" and be longer than 4 characters:
     * "7_x_y" is stored, while "7_x_" alone is rejected.
     */
    public FFPMBuilder setReason(String reason) {
        if (!TextUtils.isEmpty(reason)) {
            String subtypeTmp = values.getAsString("subtype");
            if (TextUtils.isEmpty(subtypeTmp)) {
                VLog.e("FFPM", "Error. You should call setSubType before calling setReason.");
            } else if (!reason.startsWith(subtypeTmp + "_")) {
                VLog.e("FFPM", "Error. Your reason is not starts with " + subtypeTmp + "_.");
            } else if (reason.length() == subtypeTmp.length() + 1) {
                VLog.e("FFPM", "Error. The length of your reason is non-compliant.");
            } else {
                values.put("reason", reason);
            }
        } else {
            VLog.e("FFPM", "Error. Your reason param should not be empty !");
        }
        return this;
    }

    /**
     * With extype 7, the subtype must start with "7_" and be longer than 2 characters, for example
     * "7_a"; an empty subtype is ignored without a log.
     */
    public FFPMBuilder setSubType(String subtype) {
        if (!TextUtils.isEmpty(subtype)) {
            if (!subtype.startsWith(String.valueOf(extype) + "_")) {
                VLog.e("FFPM", "Error. Your subtype is not starts with " + String.valueOf(extype) + "_");
            } else if (subtype.length() == String.valueOf(extype).length() + 1) {
                VLog.e("FFPM", "Error. The length of your subtype is non-compliant.");
            } else {
                values.put("subtype", subtype);
            }
        }
        return this;
    }

    public FFPMBuilder setTrouble(int trouble) {
        if (trouble < 0 || trouble > 1) {
            VLog.e("FFPM", "Error. Your trouble param value should be 0 or 1!");
        } else {
            values.put("trouble", trouble);
        }
        return this;
    }

    /**
     * Runs on FFPMThread, so the recorded time is when the message is handled, not when it was
     * built. Every Throwable is caught and printed, so a failing record does not stop the thread's
     * loop.
     */
    private static class FFPMHandler extends Handler {

        FFPMHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            try {
                ExceptionPolicyManager.getInstance().recordEvent(msg.arg1, System.currentTimeMillis(), (ContentValues) msg.obj);
            } catch (Exception e) {
                e.printStackTrace();
            } catch (Error error) {
                error.printStackTrace();
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }
        }
    }
}
