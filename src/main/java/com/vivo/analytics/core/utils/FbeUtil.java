/*
 * Moves an SDK's SQLite databases and SharedPreferences between credential-encrypted and
 * device-protected storage, depending on whether the user is still locked, then hands back a
 * Context whose storage paths match. The public entry points call a migrate routine and then
 * getStorageContext, which both consult isUserLocked, so the move and the choice of context agree.
 * A marker file per store, kept in device-protected storage, records that data was moved there.
 * Once a move for a name has run, a per-name cache shared by all threads makes later calls skip it
 * for the rest of the process. Migration is skipped whenever the manifest allows backup.
 */
package com.vivo.analytics.core.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.UserManager;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import com.vivo.analytics.settings.ManifestParser;
import com.vivo.analytics.internal.log.Logger;

import java.io.File;
import java.util.concurrent.ConcurrentHashMap;

public class FbeUtil {
    private static final String LOG_TAG = "FBEUtil";
    /**
     * Joined with a store name to form marker file names, so a database and a preferences file
     * with the same name get separate markers.
     */
    private static final String SP_FLAG_PREFIX = "vivo_analytics_fbe_sp_";
    private static final String SQLITE_FLAG_PREFIX = "vivo_analytics_fbe_sqlite_";
    /**
     * Subdirectory of the device-protected files dir that holds the marker files.
     */
    public static final String FBE_DIR_NAME = "vivo_data_fbe_dir";

    /**
     * Keyed by preferences name; an entry means a move already ran in this process. The map is
     * also the lock for the check-then-move block, so two threads cannot move the same store
     * twice.
     */
    private static ConcurrentHashMap<String, Boolean> spMovedCache = new ConcurrentHashMap<>(12);
    /**
     * Same role as spMovedCache, keyed by database name.
     */
    private static ConcurrentHashMap<String, Boolean> dbMovedCache = new ConcurrentHashMap<>(12);

    /**
     * Migrates srcDatabaseName when it is non-empty, else camSvrDatabaseName, switches to a
     * device-protected context while locked, then renames. Example: ("old.db", "new.db") migrates
     * old.db and renames it to new.db; ("", "new.db") migrates new.db with no rename.
     */
    public static Context prepareDatabaseContext(Context context, final String srcDatabaseName, final String camSvrDatabaseName) {
        boolean needRename = !TextUtils.isEmpty(srcDatabaseName);
        final String finalDatabaseName = (needRename ? srcDatabaseName : camSvrDatabaseName);
        // isFbeSupported returns a constant true, so this block runs on every call.
        if (isFbeSupported()) {
            migrateDatabase(context, finalDatabaseName);
            context = getStorageContext(context);
        }

        // The rename runs after the context switch, so it acts on the file in whichever storage
        // the caller will open.
        if (needRename) {
            renameDatabase(context, srcDatabaseName, camSvrDatabaseName);
        }
        return context;
    }

    /**
     * The database half of prepareDatabaseContext, without the rename and without the
     * isFbeSupported check.
     */
    public static Context migrateDatabaseAndGetContext(Context context, String databaseName) {
        migrateDatabase(context, databaseName);
        return getStorageContext(context);
    }

    /**
     * Migrates first so the returned object reads the file where the data now lives.
     */
    public static SharedPreferences getSharedPreferences(@NonNull Context context, String name, int mode) {
        if (isFbeSupported()) {
            migrateSharedPreferences(context, name);
            context = getStorageContext(context);
        }
        return context.getSharedPreferences(name, mode);
    }

