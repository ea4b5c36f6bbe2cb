/*
 * Wraps IceBox's SDK content provider for freezing and thawing apps. setAppEnabledSettings starts
 * from the Bundle that SdkImplement builds with the authorisation PendingIntent, adds the package
 * list and the wanted state, and calls the SDK provider through the ContentResolver. A missing or
 * false reply becomes an exception. getAppEnabledSetting maps ApplicationInfo.enabled to a
 * PackageManager component state, and inspect hands off to IceBoxDiagnostic. The string constants
 * are the method name and Bundle keys that the provider call uses.
 */
package com.mirotra.icebox.sdk_client;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * Client of IceBox's SDK provider: freezes and thaws apps through IceBox.
 */
public final class IceBox {
    static final String METHOD_SET_ENABLED = "set_enabled";
    static final String EXTRA_PACKAGES = "packages";
    static final String EXTRA_ENABLE = "enable";
    static final String RESULT_KEY = "result";

    /**
     * How IceBox freezes apps; its STATE provider answers one of these names.
     */
    public enum WorkMode {
        MODE_NOT_AVAILABLE,
        MODE_PM_DISABLE_USER,
        MODE_PM_HIDE,
        MODE_DPM
    }

    private IceBox() {
        // nothing to do
    }

    /**
     * COMPONENT_ENABLED_STATE_DEFAULT (0) for an app that is not frozen; a disabled app gives
     * COMPONENT_ENABLED_STATE_DISABLED_USER.
     */
    public static int getAppEnabledSetting(ApplicationInfo appInfo) {
        return appInfo.enabled ? PackageManager.COMPONENT_ENABLED_STATE_DEFAULT
                : PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER;
    }

    /**
     * Asks IceBox to thaw (enable true) or freeze the packages. Blocks on the provider call, so it
     * belongs on a worker thread. Throws SecurityException without the SDK permission and
     * IllegalStateException when IceBox does not answer or refuses.
     */
    public static void setAppEnabledSettings(Context context, boolean enable, String... packageNames) {
        Bundle extras = SdkImplement.authorizeExtras(context);
        extras.putStringArray(EXTRA_PACKAGES, packageNames);
        extras.putBoolean(EXTRA_ENABLE, enable);
        // The arg parameter is null; everything the provider needs travels in extras.
        Bundle result = context.getContentResolver()
                .call(SdkImplement.getSdkUri(), METHOD_SET_ENABLED, null, extras);
        if (result == null) {
            throw new IllegalStateException("IceBox SDK provider returned no response");
        }
        // A reply that lacks the result key counts as a refusal, because the default read here is
        // false.
        if (!result.getBoolean(RESULT_KEY, false)) {
            throw new IllegalStateException("IceBox refused to change the packages");
        }
    }

    public static IceBoxDiagnostic inspect(Context context) {
        return IceBoxDiagnostic.inspect(context);
    }
}
