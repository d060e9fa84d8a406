/*
 * Provides a lazily created singleton whose event and switch methods do nothing: the record and
 * report methods return at once, getSwitchState returns null, and registerSwitchChangeCallback
 * returns false.
 */
package vivo.app.epm;

import android.content.ContentValues;

 public class ExceptionPolicyManager{
    public static final String LOG_KEYS_STRINGLIST_NAME = "epm-keys";
    public static final String LOG_VALUES_STRINGLIST_NAME = "epm-values";
    private static final String TAG = "FFPM";
    private static ExceptionPolicyManager sInstance;
    private ExceptionPolicyManager() {
    }

    /**
     * Synchronized, so concurrent first calls still create a single instance.
     */
    public static synchronized ExceptionPolicyManager getInstance() {
        if (sInstance == null) {
            sInstance = new ExceptionPolicyManager();
        }
        return sInstance;
    }

    public void recordEvent(int type, long time, ContentValues values) {
    }

    public void reportEvent(int type, long time, ContentValues values) {
    }

    public void reportEvent(int type, long time, String data) {
    }
    public void unregisterSwitchChangeCallback(Switch switchState, IConfigChangeCallback callback) {
    }

    public Switch getSwitchState(String key) {
        return null;
    }

    public Switch getSwitchState(String key, String subKey) {
        return null;
    }

    public boolean registerSwitchChangeCallback(Switch switchState, IConfigChangeCallback callback) {
        return false;
    }

}
