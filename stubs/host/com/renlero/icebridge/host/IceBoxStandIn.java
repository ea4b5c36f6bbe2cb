package com.renlero.icebridge.host;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

/**
 * Stand-in for the IceBox app's providers on the Robolectric host (the app itself is not rebuilt):
 * "query_mode" answers its work mode, and "set_enabled" freezes or thaws packages by changing their
 * enabled state in the package manager. Callers need the permission com.mirotra.icebox.SDK.
 */
public class IceBoxStandIn extends ContentProvider {
    /** The work mode that "query_mode" answers; a test may change it. */
    public static String workMode = "MODE_PM_DISABLE_USER";

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        Bundle result = new Bundle();
        if ("query_mode".equals(method)) {
            result.putString("work_mode", workMode);
            return result;
        }
        if (!"set_enabled".equals(method) || extras == null || extras.getParcelable("authorize") == null) {
            return null;
        }
        if (getContext().checkCallingOrSelfPermission("com.mirotra.icebox.SDK")
                != PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException("com.mirotra.icebox.SDK not granted");
        }
        String[] packages = extras.getStringArray("packages");
        boolean enable = extras.getBoolean("enable");
        boolean changed = packages != null;
        for (String packageName : packages == null ? new String[0] : packages) {
            changed &= StandInDevice.setFrozen(packageName, !enable);
        }
        result.putBoolean("result", changed);
        return result;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
