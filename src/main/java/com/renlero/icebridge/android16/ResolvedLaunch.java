/*
 * Extracts the target package and activity class of a resolved activity start from loosely typed
 * arguments. from takes Objects, so reflective call arguments can be passed in unchanged.
 */
package com.renlero.icebridge.android16;

import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;

public final class ResolvedLaunch {
    public final String targetPackage;
    public final String targetActivity;

    private ResolvedLaunch(String targetPackage, String targetActivity) {
        this.targetPackage = targetPackage;
        this.targetActivity = targetActivity;
    }

    public static ResolvedLaunch from(Object resolveInfo, Object activityInfo) {
        ActivityInfo activity = null;
        // A direct ActivityInfo wins. The ResolveInfo is consulted only when activityInfo is not
        // an ActivityInfo, including when it is null.
        if (activityInfo instanceof ActivityInfo) {
            activity = (ActivityInfo) activityInfo;
        } else if (resolveInfo instanceof ResolveInfo) {
            activity = ((ResolveInfo) resolveInfo).activityInfo;
        }
        // A missing package or class name yields null rather than a partial result.
        if (activity == null || activity.packageName == null || activity.name == null) {
            return null;
        }
        return new ResolvedLaunch(activity.packageName, activity.name);
    }
}
