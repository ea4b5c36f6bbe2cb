/*
 * Accepts a broadcast that reports a captured link. It drops the broadcast unless the broadcast
 * targets this receiver explicitly and carries a URL, a source, a well-formed source package and a
 * user id equal to the broadcast's sending user. Otherwise it passes the link to
 * LinkAutomationController.handle and keeps the broadcast open with goAsync. The pending result is
 * finished exactly once, by the controller's completion callback or by a timeout on the main
 * looper, whichever comes first.
 */
package com.renlero.icebridge.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.renlero.icebridge.BuildConfig;
import com.renlero.icebridge.automation.LinkAutomationController;

import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Receives links that the LSPosed module captured in system_server and hands them to
 * LinkAutomationController. Checks the sender and the payload the way LinkRecoveryReceiver does.
 */
public final class NativeLinkReceiver extends BroadcastReceiver {
    /**
     * Prefixed with the application id, so the action belongs to this app's package.
     */
    public static final String ACTION_NATIVE_LINK_CAPTURED =
        BuildConfig.APPLICATION_ID + ".action.NATIVE_LINK_CAPTURED";
    public static final String EXTRA_URL = "url";
    public static final String EXTRA_SOURCE = "source";
    public static final String EXTRA_SOURCE_PACKAGE = "source_package";
    public static final String EXTRA_USER_ID = "user_id";
    /**
     * Upper bound on how long the broadcast stays open when the automation never completes.
     */
    private static final long ASYNC_TIMEOUT_MILLIS = 10_000L;

    /**
     * Compared with the intent's explicit component. If the class is renamed or moved without
     * updating this string, every broadcast is dropped.
     */
    private static final String RECEIVER_CLASS =
        "com.renlero.icebridge.receivers.NativeLinkReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (context == null || intent == null) return;
        // Same checks as LinkRecoveryReceiver: the action and this exact receiver as the explicit
        // target; the manifest does not export it, so only the system uid (or this app) sends.
        if (!ACTION_NATIVE_LINK_CAPTURED.equals(intent.getAction()) ||
            !isOwnComponent(intent)) {
            return;
        }

        String url = intent.getStringExtra(EXTRA_URL);
        String source = intent.getStringExtra(EXTRA_SOURCE);
        String sourcePackage = intent.getStringExtra(EXTRA_SOURCE_PACKAGE);
        int userId = intent.getIntExtra(EXTRA_USER_ID, -1);
        // The URL itself is checked by LinkAutomationController, which records a rejection.
        if (url == null ||
            source == null ||
            !LinkRecoveryReceiver.isValidPackageName(sourcePackage) ||
            !LinkRecoveryReceiver.isValidUserId(userId) ||
            getSendingUserIdCompat() != userId) {
            return;
        }

        // goAsync has to be called inside onReceive. After it, the broadcast stays pending until
        // finish runs.
        PendingResult pending = goAsync();
        // Both the timeout and the controller's callback can run, and PendingResult.finish throws
        // when called twice; the flag lets only the first one through.
        AtomicBoolean completed = new AtomicBoolean(false);
        Runnable finish = () -> {
            if (completed.compareAndSet(false, true)) pending.finish();
        };
        // The timeout is not removed on normal completion. When it fires later, the flag is
        // already set and it does nothing.
        new Handler(Looper.getMainLooper()).postDelayed(finish, ASYNC_TIMEOUT_MILLIS);
        // true, as the clipboard watcher passes: the link was captured in another app, not opened
        // from one of this app's screens.
        LinkAutomationController.handle(context, url, source, sourcePackage, true, finish::run);
    }

    private static boolean isOwnComponent(Intent intent) {
        if (intent.getComponent() == null) return false;
        return BuildConfig.APPLICATION_ID.equals(intent.getComponent().getPackageName()) &&
            RECEIVER_CLASS.equals(intent.getComponent().getClassName());
    }

    /**
     * Reads the sending user through reflection; an exception or a non-Integer result gives -1.
     */
    private int getSendingUserIdCompat() {
        try {
            Method method =
                BroadcastReceiver.class.getDeclaredMethod("getSendingUserId");
            method.setAccessible(true);
            Object value = method.invoke(this);
            // getSendingUserId returns an int, which invoke hands back boxed as an Integer.
            return value instanceof Integer ? (Integer) value : -1;
        } catch (Throwable ignored) {
            return -1;
        }
    }
}
