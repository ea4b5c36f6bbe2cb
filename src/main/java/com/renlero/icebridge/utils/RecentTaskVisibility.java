/*
 * Sets the exclude-from-recents flag on every task this app owns at the time of the call, as
 * listed by getAppTasks. Tasks created later are not affected and need another call.
 */
package com.renlero.icebridge.utils;

import android.app.Activity;
import android.app.ActivityManager;

public final class RecentTaskVisibility {
    private RecentTaskVisibility() {
    }

    /**
     * Hides every task of this app from the recents screen, or shows them again.
     */
    public static void apply(Activity activity, boolean hidden) {
        ActivityManager activityManager = activity.getSystemService(ActivityManager.class);
        for (ActivityManager.AppTask task : activityManager.getAppTasks()) {
            task.setExcludeFromRecents(hidden);
        }
    }
}
