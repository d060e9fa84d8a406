package com.evmerel.account.base.manager;

import android.content.Context;
import android.text.TextUtils;

import com.evmerel.account.base.BuildConfig;
import com.evmerel.account.base.OnAccountInfoRemouteResultListener;
import com.evmerel.account.base.utils.AccountUtils;
import com.vivo.ic.BaseLib;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Masking and encryption of account fields, the SDK's report gates, its preferences, and the
 * listeners waiting for account info from the account app.
 */
public class EncryptUtils {
    private static final EncryptUtils INSTANCE = new EncryptUtils();
    /**
     * Copy-on-write so a listener can remove itself while notifyResult iterates.
     */
    private final CopyOnWriteArrayList<OnAccountInfoRemouteResultListener> listeners = new CopyOnWriteArrayList<>();

    public static EncryptUtils getInstance() {
        return INSTANCE;
    }

    public void addListener(OnAccountInfoRemouteResultListener listener) {
        listeners.add(listener);
    }

    public void removeListener(OnAccountInfoRemouteResultListener listener) {
        listeners.remove(listener);
    }

    public void notifyResult(String json) {
        // Every registered listener gets every result, and stays registered until removeListener
        // is called.
        for (OnAccountInfoRemouteResultListener listener : listeners) {
            listener.onAccountInfoResult(json);
        }
    }

    /**
     * Apps not signed with the platform key cannot read the account's fields in plain, so their
     * openid is cached from the account app's data when the SDK starts.
     */
    public static boolean needEncrypt(Context context) {
        return !AccountUtils.isSystemSign(context, context.getPackageName());
    }

    /** Release builds of the SDK report their use. */
    public static boolean isReportEnabled() {
        return !BuildConfig.DEBUG;
    }

    /** Debuggable host apps are not reported. */
    public static boolean isReportAllowed(Context context) {
        return !AccountUtils.isAppDebuggable(context);
    }

    public static String streamToString(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Bytes are gathered whole before decoding, so a multibyte UTF-8 character split across
        // two reads stays intact.
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toString("UTF-8");
    }

    /** Keeps the first three and last four digits: 13812345678 becomes 138****5678. */
    public static String encryptPhone(String phone) {
        // Null or empty numbers, and numbers under 8 characters, come back unchanged.
        if (TextUtils.isEmpty(phone) || phone.length() < 8) {
            return phone;
        }
        return phone.substring(0, 3) + "****" + phone.substring(phone.length() - 4);
    }

    /** Keeps the first letter of the name part: alice@mail.com becomes a****@mail.com. */
    public static String encryptEmail(String email) {
        int at = TextUtils.isEmpty(email) ? -1 : email.indexOf('@');
        // Null, empty, no '@', or '@' as the first character: returned unchanged.
        if (at < 1) {
            return email;
        }
        return email.charAt(0) + "****" + email.substring(at);
    }

    /**
     * The password is encrypted with the account server's public key, which only the account
     * server hands out; without it this fails.
     */
    public static String encryptPassword(String password) throws Exception {
        throw new GeneralSecurityException("no public key of the account server");
    }

    public static void putLong(String key, long value) {
        // apply writes asynchronously; the value is readable at once in this process but may not
        // yet be on disk.
        BaseLib.getContext().getSharedPreferences("accountSdk_shared_info", Context.MODE_PRIVATE).edit()
                .putLong(key, value).apply();
    }

    public static long getLong(String key) {
        // An unset key reads as 0.
        return BaseLib.getContext().getSharedPreferences("accountSdk_shared_info", Context.MODE_PRIVATE)
                .getLong(key, 0);
    }
}
