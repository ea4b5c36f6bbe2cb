/*
 * Handles an explicit recovery broadcast: onReceive checks the action and target component,
 * validates the extras, and requires the nested original intent to point only at the source or
 * target package and to carry the original URL. When every check passes it keeps the broadcast
 * alive with goAsync and asks the engine from EngineManager to enable the target package. The
 * broadcast is finished once, by the engine's success or failure callback, by a setup exception,
 * or by a ten-second timeout, whichever comes first.
 */
package com.renlero.icebridge.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.renlero.icebridge.BuildConfig;
import com.renlero.icebridge.engines.BaseEngine;
import com.renlero.icebridge.engines.EngineManager;

import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Accepts link recovery requests from system_server and re-enables the
 * requested target package through the current engine.
 */
public final class LinkRecoveryReceiver extends BroadcastReceiver {
    public static final String ACTION_RECOVER_LINK =
        BuildConfig.APPLICATION_ID + ".action.RECOVER_LINK";
    public static final String EXTRA_TARGET_PACKAGE = "target_package";
    public static final String EXTRA_SOURCE_PACKAGE = "source_package";
    public static final String EXTRA_USER_ID = "user_id";
    public static final String EXTRA_ORIGINAL_URL = "original_url";
    public static final String EXTRA_ORIGINAL_INTENT = "original_intent";
    public static final String EXTRA_AUTO_OPEN = "auto_open";
    public static final String EXTRA_PLAY_STORE = "play_store";
    /**
     * After 10,000 ms the held broadcast is finished even if the engine has not called back yet.
     */
    private static final long ASYNC_TIMEOUT_MILLIS = 10_000L;

    // Only requests addressed explicitly to this receiver are accepted.
    private static final String APP_PACKAGE = BuildConfig.APPLICATION_ID;
    /**
     * Compared as a literal string by isOwnComponent, so it must match this class's fully
     * qualified name; after a rename or move every request would be dropped.
     */
    private static final String RECEIVER_CLASS =
        "com.renlero.icebridge.receivers.LinkRecoveryReceiver";
    private static final String TAG = "IceBridgeRecovery";

    @Override
    public void onReceive(Context context, Intent rawIntent) {
        if (context == null || rawIntent == null) return;
        // The action must match and the intent must name this exact receiver. Anything else is
        // dropped without logging. Only the system uid (or this app) can reach it, as the manifest
        // does not export it; no binder call is running here to name the sender.
        if (!ACTION_RECOVER_LINK.equals(rawIntent.getAction()) ||
            !isOwnComponent(rawIntent)) {
            return;
        }

        String target = rawIntent.getStringExtra(EXTRA_TARGET_PACKAGE);
        String source = rawIntent.getStringExtra(EXTRA_SOURCE_PACKAGE);
        // The -1 default fails isValidUserId, so a request without a user id is rejected.
        int senderUserId = rawIntent.getIntExtra(EXTRA_USER_ID, -1);
        String originalUrl = rawIntent.getStringExtra(EXTRA_ORIGINAL_URL);
        Intent originalIntent = rawIntent.getParcelableExtra(EXTRA_ORIGINAL_INTENT);
        // getSendingUserIdCompat returns -1 when reflection fails, which never equals a valid id
        // in 0..999, so such a request is rejected rather than accepted unchecked.
        if (!isValidPackageName(target) ||
            (source != null && !isValidPackageName(source)) ||
            !isValidUserId(senderUserId) ||
            originalIntent == null ||
            getSendingUserIdCompat() != senderUserId ||
            !isBoundIntent(originalIntent, source, target, originalUrl)) {
            Log.w(TAG, "recovery request rejected: invalid payload");
            return;
        }
        // Only written to the success log line.
        boolean autoOpen = rawIntent.getBooleanExtra(EXTRA_AUTO_OPEN, false);
        rawIntent.getBooleanExtra(EXTRA_PLAY_STORE, false);
        // goAsync lets the engine callback arrive after onReceive returns; the pending result must
        // be finished exactly once.
        PendingResult pending = goAsync();
        AtomicBoolean completed = new AtomicBoolean(false);
        Runnable finish = () -> {
            // Exactly one of the success callback, failure callback or
            // timeout finishes the broadcast; the others become no-ops.
            if (completed.compareAndSet(false, true)) pending.finish();
        };
        // Posted before the engine is called, so an engine that never calls back still releases
        // the broadcast.
        new Handler(Looper.getMainLooper()).postDelayed(finish, ASYNC_TIMEOUT_MILLIS);
        Context appContext = context.getApplicationContext();
        try {
            BaseEngine.Callback callback = new BaseEngine.Callback() {
                @Override
                public void onSuccess() {
                    try {
                        Log.i(TAG, "recovery completed: target=" + target +
                            ", autoOpen=" + autoOpen +
                            ", launchOwner=system_server");
                    } finally {
                        // finally ensures the broadcast is finished even if building the log
                        // message throws.
                        finish.run();
                    }
                }
                @Override
                public void onFailure() {
                    Log.w(TAG, "recovery failed: target=" + target);
                    finish.run();
                }
            };
            BaseEngine engine = EngineManager.getEngine(appContext);
            engine.setEnabled(target, true, callback);
        } catch (Throwable error) {
            Log.w(TAG, "recovery setup failed: " + error.getClass().getSimpleName());
            // A synchronous throw from getEngine or setEnabled finishes at once; the later timeout
            // then finds completed set and does nothing.
            finish.run();
        }
    }

