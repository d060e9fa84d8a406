/*
 * Forwards SDK report events over two reflective channels. One is an event-transfer singleton that
 * is called on a lazily started background thread. The other is a collect-data object whose
 * writeData is called directly on the caller's thread when its control flag for topic "213" is on.
 * getInstance builds the single instance once and resolves both channels; it returns null whenever
 * the collect-data object could not be obtained, even if the event-transfer channel resolved. The
 * worker thread's handler is shared by submitEvent and the main-thread handler, which both lock on
 * mainHandler, and each submission restarts a five-minute idle timer that shuts the thread down.
 */
package security.key;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class DataCollector {
    /**
     * Package, version code and version name are filled in by initReflection and added to every
     * event on the event-transfer path; they stay "unknown" if the event-transfer lookup throws
     * before they are set.
     */
    private static String appVersionName = "unknown";
    private static String appVersionCode = "unknown";
    private static String appPackageName = "unknown";
    private static DataCollector instance = null;
    /**
     * Collect-data object; while it is null, getInstance returns null and writeData is never
     * attempted.
     */
    private Object collector = null;
    private Class<?> collectorClass = null;
    private Method collectorMethod = null;
    /**
     * Event-transfer singleton and its singleEvent method; both must be non-null for submitEvent
     * to use the worker thread.
     */
    private Object eventTransferInstance = null;
    private Class<?> eventTransferClass = null;
    private Method singleEventMethod = null;
    /**
     * Handler on the worker thread; it is created on demand in submitEvent and reset to null by
     * the quit message, always while holding the mainHandler lock.
     */
    private Handler vcodeHandler = null;
    // Shuts down the vcode worker thread once no event was posted for a while
    private final Handler mainHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public final void handleMessage(Message msg) {
            // Message 4097 is the idle timeout that submitEvent schedules; any other message is
            // ignored.
            if (msg.what == 4097) {
                SecurityLog.info("SecurityKey", "vcode thread quit");
                synchronized (DataCollector.this.mainHandler) {
                    if (DataCollector.this.vcodeHandler != null) {
                        // Runnables still queued when the timer fires are dropped before
                        // quitSafely, and nulling the field makes the next submitEvent start a
                        // fresh thread.
                        DataCollector.this.vcodeHandler.removeCallbacksAndMessages((Object) null);
                        DataCollector.this.vcodeHandler.getLooper().quitSafely();
                        DataCollector.this.vcodeHandler = null;
                    }
                }
            }
        }
    };

    /**
     * Only getInstance creates instances.
     */
    private DataCollector() {
    }

    /**
     * Calls the collector's getControlInfo(String) to ask whether reporting is on for this id; a
     * missing collector, a null result or any reflection failure yields false, so the writeData
     * path is skipped.
     */
    private boolean isControlEnabled(String eventId) {
        if (this.collector == null) {
            return false;
        }
        try {
            return ((Boolean) Class.forName("com.vivo.common.VivoCollectData").getMethod("getControlInfo", new Class[]{String.class}).invoke(this.collector, new Object[]{eventId})).booleanValue();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Uses double-checked lazy creation, so reflection runs only on the first call; a failed
     * lookup is never retried, and every later call also returns null, which callers must handle.
     */
    public static DataCollector getInstance(Context context) {
        if (instance == null) {
            synchronized (DataCollector.class) {
                if (instance == null) {
                    instance = new DataCollector();
                    // A false result is only logged; the instance stays cached either way.
                    if (!instance.initReflection(context)) {
                        SecurityLog.error("SecurityKey", " VivoAnalysis Reflect Failed");
                    }
                }
            }
        }
        if (instance.collector == null) {
            return null;
        }
        return instance;
    }

    /**
     * Resolves the two channels independently, so a throw in the first try block does not stop the
     * second. Returns true only when the collect-data object was obtained, first through its
     * static getInstance(Context) and, if that throws, through a declared constructor taking a
     * Context.
     */
    private boolean initReflection(Context context) {
        try {
            this.eventTransferClass = Class.forName("com.vivo.vcodetransbase.EventTransfer");
            this.eventTransferInstance = this.eventTransferClass.getMethod("getInstance", new Class[0]).invoke((Object) null, new Object[0]);
            this.singleEventMethod = this.eventTransferClass.getMethod("singleEvent", new Class[]{String.class, String.class, Long.TYPE, Long.TYPE, Map.class});
            // Package and version data are read only after the event-transfer lookups succeed,
            // since any throw above skips these lines.
            appPackageName = context.getPackageName();
            appVersionCode = getVersionCode(context);
            appVersionName = getVersionName(context);
        } catch (Throwable e) {
            SecurityLog.error("SecurityKey", "Error: " + e.getMessage(), e);
        }
        try {
            Class<?> cls = Class.forName("com.vivo.common.VivoCollectData");
            try {
                this.collector = cls.getMethod("getInstance", new Class[]{Context.class}).invoke((Object) null, new Object[]{context});
                return true;
            } catch (Throwable e2) {
                SecurityLog.error("SecurityKey", "Error: " + e2.getMessage(), e2);
                try {
                    this.collector = cls.getDeclaredConstructor(new Class[]{Context.class}).newInstance(new Object[]{context});
                    return true;
                } catch (Throwable e3) {
                    SecurityLog.error("SecurityKey", "Error: " + e3.getMessage(), e3);
                    return false;
                }
            }
        } catch (Exception e4) {
            SecurityLog.error("SecurityKey", "Error: " + e4.getMessage(), e4);
            return false;
        }
    }

    /**
     * Returns the version code as a decimal string, or "0" if the package manager cannot find this
     * package.
     */
    private static String getVersionCode(Context context) {
        try {
            return Integer.toString(context.getApplicationContext().getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            SecurityLog.error("SecurityKey", "Exception:" + e.getMessage(), e);
            return "0";
        }
    }

    /**
     * Returns the package's versionName, or an empty string when the package cannot be found.
     */
    private static String getVersionName(Context context) {
        String versionName = "";
        try {
            return context.getApplicationContext().getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            SecurityLog.error("SecurityKey", "Exception:" + e.getMessage(), e);
        }
        return versionName;
    }

    /**
     * Sends one event along whichever channels are available: the event-transfer path runs
     * asynchronously on the worker thread, then writeData runs synchronously with the caller's
     * original map. Errors on either path are logged and never thrown to the caller.
     */
    public final void submitEvent(String topicId, String eventId, long endTime, long processTime, HashMap<String, String> params) {
        if (this.eventTransferInstance != null && this.singleEventMethod != null) {
            // Cancels the pending idle shutdown so the worker cannot be torn down while this event
            // is being queued; the timer is re-armed below.
            this.mainHandler.removeMessages(4097);
            // The copy is taken on the calling thread, so changes the caller makes to params
            // afterwards do not reach the worker.
            final HashMap<String, String> vcodeParams = params == null ? null : new HashMap<String, String>(params);
            Runnable rb = new Runnable() {
                @Override
                public final void run() {
                    try {
                        // vcode event ids are the report action codes shifted down by 11309
                        String vcodeEventId = "F428|" + (Integer.parseInt(eventId) - 11309);
                        // These fields are added to a copy of the caller's map on the worker
                        // thread, so writeData below does not see them.
                        vcodeParams.put("uuid", UUID.randomUUID().toString());
                        vcodeParams.put("app_package_name", DataCollector.appPackageName);
                        vcodeParams.put("app_version_code", DataCollector.appVersionCode);
                        vcodeParams.put("app_version_name", DataCollector.appVersionName);
                        // Action "21313" becomes event id "F428|10004" (21313 − 11309); a
                        // non-numeric eventId makes parseInt throw, the catch logs it and the
                        // event is dropped. The processing-time argument here is always 0.
                        DataCollector.this.singleEventMethod.invoke(DataCollector.this.eventTransferInstance, new Object[]{"F428", vcodeEventId, Long.valueOf(endTime), 0, vcodeParams});
                    } catch (Throwable th) {
                        SecurityLog.error("SecurityKey", "wD Exception:" + th.getMessage());
                    }
                }
            };
            // Checking, creating and posting under the same lock as the quit handler keeps the
            // handler from being nulled between the null check and the post.
            synchronized (this.mainHandler) {
                if (this.vcodeHandler == null) {
                    SecurityLog.info("SecurityKey", "new vcode thread");
                    HandlerThread handlerThread = new HandlerThread("seckey_vcode");
                    handlerThread.start();
                    this.vcodeHandler = new Handler(handlerThread.getLooper());
                }
                this.vcodeHandler.post(rb);
            }
            // Re-arms the idle timer: 300000 ms, so the worker quits five minutes after the most
            // recent submission.
            this.mainHandler.sendEmptyMessageDelayed(4097, 300000L);
        }
        // Runs only when the collector reports control id "213" enabled, passing 0 and 1 for the
        // two trailing numeric arguments.
        if (this.collector != null && isControlEnabled("213")) {
            try {
                Class.forName("com.vivo.common.VivoCollectData").getMethod("writeData", new Class[]{String.class, String.class, Long.TYPE, Long.TYPE, Long.TYPE, Integer.TYPE, HashMap.class}).invoke(this.collector, new Object[]{topicId, eventId, Long.valueOf(endTime), Long.valueOf(processTime), 0L, 1, params});
            } catch (Exception e2) {
                SecurityLog.error("SecurityKey", "wD Exception:" + e2.getMessage());
            }
        }
    }
}
