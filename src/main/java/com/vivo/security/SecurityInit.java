/*
 * Initializes the security SDK by turning an Android Context into a Configuration and handing it
 * to the MobileAgentManager singleton, or by passing a caller-built Configuration straight
 * through. initialize_main stores the app's native library directory in a static field and sets
 * the shared log tag to include the package name before building the configuration.
 * initialize(Context, boolean) wraps that in a synchronized, timed call, while initializeByThread
 * runs the same work on a new thread and waits at most one second for it.
 */
package com.vivo.security;

import android.content.Context;

import com.vivo.ic.VLog;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/**
 * Describe: 初始化配置
 */
public class SecurityInit {

    /**
     * Holds an empty string until initialize_main fills it from the application info.
     */
    public static String nativeLibraryDir = "";

    public static void freeResource() {
        MobileAgentManager.getInstance().freeResource();
    }

    public static boolean initialize(final Context context) throws JVQException {
        // Defaults isActiveCall to true.
        return initialize(context, true);
    }

    public static boolean initializeByThread(final Context context, final boolean isActiveCall) throws JVQException {
        if (context != null) {

            final FutureTask<Boolean> futureTask = new FutureTask<Boolean>(new Callable<Boolean>() {
                @Override
                public Boolean call() throws Exception {
                    return initialize_main(context,isActiveCall);
                }
            });
            Thread t = new Thread(futureTask);
            t.setName("SecurityInit");
            t.start();
            try {
                // Waits up to 1000 ms. A timeout, an interruption or an exception thrown inside
                // initialize_main (wrapped by FutureTask) is logged and leads to false, while the
                // worker thread keeps running after a timeout.
                return futureTask.get(1000, TimeUnit.MILLISECONDS);
            } catch (Exception e) {
                VLog.e(MobileAgentManager.TAG,"initializeByThread" ,e);
            }
        }
        return false;
    }
    public static boolean initialize_main(Context context,boolean  isActiveCall) throws JVQException {
        if (context != null) {
            context = context.getApplicationContext();
            com.vivo.security.SecurityInit.nativeLibraryDir = context.getApplicationInfo().nativeLibraryDir;
            MobileAgentManager.TAG = "MobileAgentManager-" + context.getPackageName();
            Configuration configuration = new Configuration.Builder(context).build();
            return MobileAgentManager.getInstance().init(configuration, isActiveCall);
        }
        return false;
    }
    /**
     * Synchronized on the class, so concurrent calls through this overload run one at a time.
     * initializeByThread and initialize_main do not take this lock.
     */
    public static synchronized boolean initialize(final Context context, final boolean isActiveCall) throws JVQException {
        long startTime = System.currentTimeMillis();
        boolean result =  initialize_main(context, isActiveCall);
        long useTime = System.currentTimeMillis() - startTime;
        VLog.i(MobileAgentManager.TAG,"sdk_version=securitysdk-v1.4.8-62312b67d,initialize use_time=" + useTime + " ms");
        return result;
    }

    /**
     * The Configuration overloads skip setting nativeLibraryDir and the log tag, which only the
     * Context path does.
     */
    public static boolean initialize(Configuration configuration) throws JVQException {
        return MobileAgentManager.getInstance().init(configuration, true);
    }

    public static boolean initialize(Configuration configuration, boolean isActiveCall) throws JVQException {
        return MobileAgentManager.getInstance().init(configuration, isActiveCall);
    }

}