    private static boolean isOwnComponent(Intent intent) {
        // An implicit intent has no component and is always rejected.
        if (intent.getComponent() == null) return false;
        String packageName = intent.getComponent().getPackageName();
        String className = intent.getComponent().getClassName();
        return APP_PACKAGE.equals(packageName) && RECEIVER_CLASS.equals(className);
    }

    private static boolean isBoundIntent(Intent intent, String source,
                                         String target, String originalUrl) {
        // The original intent may only point at the reported source or target
        // package and must carry the original URL.
        String packageSelector = intent.getPackage();
        // A null selector passes; with source null, equals(null) is false, so only the target
        // matches, e.g. source com.a, target com.b, selector com.c is rejected.
        if (packageSelector != null && !packageSelector.equals(source) &&
                !target.equals(packageSelector)) return false;
        if (intent.getComponent() != null) {
            String componentPackage = intent.getComponent().getPackageName();
            if (!componentPackage.equals(source) &&
                    !target.equals(componentPackage)) return false;
        }
        String dataUrl = intent.getDataString();
        // The data string must equal originalUrl exactly; a null originalUrl fails even when the
        // intent carries no data.
        return originalUrl != null && originalUrl.equals(dataUrl);
    }

    /**
     * Calls the hidden BroadcastReceiver method by reflection; any failure or non-Integer result
     * maps to -1.
     */
    private int getSendingUserIdCompat() {
        try {
            Method method =
                BroadcastReceiver.class.getDeclaredMethod("getSendingUserId");
            method.setAccessible(true);
            Object value = method.invoke(this);
            return value instanceof Integer ? (Integer) value : -1;
        } catch (Throwable ignored) {
            return -1;
        }
    }

    @SuppressWarnings({"deprecation", "unused"})
    private void launchRecoveredTarget(Context context, Intent original,
                                       String target, boolean playStoreFallback) {
        try {
            Intent launch;
            if (playStoreFallback) {
                // Launch the installed application itself.
                launch = context.getPackageManager().getLaunchIntentForPackage(target);
                if (launch == null) {
                    Log.w(TAG, "recovery launch skipped: no launcher activity target=" + target);
                    return;
                }
            } else {
                launch = new Intent(original);
                // Clearing the component lets resolution pick the target package's own handler
                // instead of a class that may belong to the source.
                launch.setComponent(null);
                launch.setPackage(target);
                // With BROWSABLE added, only target activities that declare this category can
                // receive the copied intent.
                launch.addCategory(Intent.CATEGORY_BROWSABLE);
            }
            // NEW_TASK is required because the start comes from a receiver context, not an
            // activity.
            launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(launch);
        } catch (Throwable error) {
            Log.w(TAG, "recovery launch failed: target=" + target +
                ", reason=" + error.getClass().getSimpleName());
        }
    }

    static boolean isValidPackageName(String value) {
        // Needs at least two dot-separated runs of letters, digits or underscores: "com.example"
        // passes, while "example", "com..x" and names with hyphens fail.
        return value != null && value.matches(
            "[A-Za-z0-9_]+(?:\\.[A-Za-z0-9_]+)+"
        );
    }

    static boolean isValidUserId(int userId) {
        // Accepts 0 to 999 inclusive, so negative values such as the -1 default are rejected.
        return userId >= 0 && userId <= 999;
    }
}
