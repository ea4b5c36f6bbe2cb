/*
 * Abstract contract for a freeze and thaw backend. A subclass reports whether an app is enabled,
 * changes one package's state and reports the outcome through Callback, and exposes a numeric
 * status, a text for it, a permission check and a permission request. Subclasses use the stored
 * context for strings and permission work.
 */
package com.renlero.icebridge.engines;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import androidx.annotation.NonNull;

/**
 * An unfreezing service (IceBox or root). It keeps the context it was built with, which may be an
 * activity, since requesting a permission needs one.
 */
public abstract class BaseEngine {
    public interface Callback {
        void onSuccess();

        void onFailure();
    }

    private final Context context;

    public BaseEngine(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    /**
     * False for an app this engine counts as frozen.
     */
    public abstract boolean isAppEnabled(ApplicationInfo appInfo);

    /**
     * The outcome arrives only through callback; RootEngine, for one, calls it after its command
     * has finished.
     */
    public abstract void setEnabled(String packageName, boolean enabled, @NonNull Callback callback);

    /**
     * 0 unavailable, 1 available but needs permission, 2 ready.
     */
    public abstract int getEngineStatus();

    public abstract CharSequence getStatusDescription();

    /**
     * 0 (PackageManager.PERMISSION_GRANTED) when the engine may freeze and thaw.
     */
    public abstract int checkPermission();

    public abstract void requestPermission(@NonNull Callback callback);

    /**
     * Called after the engine's status may have changed. No screen registers for it: the main
     * screen re-reads the status when refreshed and the permission screen on resume.
     */
    protected void notifyStatusChanged() {
    }
}
