/*
 * Saves and restores the annotated fields of a subclass by reflection, through a preferences file
 * obtained from FbeUtil. The constructor fixes the file name. setAutoSave(true) loads once, and
 * each later persist writes every annotated field in one editor batch. Only fields declared by the
 * concrete class are examined. Fields of type int, long, boolean and String are read back; others,
 * boxed types included, are written but not restored.
 */
package com.vivo.analytics.event;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.vivo.analytics.core.utils.FbeUtil;
import com.vivo.analytics.internal.log.Logger;

import java.lang.reflect.Field;

/**
 * A record whose {@link ConfigKey} fields outlive the process: they are kept in the preferences
 * file named after the class's {@link ConfigName} (and the database, when given), each under
 * "key#field". setAutoSave(true) loads the stored values into the fields and lets persist() store
 * them; subclasses call it in their constructor, after their field defaults are set.
 */
public abstract class BaseConfig {
    private static final String TAG = "BaseConfig";

    protected final Context context;
    private final String fileName;
    private final String key;
    /**
     * Volatile because persist may be called from any thread after the constructor sets the flag.
     */
    private volatile boolean autoSave = false;

    protected BaseConfig(Context context, String database, String key) {
        this.context = context;
        this.key = key;
        ConfigName name = getClass().getAnnotation(ConfigName.class);
        // E.g. @ConfigName("x") with database "db" gives "vivo_data_x_db"; with an empty database
        // it gives "vivo_data_x". Without the annotation, the simple class name is used.
        String base = "vivo_data_" + (name != null ? name.value() : getClass().getSimpleName());
        this.fileName = TextUtils.isEmpty(database) ? base : base + "_" + database;
    }

    public Context getContext() {
        return context;
    }

    /**
     * Turning saving off keeps the field values as they are. Turning it on again reloads,
     * overwriting the in-memory values with the stored ones.
     */
    public void setAutoSave(boolean autoSave) {
        this.autoSave = autoSave;
        if (autoSave) {
            load();
        }
    }

    /**
     * Stores the current field values; false when saving is off or fails.
     */
    public boolean persist() {
        // Also false when there is no context, since the preferences cannot be reached.
        if (!autoSave || context == null) {
            return false;
        }
        try {
            SharedPreferences.Editor editor = FbeUtil.getSharedPreferences(context, fileName, Context.MODE_PRIVATE).edit();
            for (Field field : getClass().getDeclaredFields()) {
                ConfigKey configKey = field.getAnnotation(ConfigKey.class);
                if (configKey == null) {
                    continue;
                }
                field.setAccessible(true);
                String name = key + "#" + configKey.value();
                Object value = field.get(this);
                // A null field removes its key, so the next load keeps that field's default.
                if (value == null) {
                    editor.remove(name);
                } else if (value instanceof Integer) {
                    editor.putInt(name, (Integer) value);
                } else if (value instanceof Long) {
                    editor.putLong(name, (Long) value);
                } else if (value instanceof Boolean) {
                    editor.putBoolean(name, (Boolean) value);
                } else {
                    editor.putString(name, String.valueOf(value));
                }
            }
            // apply is asynchronous, so true means the batch is queued, not yet on disk.
            editor.apply();
            return true;
        } catch (Exception e) {
            // A failure before apply drops the whole batch, so none of this call's values are
            // stored.
            Logger.error(TAG, "persist " + fileName + " failed: " + e.getMessage());
            return false;
        }
    }

    private void load() {
        if (context == null) {
            return;
        }
        try {
            SharedPreferences sp = FbeUtil.getSharedPreferences(context, fileName, Context.MODE_PRIVATE);
            for (Field field : getClass().getDeclaredFields()) {
                ConfigKey configKey = field.getAnnotation(ConfigKey.class);
                String name = configKey == null ? null : key + "#" + configKey.value();
                // Keys that were never stored leave the field at the default the constructor set.
                if (name == null || !sp.contains(name)) {
                    continue;
                }
                field.setAccessible(true);
                Class<?> type = field.getType();
                // If the stored type does not match the field, the getter throws. The catch below
                // then stops the loop, leaving later fields unloaded.
                if (type == int.class) {
                    field.setInt(this, sp.getInt(name, 0));
                } else if (type == long.class) {
                    field.setLong(this, sp.getLong(name, 0L));
                } else if (type == boolean.class) {
                    field.setBoolean(this, sp.getBoolean(name, false));
                } else if (type == String.class) {
                    field.set(this, sp.getString(name, null));
                }
            }
        } catch (Exception e) {
            Logger.error(TAG, "load " + fileName + " failed: " + e.getMessage());
        }
    }
}
