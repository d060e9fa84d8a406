/*
 * Asks a system content provider for a unified config file and extracts from its JSON the version
 * number that applies to the given app id and source app id. doWork chains the two halves:
 * queryConfigContent picks the provider URI from an installed package's version code, queries it
 * and returns the last non-null blob as text, then parseVersion scans its "versions" array. The
 * task is a WaitTimeRunnable with a five second timeout, and each failure along the way is logged
 * and turned into an empty string or a version of 0 instead of being thrown.
 */
package com.vivo.analytics.settings;

import android.content.ContentProviderClient;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

import com.vivo.analytics.internal.log.Logger;
import com.vivo.analytics.task.WaitTimeRunnable;

public final class UnifyConfigQuery extends WaitTimeRunnable<Long> {

    private static final String TAG = "UnifyConfig";
    /**
     * These four values are sent as the query's selection arguments, in this order.
     */
    private static final String TARGET_TYPE = "vivodata";
    private static final String FILE_TYPE = "1";
    private static final String FILE_VERSION = "100";
    private static final String IDENTIFIER = "id_vivodata";

    private Context context;

    private String appId;

    private String sourceAppId;

    public UnifyConfigQuery(Context context, String appId, String sourceAppId) {
        super("v-unify-config");
        this.context = context;
        this.appId = appId;
        this.sourceAppId = sourceAppId;
    }

    /**
     * Returns 0 for empty text, an empty or non-integer appId, a missing or non-array "versions"
     * value, or no matching entry. Parse errors, such as a non-numeric sourceAppId or an array
     * element that is not an object, are caught, and the fallback version found before the error
     * is returned.
     */
    private long parseVersion(String text) {
        long defaultVersion = 0;
        if (TextUtils.isEmpty(text)) {
            return defaultVersion;
        }

        try {
            String formatId = ""; // appId
            String formatSourceId = "";  // 来源AppId
            int newId;
            if (TextUtils.isEmpty(appId)) {// 没有设置AppId
                return 0;
            } else {
                // Normalizing through an int lets "007" match an entry whose id is "7"; a
                // non-numeric appId throws here and ends in the catch with 0.
                newId = Integer.parseInt(appId);
                formatId = String.valueOf(newId);
            }
            // 来源AppId不为空且与当前AppId不同时才参与匹配
            if (!TextUtils.isEmpty(sourceAppId) && !sourceAppId.equals(appId)) {
                formatSourceId = String.valueOf(Integer.parseInt(sourceAppId));
            }

            JSONObject json = new JSONObject(text);
            if (json.has("versions")) {
                JSONArray versions = json.optJSONArray("versions");
                if (versions == null) {
                    if (Logger.isDebug) {
                        Logger.debug(TAG, "no have versions key of json!");
                    }
                    return defaultVersion;
                }
                for (int i = 0, len = versions.length(); i < len; ++i) {
                    JSONObject app = versions.getJSONObject(i);
                    String id = "";
                    String sid = "";
                    long version = 0;
                    if (app.has("id")) {// APPId
                        id = app.optString("id", "").trim();
                    }
                    if (app.has("s")) {// 来源 APPId
                        sid = app.optString("s", "").trim();
                    }
                    if (app.has("v")) {// 版本号
                        version = app.optLong("v", 0);
                    }
                    // An exact id and source match returns at once. An entry for this app without
                    // "s" is kept as a fallback only while a source id is in use, and a later such
                    // entry replaces an earlier one. Example: appId 12, source 34, entries {id 12,
                    // v 5} then {id 12, s 34, v 9} return 9; with only the first entry the result
                    // is 5.
                    if (formatId.equals(id)) {
                        if (formatSourceId.equals(sid)) {// 来源AppId相同.
                            return version;
                        } else if (!TextUtils.isEmpty(formatSourceId) && TextUtils.isEmpty(sid)) {
                            defaultVersion = version;
                        }
                    }
                }
            }
        } catch (Exception e) {
            if (Logger.isDebug) {
                Logger.error(TAG, "find exception! ", e);
            } else {
                Logger.error(TAG, "find exception! " + e.getMessage());
            }
        }

        return defaultVersion;
    }

    // 获取联合配置的地址
    private String getProviderUri() {
        // Uses the first authority when isAbeProvider is true and the second otherwise, which
        // includes the case where the package is not installed.
        return isAbeProvider() ? "content://com.vivo.abe.unifiedconfig.provider/configs" :
                "content://com.vivo.daemonservice.unifiedconfigprovider/configs";
    }

    // 是否是AbeProvider
    private boolean isAbeProvider() {
        // The SDK level is only logged; the choice rests on the package version code alone, with
        // 40700 or higher selecting the first provider.
        int sdkVersion = Build.VERSION.SDK_INT;
        int packageVersion = getAbeVersionCode();
        if (Logger.isDebug) {
            Logger.debug(TAG, "sdkVersion = " + sdkVersion + ", abeCode = " + packageVersion);
        }
        return packageVersion >= 40700; // 版本号是否不低于40700
    }

