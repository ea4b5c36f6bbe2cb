/*
 * Keeps a foreground service listening for clipboard changes and passes any HTTP link found in the
 * copied text to the link automation controller. Callers use the static update method to start or
 * stop the service according to the clipboard setting. On API level 35 or higher the service is
 * always stopped and never registers a listener. Each clipboard change reads the first clip item
 * as text, extracts a URL, drops a repeat of the last handled URL within a short window, and
 * records a diagnostic event for every outcome. The listener is registered in onCreate and removed
 * in onDestroy.
 */
package com.renlero.icebridge.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;

import androidx.core.app.NotificationCompat;

import com.renlero.icebridge.R;
import com.renlero.icebridge.android16.IntentUrlExtractor;
import com.renlero.icebridge.automation.LinkAutomationConfig;
import com.renlero.icebridge.automation.LinkAutomationController;
import com.renlero.icebridge.automation.LinkAutomationDiagnostics;

public final class ClipboardLinkService extends Service {
    private static final String CHANNEL = "icebridge_link_monitor";
    private static final int NOTIFICATION_ID = 8101;
    private static final int SYSTEM_SERVER_CLIPBOARD_OWNER_API = 35;
    /**
     * The repeat window is measured from the last URL that was handled, not the last one seen.
     */
    private static final long APP_CLIPBOARD_DEDUPLICATION_MILLIS = 1500L;

    private ClipboardManager clipboard;
    private ClipboardManager.OnPrimaryClipChangedListener listener;
    /**
     * Together with lastHandledClipboardAt, which holds elapsedRealtime milliseconds, this forms
     * the repeat state that claimClipboardUrl reads and updates.
     */
    private String lastHandledClipboardUrl;
    private long lastHandledClipboardAt;

    /**
     * Can be called repeatedly: starting a running service only delivers another onStartCommand,
     * and stopping one that is not running does nothing. On API level 35 or higher the service is
     * stopped whatever the setting, and start failures are recorded rather than thrown.
     */
    public static void update(Context context) {
        Intent service = new Intent(context, ClipboardLinkService.class);
        if (isSystemServerClipboardOwner()) {
            try {
                context.stopService(service);
                LinkAutomationDiagnostics.record(
                        context,
                        "clipboard_service_skipped",
                        null,
                        "system_server_owner api=" + Build.VERSION.SDK_INT);
            } catch (Throwable throwable) {
                LinkAutomationDiagnostics.record(context, "fail", null, "CLIPBOARD_SERVICE_STOP=" + throwable.getClass().getSimpleName());
            }
            return;
        }
        if (LinkAutomationConfig.isClipboardEnabled(context)) {
            try {
                context.startForegroundService(service);
            } catch (Throwable throwable) {
                LinkAutomationDiagnostics.record(context, "fail", null, "CLIPBOARD_SERVICE=" + throwable.getClass().getSimpleName());
            }
        } else {
            context.stopService(service);
        }
    }

    @Override public void onCreate() {
        super.onCreate();
        LinkAutomationDiagnostics.record(this, "clipboard_service_start_requested", null, "onCreate");
        // Checked again here, so however the service was started it ends without a listener on
        // these API levels; clipboard and listener then stay null, which onDestroy relies on.
        if (isSystemServerClipboardOwner()) {
            LinkAutomationDiagnostics.record(
                    this,
                    "clipboard_listener_skipped",
                    null,
                    "system_server_owner api=" + Build.VERSION.SDK_INT);
            stopSelf();
            return;
        }
        // The channel must exist before the foreground notification that names it is posted.
        createChannel();
        // A service started with startForegroundService must call startForeground soon after
        // creation, so this happens before the clipboard is touched.
        startForeground(NOTIFICATION_ID, notification());
        clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        // Kept in a field so onDestroy can unregister the same listener instance.
        listener = this::onClipboardChanged;
        if (clipboard != null) {
            clipboard.addPrimaryClipChangedListener(listener);
            LinkAutomationDiagnostics.record(this, "clipboard_listener_started", null, "ok");
        } else {
            LinkAutomationDiagnostics.record(this, "clipboard_service_start_failed", null, "manager_unavailable");
        }
    }

