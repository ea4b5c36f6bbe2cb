/*
 * Freezes and unfreezes apps through the IceBox SDK and reports whether that SDK is usable.
 * Enabling and diagnostic refreshes run on one static single-thread executor shared by every
 * instance, so they run in submission order, and their callbacks are posted to the main thread.
 * The IceBox diagnostic is cached in a volatile field. Status queries read it and inspect
 * synchronously on first use; after a failed inspection they keep that failure until
 * refreshDiagnostic runs a new one. Status and permission checks combine that diagnostic with
 * whether the app holds the "com.mirotra.icebox.SDK" permission.
 */
package com.renlero.icebridge.engines;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.mirotra.icebox.sdk_client.IceBox;
import com.mirotra.icebox.sdk_client.IceBoxDiagnostic;
import com.renlero.icebridge.R;
import com.renlero.icebridge.utils.Util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class IceBoxEngine extends BaseEngine {
    /**
     * Static, so all engine instances share one worker thread.
     */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();
    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());

    private volatile IceBoxDiagnostic diagnostic;
    private volatile boolean diagnosticFailed;

    public IceBoxEngine(Context context) {
        super(context);
    }

    @Override
    public boolean isAppEnabled(ApplicationInfo appInfo) {
        // Only the default state counts as enabled; an explicit enabled state or any disabled
        // state returns false.
        return IceBox.getAppEnabledSetting(appInfo) == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT;
    }

    @Override
    public void setEnabled(final String packageName, final boolean enabled,
                           @NonNull final Callback callback) {
        // An empty package name fails at once on the caller's thread, not through the main handler.
        if (packageName == null || packageName.isEmpty()) {
            callback.onFailure();
            return;
        }

        // The application context is captured so the background task does not keep hold of
        // whatever context the engine was built with.
        final Context appContext = getContext().getApplicationContext();
        EXECUTOR.execute(() -> {
            try {
                IceBox.setAppEnabledSettings(appContext, enabled, packageName);
                MAIN_HANDLER.post(callback::onSuccess);
            } catch (RuntimeException e) {
                MAIN_HANDLER.post(callback::onFailure);
            }
        });
    }

    public void refreshDiagnostic(@Nullable final Runnable callback) {
        final Context context = getContext();
        // Without a context no inspection happens, and the callback runs at once on the calling
        // thread.
        if (context == null) {
            if (callback != null) {
                callback.run();
            }
            return;
        }
        final Context appContext = context.getApplicationContext();
        EXECUTOR.execute(() -> {
            // Inspection runs off the main thread; listeners are notified and the callback is run
            // only after the new diagnostic is stored.
            inspectSafely(appContext);
            MAIN_HANDLER.post(() -> {
                notifyStatusChanged();
                if (callback != null) {
                    callback.run();
                }
            });
        });
    }

    public CharSequence getDiagnosticDescription() {
        IceBoxDiagnostic result = getDiagnostic();
        if (result == null) {
            return getContext().getString(R.string.status_icebox_query_error);
        }
        // Shows the SDK's detail text followed by the IceBox version code on a new line.
        return result.getDetail()
                + "\nIceBox versionCode: " + result.getVersionCode();
    }

    @Override
    public int getEngineStatus() {
        IceBoxDiagnostic result = getDiagnostic();
        // Returns 0 when IceBox is not working, 1 when it works but the SDK permission is not
        // granted, and 2 when both conditions hold.
        if (result == null || result.getState() != IceBoxDiagnostic.State.WORKING) {
            return 0;
        }
        return ContextCompat.checkSelfPermission(getContext(), "com.mirotra.icebox.SDK") == PackageManager.PERMISSION_GRANTED
                ? 2 : 1;
    }

    @Override
    public CharSequence getStatusDescription() {
        IceBoxDiagnostic result = getDiagnostic();
        if (result == null) {
            return getContext().getString(R.string.status_icebox_query_error);
        }
        switch (result.getState()) {
            case NOT_INSTALLED:
                return getContext().getString(R.string.status_icebox_not_installed);
            case TOO_OLD:
                return getContext().getString(R.string.status_icebox_old);
            case MODE_NOT_AVAILABLE:
                return getContext().getString(R.string.status_icebox_not_available);
            case PROVIDER_UNAVAILABLE:
                return getContext().getString(R.string.status_icebox_provider_unavailable);
            case PROVIDER_LAUNCH_BLOCKED:
                return getContext().getString(R.string.status_icebox_provider_launch_blocked);
            case SECURITY_ERROR:
                return getContext().getString(R.string.status_icebox_security_error);
            case INVALID_RESPONSE:
                return getContext().getString(R.string.status_icebox_invalid_response);
            case QUERY_ERROR:
                return getContext().getString(R.string.status_icebox_query_error);
            case WORKING:
                // A working IceBox still reports a missing permission first; only when the
                // permission is granted does the text depend on Util.isEnhanceModeActive.
                if (ContextCompat.checkSelfPermission(getContext(), "com.mirotra.icebox.SDK")
                        != PackageManager.PERMISSION_GRANTED) {
                    return getContext().getString(R.string.status_need_permission);
                }
                return Util.isEnhanceModeActive(getContext())
                        ? getContext().getString(R.string.status_description_icebox_mode_enhance)
                        : getContext().getString(R.string.status_description_icebox_mode);
            default:
                return getContext().getString(R.string.status_icebox_query_error);
        }
    }

    @Override
    public int checkPermission() {
        return ContextCompat.checkSelfPermission(getContext(), "com.mirotra.icebox.SDK");
    }

    @Override
    public void requestPermission(@NonNull final Callback callback) {
        // On grant, the callback's onSuccess runs before listeners are notified; a denial only
        // calls onFailure.
        Util.requestPermission(getContext(), (permissions) -> {
            callback.onSuccess();
            notifyStatusChanged();
        }, (denied) -> callback.onFailure());
    }

    @Nullable
    private IceBoxDiagnostic getDiagnostic() {
        IceBoxDiagnostic result = diagnostic;
        // Inspects synchronously on the calling thread the first time. After a failed inspection
        // it returns null without retrying, so a new attempt needs refreshDiagnostic.
        if (result == null && !diagnosticFailed) {
            Context context = getContext();
            if (context != null) {
                inspectSafely(context.getApplicationContext());
                result = diagnostic;
            }
        }
        return result;
    }

    private void inspectSafely(Context context) {
        try {
            diagnostic = IceBox.inspect(context);
            // A null result from inspect counts as a failure, so getDiagnostic will not retry it.
            diagnosticFailed = diagnostic == null;
        } catch (Throwable e) {
            diagnostic = null;
            diagnosticFailed = true;
        }
    }
}