    /**
     * Returns true only when a move call reported success, or when unlocked with a marker while
     * already in device-protected storage; every skip path returns false.
     */
    private static boolean migrateDatabase(@NonNull Context context, String databaseName) {
        if (ManifestParser.getInstance(context).isBackupAllowed()) {
            return false;
        }

        // Fast path outside the lock; the same test is repeated inside the synchronized block.
        if (dbMovedCache.get(databaseName) != null) {
            return false;
        }

        final String sqliteFlagFilename = SQLITE_FLAG_PREFIX + databaseName;
        boolean moved = false;
        // Locked with no marker: move the database into device-protected storage and write the
        // marker.
        if (isUserLocked(context)) {
            if (!hasFbeFlagFile(context, sqliteFlagFilename)) {
                synchronized (dbMovedCache) {
                    if (dbMovedCache.get(databaseName) == null) {
                        Context deContext = null;
                        // When the caller's context is already device-protected, the application
                        // context is used as the source instead of creating another
                        // device-protected context.
                        if (context.isDeviceProtectedStorage()) {
                            deContext = context.getApplicationContext();
                            moved = context.moveDatabaseFrom(deContext, databaseName);
                        } else {
                            deContext = context.createDeviceProtectedStorageContext();
                            moved = deContext.moveDatabaseFrom(context, databaseName);
                        }
                        if (Logger.DEBUG_ENABLED) {
                            Logger.d(LOG_TAG, "moveDatabaseFrom ce to de");
                        }
                        // The marker and cache entry are written whether or not moveDatabaseFrom
                        // succeeded.
                        createFbeFlagFile(context, sqliteFlagFilename);
                        dbMovedCache.put(databaseName, Boolean.TRUE);
                    }
                }
            } else {
                if (Logger.DEBUG_ENABLED) {
                    Logger.d(LOG_TAG, "moveDatabaseFrom current mode is fbe and last mode is fbe, no need move");
                }
            }
        } else if (hasFbeFlagFile(context, sqliteFlagFilename)) {
            // mode is normal
            synchronized (dbMovedCache) {
                // Unlocked with a marker: move the database back out of device-protected storage
                // and clear the marker. A device-protected caller skips the move and counts as
                // moved.
                if (dbMovedCache.get(databaseName) == null) {
                    moved = context.isDeviceProtectedStorage()
                            || context.moveDatabaseFrom(context.createDeviceProtectedStorageContext(), databaseName);
                    deleteFbeFlagFile(context, sqliteFlagFilename);
                    dbMovedCache.put(databaseName, Boolean.TRUE);
                }
            }
        } else {
            if (Logger.DEBUG_ENABLED) {
                Logger.d(LOG_TAG, "moveDatabaseFrom current mode is normal and last mode is normal, no need move");
            }
        }
        return moved;
    }

    /**
     * Mirrors migrateDatabase for SharedPreferences, using spMovedCache and the preferences marker
     * prefix. The three cases are the same: locked without a marker moves in, unlocked with a
     * marker moves back, anything else does nothing.
     */
    private static boolean migrateSharedPreferences(@NonNull Context context, String name) {
        boolean moved = false;

        if (ManifestParser.getInstance(context).isBackupAllowed()) {
            if (Logger.DEBUG_ENABLED) {
                Logger.d(LOG_TAG, "moveSharedPreferencesFrom DefaultToDeviceProtectedStorage");
            }
            return false;
        }

        if (spMovedCache.get(name) != null) {
            if (Logger.DEBUG_ENABLED) {
                Logger.d(LOG_TAG, "moveSharedPreferencesFrom moved");
            }
            return false;
        }

        final String spFlagFilename = SP_FLAG_PREFIX + name;
        // 当前模式为FBE模式
        if (isUserLocked(context)) {
            if (!hasFbeFlagFile(context, spFlagFilename)) {
                synchronized (spMovedCache) {
                    if (spMovedCache.get(name) == null) {
                        Context deContext = null;
                        if (context.isDeviceProtectedStorage()) {
                            deContext = context.getApplicationContext();
                            moved = context.moveSharedPreferencesFrom(deContext, name);
                        } else {
                            deContext = context.createDeviceProtectedStorageContext();
                            moved = deContext.moveSharedPreferencesFrom(context, name);
                        }
                        if (Logger.DEBUG_ENABLED) {
                            Logger.d(LOG_TAG, "moveSharedPreferencesFrom ce to de " + (moved == true ? "ok" : "failed"));
                        }
                        createFbeFlagFile(context, spFlagFilename);
                        spMovedCache.put(name, Boolean.TRUE);
                    }
                }
            } else {
                if (Logger.DEBUG_ENABLED) {
                    Logger.d(LOG_TAG, "moveSharedPreferencesFrom current mode is fbe and last mode is fbe, no need move");
                }
            }
        } else if (hasFbeFlagFile(context, spFlagFilename)) {
            synchronized (spMovedCache) {
                if (spMovedCache.get(name) == null) {
                    // A device-protected caller leaves the file where it is and reports true.
                    moved = context.isDeviceProtectedStorage()
                            || context.moveSharedPreferencesFrom(context.createDeviceProtectedStorageContext(), name);
                    deleteFbeFlagFile(context, spFlagFilename);
                    if (Logger.DEBUG_ENABLED) {
                        Logger.d(LOG_TAG, "moveSharedPreferencesFrom de to ce ");
                    }
                    spMovedCache.put(name, Boolean.TRUE);
                }
            }
        }
        return moved;
    }

