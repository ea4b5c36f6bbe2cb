/*
 * App-wide helpers for the IceBox SDK permission and for enhance mode. requestPermission stores
 * its callbacks in static fields and starts the system request from an activity. BaseActivity
 * forwards every result to onRequestPermissionsResult, which matches the request code, clears the
 * stored callbacks and calls one of them. isEnhanceModeActive combines the module check with the
 * AppConfig row.
 */
package com.renlero.icebridge.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.renlero.icebridge.databases.AppConfig;

import org.litepal.LitePal;

import java.util.Collections;
import java.util.List;

public final class Util {
    private static final String ICEBOX_SDK_PERMISSION = "com.mirotra.icebox.SDK";
    /**
     * Only results that carry this request code are handled by onRequestPermissionsResult.
     */
    private static final int REQUEST_ICEBOX_PERMISSION = 0x1ce;
    private static final String KEY_ENHANCE = "enhance_mode_enabled";

    public interface PermissionCallback {
        void onResult(List<String> permissions);
    }

    /**
     * Callbacks of the request still waiting for its result; a newer request replaces them.
     */
    private static PermissionCallback pendingGranted;
    /**
     * Only one request can be pending. A second requestPermission before the first result
     * overwrites both fields, and the earlier callbacks are never called.
     */
    private static PermissionCallback pendingDenied;

    private Util() {
    }

    /**
     * The LSPosed module hooks this method in the app's process to return true.
     */
    public static boolean isXposedActive() {
        return false;
    }

    /**
     * The module is active and the enhance switch is on. Like the settings screen, the switch is
     * read from the AppConfig table, where a missing row counts as on and only "1" as on.
     */
    public static boolean isEnhanceModeActive(Context context) {
        if (!isXposedActive()) {
            return false;
        }
        AppConfig config = LitePal.where("key = ?", KEY_ENHANCE).findFirst(AppConfig.class);
        // For example, no row gives true, a value of "1" gives true, and "0" or "true" gives
        // false.
        return config == null || "1".equals(config.getValue());
    }

    public static void requestPermission(Context context, PermissionCallback granted) {
        requestPermission(context, granted, null);
    }

    /**
     * Asks for the IceBox SDK permission. granted runs at once if it is held already. The request
     * needs an activity; with any other context denied runs at once. The result comes back
     * through BaseActivity.onRequestPermissionsResult.
     */
    public static void requestPermission(Context context, PermissionCallback granted,
                                         PermissionCallback denied) {
        List<String> permissions = Collections.singletonList(ICEBOX_SDK_PERMISSION);
        if (ContextCompat.checkSelfPermission(context, ICEBOX_SDK_PERMISSION)
                == PackageManager.PERMISSION_GRANTED) {
            // granted is called with no null check, so a non-null granted callback is required
            // here.
            granted.onResult(permissions);
            return;
        }
        // ActivityCompat.requestPermissions needs an Activity, so an application or service
        // context cannot show the system dialog.
        if (!(context instanceof Activity)) {
            if (denied != null) {
                denied.onResult(permissions);
            }
            return;
        }
        // Stored before the request, so that the result, which arrives later through the activity,
        // finds them.
        pendingGranted = granted;
        pendingDenied = denied;
        ActivityCompat.requestPermissions((Activity) context,
                new String[]{ICEBOX_SDK_PERMISSION}, REQUEST_ICEBOX_PERMISSION);
    }

    /**
     * Hands the result of the request above to its waiting callbacks; results of other requests
     * are ignored. An empty result (the request was cancelled) counts as denied.
     */
    public static void onRequestPermissionsResult(int requestCode, String[] permissions,
                                                  int[] grantResults) {
        if (requestCode != REQUEST_ICEBOX_PERMISSION) {
            return;
        }
        PermissionCallback granted = pendingGranted;
        PermissionCallback denied = pendingDenied;
        // Cleared before either callback runs, so a callback that starts a new request keeps the
        // callbacks it stores.
        pendingGranted = null;
        pendingDenied = null;
        List<String> requested = Collections.singletonList(ICEBOX_SDK_PERMISSION);
        // Only the first entry is checked, because exactly one permission was requested.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if (granted != null) {
                granted.onResult(requested);
            }
        } else if (denied != null) {
            denied.onResult(requested);
        }
    }
}
