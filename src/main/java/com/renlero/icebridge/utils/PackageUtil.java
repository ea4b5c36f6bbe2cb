/*
 * Looks up this app's own PackageInfo with no flags and returns its versionName. It falls back to
 * a fixed text when the lookup throws NameNotFoundException.
 */
package com.renlero.icebridge.utils;

import android.content.Context;
import android.content.pm.PackageManager;

public final class PackageUtil {
    private PackageUtil() {
    }

    /**
     * This app's versionName, or "unknown" when the package manager cannot report it.
     */
    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "unknown";
        }
    }
}