    /**
     * Resolves srcDbName through the given context, so after prepareDatabaseContext switches
     * contexts it acts in device-protected storage. Returns false when the source file is absent
     * or renameTo fails.
     */
    private static boolean renameDatabase(Context context, String srcDbName, String dbName) {
        boolean result = false;
        File src = context.getDatabasePath(srcDbName);
        if (src != null && src.exists()) {
            File dst = new File(src.getParentFile(), dbName);
            result = src.renameTo(dst);
            if (Logger.DEBUG_ENABLED) {
                Logger.d(LOG_TAG, "rename database file from " + srcDbName + " to " + dbName + ", result: " + result);
            }
        }
        return result;
    }

    /**
     * Treats a device-protected context as not locked and a null UserManager as locked. Any
     * exception while querying counts as not locked.
     */
    private static boolean isUserLocked(Context context) {
        // already running in device-protected storage
        if (context.isDeviceProtectedStorage()) {
            return false;
        }
        boolean unlocked = false;
        try {
            UserManager userManager = context.getSystemService(UserManager.class);
            unlocked = (userManager != null && userManager.isUserUnlocked());
        } catch (Throwable t) {
            if (Logger.DEBUG_ENABLED) {
                Logger.e(LOG_TAG, "isUnlock Exception:", t);
            } else {
                Logger.e(LOG_TAG, "isUnlock Exception:" + t.getMessage());
            }
            return false;
        }
        return !unlocked;
    }

    /**
     * Returns a device-protected context only while locked; otherwise returns the caller's own
     * context.
     */
    private static Context getStorageContext(@NonNull Context context) {
        if (isUserLocked(context)) {
            return context.createDeviceProtectedStorageContext();
        }
        return context;
    }

    @RequiresApi(api = Build.VERSION_CODES.N)
    private static Context getDeviceProtectedContext(Context context) {
        // Avoids wrapping a context that is already device-protected.
        return !context.isDeviceProtectedStorage() ? context.createDeviceProtectedStorageContext() : context;
    }

    @RequiresApi(api = Build.VERSION_CODES.N)
    private static boolean hasFbeFlagFile(Context context, final String filename) {
        return getFbeFlagFile(context, filename).exists();
    }

    @RequiresApi(api = Build.VERSION_CODES.N)
    private static File getFbeFlagFile(Context context, final String filename) {
        // Markers live under the device-protected files dir so they can be read while the user is
        // locked. The marker directory is created as a side effect, even when called only from
        // hasFbeFlagFile.
        Context content = getDeviceProtectedContext(context);
        File baseDir = content.getFilesDir();
        File dir = new File(baseDir, FBE_DIR_NAME);
        if (!dir.exists()) {
            dir.mkdir();
        }
        return new File(dir, filename);
    }

    @RequiresApi(api = Build.VERSION_CODES.N)
    private static void createFbeFlagFile(Context context, final String filename) {
        File file = getFbeFlagFile(context, filename);
        // Errors are logged and swallowed. Without a marker, the next locked process start
        // attempts the move again.
        try {
            file.createNewFile();
        } catch (Exception e) {
            if (Logger.DEBUG_ENABLED) {
                Logger.e(LOG_TAG, "createFbeFlagFile Exception:", e);
            } else {
                Logger.e(LOG_TAG, "createFbeFlagFile Exception:" + e.getMessage());
            }
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.N)
    private static void deleteFbeFlagFile(Context context, final String filename) {
        File file = getFbeFlagFile(context, filename);
        // Errors are logged and swallowed, so migration still completes and the cache entry is
        // still set.
        try {
            file.delete();
        } catch (Exception e) {
            if (Logger.DEBUG_ENABLED) {
                Logger.e(LOG_TAG, "rmFbeFlagFile Exception:", e);
            } else {
                Logger.e(LOG_TAG, "rmFbeFlagFile Exception:" + e.getMessage());
            }
        }
    }

    /**
     * Constant true; prepareDatabaseContext and getSharedPreferences gate all migration on it.
     */
    private static boolean isFbeSupported() {
        return true;
    }
}
