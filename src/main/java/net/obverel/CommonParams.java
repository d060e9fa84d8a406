/*
 * Builds a new map on each call holding the package name and, when the package info is found, the
 * version code as text.
 */
package net.obverel;

import app.util.Logger;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import androidx.collection.ArrayMap;

import com.vivo.ic.BaseLib;

import java.util.Map;

/**
 * Parameters every RequestBuilder request carries: the app's package name and version code.
 */
public class CommonParams {

    public static Map<String, Object> getParams() {
        Map<String, Object> params = new ArrayMap<>();
        Context context = BaseLib.getContext();
        // Without a context the map comes back empty.
        if (context == null) {
            return params;
        }
        params.put("pkgName", context.getPackageName());
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // The long version code is stored as a String.
            params.put("versionCode", String.valueOf(info.getLongVersionCode()));
        } catch (PackageManager.NameNotFoundException e) {
            // If the lookup fails, the map keeps only pkgName.
            Logger.error("CommonParams", "getPackageInfo error: " + e.getMessage());
        }
        return params;
    }
}
