/*
 * Reports the running platform; isAndroid16 matches SDK level 36 exactly, so later levels return
 * false.
 */
package com.renlero.icebridge.android16;

import android.os.Build;

public final class CapabilityProbe {
    private CapabilityProbe() {
    }

    public static boolean isAndroid16() {
        return Build.VERSION.SDK_INT == 36;
    }

    /**
     * Builds a one-line tag of the form "sdk=<level>;release=<release string>".
     */
    public static String fingerprint() {
        return "sdk=" + Build.VERSION.SDK_INT + ";release=" + Build.VERSION.RELEASE;
    }
}
