/*
 * Implements BaseEngine on top of RootCommandRunner, whose static status is shared by every
 * RootEngine instance. The constructor starts a probe only when none has run yet. Status,
 * description and permission check all derive from that shared status, and requestPermission
 * probes again. setEnabled forwards to RootCommandRunner.setPackageEnabled and turns its result
 * into the Callback.
 */
package com.renlero.icebridge.engines;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import androidx.annotation.NonNull;

import com.renlero.icebridge.R;
import com.renlero.icebridge.utils.Util;

/**
 * Engine that thaws with "pm enable" and "pm unhide" and freezes with "pm disable-user" through
 * su. Its status is RootCommandRunner's shared root status.
 */
public final class RootEngine extends BaseEngine {

    public RootEngine(Context context) {
        super(context);
        // The shared status stays UNKNOWN until a probe has run once in this process.
        if (RootCommandRunner.getStatus() == RootCommandRunner.Status.UNKNOWN) {
            RootCommandRunner.refreshStatus(result -> notifyStatusChanged());
        }
    }

    @Override
    public boolean isAppEnabled(ApplicationInfo appInfo) {
        return appInfo.enabled;
    }

    @Override
    public void setEnabled(String packageName, boolean enabled, @NonNull Callback callback) {
        RootCommandRunner.setPackageEnabled(packageName, enabled, result -> {
            // Every unsuccessful result, whatever its cause, becomes a plain onFailure that
            // carries no detail.
            if (result.isSuccessful()) {
                callback.onSuccess();
            } else {
                callback.onFailure();
            }
        });
    }

    @Override
    public int getEngineStatus() {
        // Maps the shared status onto BaseEngine's 0/1/2 scale. UNKNOWN, NOT_AVAILABLE and any
        // other value give 0.
        switch (RootCommandRunner.getStatus()) {
            case WORKING:
                return 2;
            case NEED_PERMISSION:
                return 1;
            default:
                return 0;
        }
    }

    /**
     * Null while the root status is still unknown, so the main screen shows its "checking" text.
     */
    @Override
    public CharSequence getStatusDescription() {
        switch (RootCommandRunner.getStatus()) {
            case WORKING:
                // The enhance variant is chosen on every call, so a change to the setting shows on
                // the next refresh without a new probe.
                return Util.isEnhanceModeActive(getContext())
                        ? getContext().getString(R.string.status_description_root_working_enhance)
                        : getContext().getString(R.string.status_description_root_working);
            case NEED_PERMISSION:
                return getContext().getString(R.string.status_description_not_given_root);
            case NOT_AVAILABLE:
                return getContext().getString(R.string.status_description_no_root);
            default:
                return null;
        }
    }

    @Override
    public int checkPermission() {
        // Only WORKING counts as granted, so the UNKNOWN status during the first probe reads as
        // denied.
        return RootCommandRunner.getStatus() == RootCommandRunner.Status.WORKING
                ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
    }

    /**
     * Probes su again, which is when a root manager asks the user to grant access.
     */
    @Override
    public void requestPermission(@NonNull Callback callback) {
        RootCommandRunner.refreshStatus(result -> {
            // Reads the refreshed shared status instead of result, so the outcome matches what
            // getEngineStatus reports next.
            if (RootCommandRunner.getStatus() == RootCommandRunner.Status.WORKING) {
                callback.onSuccess();
                notifyStatusChanged();
            } else {
                callback.onFailure();
            }
        });
    }
}
