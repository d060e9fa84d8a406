/*
 * Persists annotated fields of a subclass through SharedPreferences by reflection. The constructor
 * fixes a base file name. keyFields collects the @Key fields of the subclass chain; readAll copies
 * stored values into them and commit writes them back, each routing a field to its group's file.
 * Subclasses decide when to call readAll and commit, since construction neither loads nor saves
 * anything.
 */
package com.vivo.httpdns.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.vivo.httpdns.log.HttpDnsLog;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Base of objects whose {@link Key} fields (long, int, boolean or String) are kept in
 * SharedPreferences. The file is the class's {@link Name} joined with the store name; fields of
 * another group go to a file of their own, suffixed with the group number.
 */
public class PreferenceStore {

    private static final String TAG = "PreferenceStore";

    /**
     * Runtime retention is needed because the constructor reads the annotation with getAnnotation;
     * without one, the simple class name is used as the prefix.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.TYPE)
    public @interface Name {
        String value();
    }

    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.FIELD)
    public @interface Key {
        String value();

        /**
         * Group 0 is the base file; any other group n goes to the base name plus "_n".
         */
        int group() default 0;
    }

    private final Context context;

    private final String fileName;

    protected PreferenceStore(Context context, String name) {
        this.context = context;
        Name storeName = getClass().getAnnotation(Name.class);
        String prefix = storeName != null ? storeName.value() : getClass().getSimpleName();
        // Example: a class annotated @Name("cfg") built with name "a" uses the file "cfg_a", and
        // group 2 of it uses "cfg_a_2". A null or empty name puts the package name after "cfg_".
        this.fileName = prefix + "_" + (TextUtils.isEmpty(name) ? context.getPackageName() : name);
    }

    private SharedPreferences preferences(int group) {
        return context.getSharedPreferences(group == 0 ? fileName : fileName + "_" + group, Context.MODE_PRIVATE);
    }

    /**
     * Walks from the runtime class up to, but not including, PreferenceStore, so keyed fields
     * declared in intermediate subclasses are found too. The list is rebuilt by reflection on
     * every readAll and commit.
     */
    private List<Field> keyFields() {
        List<Field> fields = new ArrayList<>();
        for (Class<?> c = getClass(); c != PreferenceStore.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (field.isAnnotationPresent(Key.class)) {
                    // Lets private fields be read and written by the reflective get and set calls
                    // below.
                    field.setAccessible(true);
                    fields.add(field);
                }
            }
        }
        return fields;
    }

    /**
     * Loads the stored value of each keyed field; a key never stored leaves the field as it is.
     * With allGroups false only group 0 is read.
     */
    protected void readAll(boolean allGroups) {
        for (Field field : keyFields()) {
            Key key = field.getAnnotation(Key.class);
            SharedPreferences sp = preferences(key.group());
            // For a key never stored, the contains check keeps the field's initial value instead
            // of overwriting it with the 0, false or null defaults below.
            if ((!allGroups && key.group() != 0) || !sp.contains(key.value())) {
                continue;
            }
            try {
                Class<?> type = field.getType();
                // Dispatch is on the declared field type; any type other than long, int and
                // boolean is read as a String.
                if (type == long.class) {
                    field.setLong(this, sp.getLong(key.value(), 0L));
                } else if (type == int.class) {
                    field.setInt(this, sp.getInt(key.value(), 0));
                } else if (type == boolean.class) {
                    field.setBoolean(this, sp.getBoolean(key.value(), false));
                } else {
                    field.set(this, sp.getString(key.value(), null));
                }
            } catch (IllegalAccessException | ClassCastException e) {
                HttpDnsLog.error(TAG, "read " + key.value() + " failed: " + e.getMessage());
            }
        }
    }

    /**
     * Writes every keyed field to its group's file and waits for the writes.
     */
    protected boolean commit() {
        // One editor per group, so each file is written in a single commit.
        Map<Integer, SharedPreferences.Editor> editors = new HashMap<>();
        for (Field field : keyFields()) {
            Key key = field.getAnnotation(Key.class);
            SharedPreferences.Editor editor = editors.get(key.group());
            if (editor == null) {
                editor = preferences(key.group()).edit();
                editors.put(key.group(), editor);
            }
            try {
                Object value = field.get(this);
                // Dispatch here is on the runtime value, so a null String falls through to
                // putString with null, which SharedPreferences treats as removing the key. A later
                // readAll then leaves that field untouched.
                if (value instanceof Long) {
                    editor.putLong(key.value(), (Long) value);
                } else if (value instanceof Integer) {
                    editor.putInt(key.value(), (Integer) value);
                } else if (value instanceof Boolean) {
                    editor.putBoolean(key.value(), (Boolean) value);
                } else {
                    editor.putString(key.value(), (String) value);
                }
            } catch (IllegalAccessException e) {
                HttpDnsLog.error(TAG, "write " + key.value() + " failed: " + e.getMessage());
            }
        }
        boolean ok = true;
        for (SharedPreferences.Editor editor : editors.values()) {
            // The non-short-circuit &= commits every editor even after one fails. The result is
            // true only if every commit succeeded, and each Editor.commit blocks until its file is
            // written.
            ok &= editor.commit();
        }
        return ok;
    }
}
