package com.renlero.icebridge.android16;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;

/**
 * Decides whether a launch target in a disabled state may be recovered.
 */
public final class LaunchRecoveryPolicy {
    private LaunchRecoveryPolicy() {
    }

    /**
     * An explicit component wins over setPackage. Implicit intents, empty package names and
     * negative user ids give null.
     */
    public static String getExplicitTargetPackage(Intent intent, int userId) {
        if (intent == null || userId < 0) {
            return null;
        }
        if (intent.getComponent() != null) {
            return packageName(intent.getComponent());
        }
        String packageName = intent.getPackage();
        return packageName == null || packageName.isEmpty() ? null : packageName;
    }

    /**
     * Treats the package as known not to be hidden, so only the disabled states qualify.
     */
    public static boolean isRecoverableState(int state, boolean suspended) {
        return isRecoverableState(state, false, true, suspended);
    }

    public static boolean isRecoverableState(
            int state,
            boolean hidden,
            boolean hiddenKnown,
            boolean suspended) {
        // A suspended package is never recovered.
        if (suspended) {
            return false;
        }
        // && binds tighter than ||: any disabled state qualifies; otherwise the package must be
        // known to be hidden.
        return state == PackageManager.COMPONENT_ENABLED_STATE_DISABLED
                || state == PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER
                || state == PackageManager.COMPONENT_ENABLED_STATE_DISABLED_UNTIL_USED
                || hiddenKnown && hidden;
    }

    private static String packageName(ComponentName component) {
        String packageName = component.getPackageName();
        return packageName == null || packageName.isEmpty() ? null : packageName;
    }
}
