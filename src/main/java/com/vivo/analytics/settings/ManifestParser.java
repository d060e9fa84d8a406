/*
 * Reads the app's ApplicationInfo once per process and keeps the app id and four report URLs from
 * its meta-data, plus two flags derived from the application flags. The singleton's constructor
 * runs the parse synchronously through run(), so results are ready when getInstance returns, and
 * the parsed flag makes any later run return at once. When the info or its meta-data is missing,
 * appId stays "0" and getConfig returns null. setAppId can overwrite the parsed id afterwards.
 */
package com.vivo.analytics.settings;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.BaseBundle;
import android.text.TextUtils;

import com.vivo.analytics.config.AppIdConfig;
import com.vivo.analytics.config.Config;
import com.vivo.analytics.core.utils.VersionUtil;
import com.vivo.analytics.internal.log.Logger;
import com.vivo.analytics.task.NamedRunnable;

/**
 * 解析AndroidManifest.xml文件
 */
public class ManifestParser extends NamedRunnable {
    private static final String TAG = "ManiFestParser";
    private static final String DEFAULT_APP_ID = "0";
    private static final String META_KEY_PREFIX = "com.vivo.analytics.";

    private static final String KEY_APP_ID = META_KEY_PREFIX + "AppId";
    private static final String KEY_DELAY_URL = META_KEY_PREFIX + "delayUrl";
    private static final String KEY_IMMEDIATE_URL = META_KEY_PREFIX + "imediateUrl";
    private static final String KEY_TRACE_URL = META_KEY_PREFIX + "traceUrl";
    private static final String KEY_IMMEDIATE_TRACE_URL = META_KEY_PREFIX + "imediatetraceUrl";
    private static final String KEY_DATA_EXPIRATION = META_KEY_PREFIX + "DataExpiration";
    private static final int MAX_CAPACITY = 32;

    /**
     * Volatile so the double-checked locking in getInstance publishes a fully constructed instance
     * to other threads.
     */
    private volatile static ManifestParser instance;

    private final Context appContext;

    private String appId = DEFAULT_APP_ID;

    private Config config;

    private boolean systemUpdated = false;

    private volatile boolean parsed = false;

    private String cachedAppId = "";

    private boolean backupAllowed = false;

    private ManifestParser(Context context) {
        super("v-manifest");
        // Stores the application context rather than the one passed in, so the long-lived
        // singleton holds no reference to an activity or other short-lived context.
        this.appContext = context.getApplicationContext();
        parseManifestIfNeeded();
    }

    /**
     * The context matters only on the first call; later calls return the existing instance and
     * ignore their argument.
     */
    public static ManifestParser getInstance(Context context) {
        if (instance == null) {
            synchronized (ManifestParser.class) {
                if (instance == null) {
                    instance = new ManifestParser(context);
                }
            }
        }
        return instance;
    }
    // 解析Manifest文件
    private boolean parseManifestIfNeeded() {
        // Calls run() directly on the caller's thread instead of scheduling it; the return value
        // says whether a parse was started, not whether it found anything.
        if (!parsed) {// 尚未解析
            run();
            return true;
        }

        return false;
    }

    public String getAppId() {
        return appId;
    }

    public Config getConfig() {
        return config;
    }

    public boolean isBackupAllowed() {
        return backupAllowed;
    }

    public boolean isSystemUpdated() {
        return systemUpdated;
    }

    public void setAppId(String appId) {
        // Null or empty ids are ignored, so the parsed or default id is kept.
        if (!TextUtils.isEmpty(appId)) {
            this.appId = appId;
        }
    }

    @Override
    protected void execute() {// Config 解析
        if (parsed) {
            return;
        }

        // 读取Application的基本信息
        ApplicationInfo ai = VersionUtil.getApplicationInfo(appContext);

        if (ai != null) {
            // True only when both FLAG_PERSISTENT and FLAG_SYSTEM are set; a non-persistent system
            // app gives false.
            systemUpdated = (ai.flags & ApplicationInfo.FLAG_PERSISTENT) != 0 &&
                    (ai.flags & ApplicationInfo.FLAG_SYSTEM) != 0;// 常驻的系统应用

            // Evaluated only for system apps; for any other app backupAllowed keeps its initial
            // false whatever FLAG_ALLOW_BACKUP says.
            if ((ai.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
                backupAllowed = (ai.flags & ApplicationInfo.FLAG_ALLOW_BACKUP) != 0;
            }

            BaseBundle metaData = ai.metaData;
            if (metaData != null) {
                boolean useIntApp = false;
                // getString yields the default "0" both when the key is absent and when the value
                // is not a string, as with a numeric manifest value stored as an int; the int read
                // below then picks it up, so a value 1234 gives appId "1234". With no key at all
                // getInt also returns 0, leaving appId "0" while useIntApp is logged as true.
                appId = metaData.getString(KEY_APP_ID, DEFAULT_APP_ID);// Meta是APPID
                if (DEFAULT_APP_ID.equals(appId)) {
                    int value = metaData.getInt(KEY_APP_ID, 0);// 获取int类型的AppId
                    useIntApp = true;
                    appId = String.valueOf(value);// 获取appid
                }
                if (Logger.isDebug) {
                    Logger.debug(TAG, "read appId from manifest value: " + appId + ", isInt: " + useIntApp);
                }
                // 读取上报地址配置
                String imdUrl = metaData.getString(KEY_IMMEDIATE_URL, "");
                String delayUrl = metaData.getString(KEY_DELAY_URL, "");
                String imdTraceUrl = metaData.getString(KEY_IMMEDIATE_TRACE_URL, "");
                String traceUrl = metaData.getString(KEY_TRACE_URL, "");

                config = new AppIdConfig.Builder().setSingleDelayUrl(delayUrl)
                        .setSingleImdUrl(imdUrl)
                        .setTraceDelayUrl(traceUrl)
                        .setTraceImdUrl(imdTraceUrl)
                        .build();
            } else {
                if (Logger.isDebug) {
                    Logger.debug(TAG, "manifest.xml don't has <meta-data />");
                }
            }
        }

        // Set even when ApplicationInfo was null, so a failed lookup is not retried on later runs.
        parsed = true;
    }
}
