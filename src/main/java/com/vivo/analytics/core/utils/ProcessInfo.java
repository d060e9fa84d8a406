/*
 * Works out which process of the app the code runs in and turns that into per-process names, such
 * as a database file name. The package name and the process name are looked up lazily and cached
 * in the instance only once non-empty, so a failed lookup is tried again on the next call. The
 * process name comes from three sources tried in order: the Application API, a reflective call
 * into ActivityThread, then the ActivityManager list of running processes.
 */
package com.vivo.analytics.core.utils;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.text.TextUtils;

import com.vivo.analytics.internal.log.Logger;

import java.lang.reflect.Method;
import java.util.List;

/**
 * this class is used to get process name of current
 */
public final class ProcessInfo {
    private static final String TAG = "ProcessInfo";
    private String packageName = "";
    private String processNameCache = "";
    private int pid = 0;
    private final Object lock = new Object();
    private final Context context;

    public ProcessInfo(Context context) {
        this.context = context;
    }

    /**
     * Calls the hidden static currentProcessName by reflection. Any failure, including a missing
     * method, is logged and yields an empty string.
     */
    private static String getProcessNameByActivityThread() {
        try {
            Class activityThread = Class.forName("android.app.ActivityThread", false,
                    Application.class.getClassLoader());
            Method method = activityThread.getDeclaredMethod("currentProcessName");
            method.setAccessible(true);
            Object ret = method.invoke(null);
            if (ret instanceof String) {
                String processName = (String) ret;
                if (!TextUtils.isEmpty(processName)) {
                    return processName;
                }
            }
        } catch (Throwable t) {
            if (Logger.DEBUG) {
                Logger.error(TAG, "getProcessNameByActivityThread exception:", t);
            } else {
                Logger.error(TAG, "getProcessNameByActivityThread exception:" + t.getMessage());
            }
        }

        return "";
    }

    private static String getProcessNameByApplication() {
        try {
            // 该接口可以获取到非主进程名称
            String processName = Application.getProcessName();
            if (!TextUtils.isEmpty(processName)) {
                return processName;
            }
        } catch (Throwable t) {
            if (Logger.DEBUG) {
                Logger.error(TAG, "getProcessNameByApplication exception:", t);
            } else {
                Logger.error(TAG, "getProcessNameByApplication exception: " + t.getMessage());
            }
        }

        return "";
    }

    public String getProcessSuffix() {
        String mainPkgName = getPackageName(); // 应用的主进程包名
        String procName = getCurrentProcessName();
        // The main process's name equals the package name, so it gets no suffix.
        if (mainPkgName.equals(procName)) {
            return "";
        } else {
            // "com.vivo.analytics" ":proc2",需要分割字符串
            // 以":"符号分割字符串, 保留":"后面的内容
            int index = procName.indexOf(":");
            // Only the text after the first colon is kept, e.g. "com.example.app:push" gives
            // "push". A name with no colon, or an empty one left after every lookup failed, is
            // returned whole.
            if (index > 0) {
                procName = procName.substring(index + 1);
            }
            return procName;
        }

    }

    public String getPackageName() {
        // An empty answer from the context is not stored, so the context is asked again on the
        // next call.
        if (TextUtils.isEmpty(packageName)) {
            String name = context.getPackageName();

            if (!TextUtils.isEmpty(name)) {
                packageName = name;
            }
        }

        return packageName;
    }

    public int getPid() {
        // The pid is fetched on first use and then reused, since it cannot change within a
        // process.
        if (pid <= 0) {
            pid = android.os.Process.myPid();
        }

        return pid;
    }

    public String getCurrentProcessName() {
        if (TextUtils.isEmpty(processNameCache)) {
            synchronized (lock) {
                String processName = getProcessNameByApplication();
                if (TextUtils.isEmpty(processName)) {
                    processName = getProcessNameByActivityThread();
                }

                if (TextUtils.isEmpty(processName)) {
                    processName = getProcessNameByActivityManager(context);
                }

                if (!TextUtils.isEmpty(processName)) {
                    processNameCache = processName;
                }
            }
        }

        return processNameCache;
    }

    public boolean isMainProcess() {
        // This compares the cached names, so an empty process name (all lookups failed) makes the
        // result false unless the package name is also empty.
        return getPackageName().equals(getCurrentProcessName()); // getPackageName()是主进程名称
    }

    public String getDatabaseName(String baseName) {
        // For example, base "events" gives "events.db" in the main process and "events-push.db" in
        // process "com.example.app:push", so each process gets its own file.
        String suffix = getProcessSuffix();
        if (TextUtils.isEmpty(suffix)) {
            return baseName + ".db";
        } else {
            return baseName + "-" + suffix + ".db";
        }
    }

    /**
     * 通过ActivityManager获取当前进程名称
     * getRunningAppProcesses()有可能返回空对象
     */
    private static String getProcessNameByActivityManager(Context context) {
        if (context == null) {
            return "";
        }

        try {
            int pid = android.os.Process.myPid();
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            // A null service or a null process list both fall through to the empty result at the
            // end.
            if (am != null) {
                List<ActivityManager.RunningAppProcessInfo> infos = am.getRunningAppProcesses();
                if (infos != null) {
                    for (ActivityManager.RunningAppProcessInfo info : infos) {
                        // The first entry with this pid decides the result; if its name is empty,
                        // the search ends with an empty string.
                        if (info.pid == pid) {
                            String procName = info.processName;
                            if (!TextUtils.isEmpty(procName)) {
                                return procName;
                            }

                            return "";
                        }
                    }
                }
            }
        } catch (Throwable throwable) {
            if (Logger.DEBUG) {
                Logger.error(TAG, "getProcessNameByActivityManager exception:", throwable);
            } else {
                Logger.error(TAG, "getProcessNameByActivityManager exception:" + throwable.getMessage());
            }
        }

        return "";
    }

}