    // 获取Abe版本号
    private int getAbeVersionCode() {
        // Stays 0 when the package is absent or the lookup throws, which makes isAbeProvider
        // return false.
        int packageCode = 0;
        PackageManager pm = context.getPackageManager();
        try {
            packageCode = pm.getPackageInfo(
                    "com.vivo.abe", 0).versionCode;
        } catch (Throwable e) {
            if (Logger.isDebug) {
                Logger.error(TAG, "packageCode exception", e);
            } else {
                Logger.error(TAG, "packageCode exception: " + e.getMessage());
            }
        }
        return packageCode;
    }

    private String queryConfigContent() {
        String configContent = "";
        Cursor cursor = null;
        Uri uri = null;
        try {
            uri = Uri.parse(getProviderUri());
        } catch (Throwable e) {
            if (Logger.isDebug) {
                Logger.error(TAG, "unify config Uri.parse exception", e);
            } else {
                Logger.error(TAG, "unify config Uri.parse exception: " + e.getMessage());
            }
        }

        ContentProviderClient client = null;// 内容Provider;
        // A null uri from a failed parse leaves client null. The unstable client is used so that a
        // crash of the provider process surfaces as an exception in this query instead of taking
        // this process down with it.
        if (uri != null) {
            try {
                // 获取内容Provider的客户端.
                client = context.getContentResolver().acquireUnstableContentProviderClient(uri);
            } catch (Throwable e) {
                if (Logger.isDebug) {
                    Logger.error(TAG, "unify config " +
                            "acquireUnstableContentProviderClient exception:", e);
                } else {
                    Logger.error(TAG, "unify config " +
                            "acquireUnstableContentProviderClient exception:" +
                            e.getMessage());
                }
            }
        }

        // 查询参数
        String[] selectionArgs = {TARGET_TYPE, FILE_TYPE, FILE_VERSION, IDENTIFIER};
        // 内容提供者的查询
        try {
            // Selection is null and the four identifiers go only as selectionArgs, so interpreting
            // them is left to the provider; with no client the query is skipped and "" is
            // returned.
            if (client != null) {
                cursor = client.query(uri, null, null, selectionArgs, null);
            } else {
                if (Logger.isDebug) {
                    Logger.error(TAG, "getContentResolver failed!!");
                }
            }
            // Every row is visited and each non-null blob in column 3 overwrites configContent, so
            // the last such row wins; a row with a null blob keeps the previous value.
            if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                do {
                    // id: 0, targetIdentifier: 1, fileVersion: 2
                    byte[] fileContent = cursor.getBlob(3);// 查询文件内容
                    if (fileContent != null) {
                        // Decodes with the platform default charset, which is UTF-8 on Android.
                        configContent = new String(fileContent);
                    }
                    if (Logger.isDebug) {
                        Logger.debug(TAG, "id: " + cursor.getInt(0)
                                + ", targetIdentifier: " + cursor.getString(1)
                                + ", fileVersion: " + cursor.getString(2));

                        Logger.debug(TAG, "file content: " + configContent);
                    }
                } while (cursor.moveToNext());
            } else {
                if (Logger.isDebug) {
                    Logger.debug(TAG, "unify config no data!!");
                }
            }
        } catch (Exception e) {
            if (Logger.isDebug) {
                Logger.error(TAG, "unify config request exception", e);
            } else {
                Logger.error(TAG, "unify config request exception: " + e.getMessage());
            }
        } finally {
            // Cursor and client are closed in finally on every path, each inside its own try, so a
            // failure closing the cursor still lets the client be released.
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Exception e) {
                    if (Logger.isDebug) {
                        Logger.error(TAG, "unify config request close cursor exception", e);
                    } else {
                        Logger.error(TAG, "unify config request close cursor exception: "
                                + e.getMessage());
                    }
                }
            }

            if (client != null) {
                try {
                    client.close();
                } catch (Throwable e) {
                    if (Logger.isDebug) {
                        Logger.error(TAG, "unify config request release client exception", e);
                    } else {
                        Logger.error(TAG, "unify config request release client exception: "
                                + e.getMessage());
                    }
                }
            }
        }

        return configContent;
    }

    @Override
    protected long getTimeoutMillis() {
        // Five seconds, 5000 ms, returned to WaitTimeRunnable as this task's timeout.
        return TimeUnit.SECONDS.toMillis(5);
    }

    @Override
    protected Long doWork() {
        // Query and parse run in sequence on the thread executing the task; the Long is 0 both
        // when nothing matched and when the matching entry's version is 0.
        if (Logger.isDebug) {
            Logger.debug(TAG, "request unify config appId: " + appId + ", sourceAppId: " + sourceAppId);
        }
        String configContent = queryConfigContent();
        return parseVersion(configContent);
    }
}
