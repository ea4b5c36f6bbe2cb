package com.renlero.icebridge.android16;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;

/**
 * Decides whether a launch target in a disabled state may be recovered.
 */
public final class LaunchRecoveryPolicy {
    /**
     * Same value as PackageManager.COMPONENT_ENABLED_STATE_DISABLED.
     */
    private static final int COMPONENT_ENABLED_STATE_DISABLED = 2;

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
     * Never allows recovery after launch, so only the disabled states qualify.
     */
    public static boolean isRecoverableState(int state, boolean hasResolvedActivity) {
        return isRecoverableState(state, false, true, hasResolvedActivity);
    }

    public static boolean isRecoverableState(
            int state,
            boolean allowRecoveryAfterLaunch,
            boolean hasRecoveryTarget,
            boolean hasResolvedActivity) {
        // A resolved activity means the launch can proceed, so there is nothing to recover.
        if (hasResolvedActivity) {
            return false;
        }
        // && binds tighter than ||: any disabled state qualifies; otherwise both flags must be
        // true.
        return state == COMPONENT_ENABLED_STATE_DISABLED
                || state == PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER
                || state == PackageManager.COMPONENT_ENABLED_STATE_DISABLED_UNTIL_USED
                || hasRecoveryTarget && allowRecoveryAfterLaunch;
    }

    private static String packageName(ComponentName component) {
        String packageName = component.getPackageName();
        return packageName == null || packageName.isEmpty() ? null : packageName;
    }
}