    private void onClipboardChanged() {
        // The setting is rechecked on each change, so disabling it takes effect even before the
        // service has been stopped.
        if (!LinkAutomationConfig.isClipboardEnabled(this) || clipboard == null) return;
        LinkAutomationDiagnostics.record(this, "clipboard_changed", null, "listener");
        try {
            ClipData clip = clipboard.getPrimaryClip();
            String text = extractClipText(clip);
            String url = text == null ? null : IntentUrlExtractor.extractHttpUrl(text);
            if (url == null) {
                LinkAutomationDiagnostics.record(this, "clipboard_ignored_invalid", text, "NO_HTTP_URL");
                return;
            }
            // Example: the same URL copied at 10,000 ms and again at 11,200 ms is 1,200 ms apart,
            // below 1,500, so the second copy is coalesced; a third copy at 11,600 ms is 1,600 ms
            // after the last handled one and is handled again.
            if (!claimClipboardUrl(url)) {
                LinkAutomationDiagnostics.record(this, "clipboard_coalesced", url, "service_duplicate_window");
                return;
            }
            LinkAutomationDiagnostics.record(this, "clipboard_url_detected", url, "service");
            LinkAutomationController.handle(this, url, "clipboard", true, null);
        } catch (Throwable throwable) {
            LinkAutomationDiagnostics.record(this, "fail", null, "CLIPBOARD_READ=" + throwable.getClass().getSimpleName());
        }
    }

    /**
     * Only the first item is examined. Sources are tried in order: plain text, HTML text, URI,
     * then coerceToText, and an empty plain text falls through to the next source. Text results
     * are trimmed, while a URI string is returned as is.
     */
    private String extractClipText(ClipData clip) {
        if (clip == null || clip.getItemCount() == 0 || clip.getItemAt(0) == null) return null;
        ClipData.Item item = clip.getItemAt(0);
        CharSequence text = item.getText();
        if (text != null && text.length() > 0) return text.toString().trim();
        text = item.getHtmlText();
        if (text != null && text.length() > 0) return text.toString().trim();
        Uri uri = item.getUri();
        if (uri != null) return uri.toString();
        text = item.coerceToText(this);
        return text == null ? null : text.toString().trim();
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // START_NOT_STICKY means the system does not recreate the service after killing it; update
        // must be called again to restart it.
        if (isSystemServerClipboardOwner() || !LinkAutomationConfig.isClipboardEnabled(this)) stopSelf();
        return START_NOT_STICKY;
    }

    /**
     * synchronized makes the check and the update of the URL and time pair one step.
     * elapsedRealtime is monotonic, so wall-clock changes cannot widen or shrink the window.
     */
    private synchronized boolean claimClipboardUrl(String url) {
        long now = SystemClock.elapsedRealtime();
        if (url.equals(lastHandledClipboardUrl) && now - lastHandledClipboardAt < APP_CLIPBOARD_DEDUPLICATION_MILLIS) {
            return false;
        }
        lastHandledClipboardUrl = url;
        lastHandledClipboardAt = now;
        return true;
    }

    private static boolean isSystemServerClipboardOwner() {
        return Build.VERSION.SDK_INT >= SYSTEM_SERVER_CLIPBOARD_OWNER_API;
    }

    @Override public void onDestroy() {
        // clipboard and listener are null when onCreate returned early, so nothing is removed in
        // that case.
        if (clipboard != null && listener != null) clipboard.removePrimaryClipChangedListener(listener);
        LinkAutomationDiagnostics.record(this, "clipboard_service_destroyed", null, "onDestroy");
        super.onDestroy();
    }

    @Override public IBinder onBind(Intent intent) { return null; }

    /**
     * Minimum importance keeps the ongoing notification as unobtrusive as the platform allows.
     * Creating a channel whose id already exists does not reset the user's settings for it.
     */
    private void createChannel() {
        NotificationChannel channel = new NotificationChannel(CHANNEL, getString(R.string.clipboard_service_channel), NotificationManager.IMPORTANCE_MIN);
        channel.setDescription(getString(R.string.clipboard_service_description));
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
    }

    private Notification notification() {
        return new NotificationCompat.Builder(this, CHANNEL)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(getString(R.string.clipboard_service_title))
                .setContentText(getString(R.string.clipboard_service_description))
                .setOngoing(true)
                .setPriority(NotificationCompat.PRIORITY_MIN)
                .build();
    }
}
