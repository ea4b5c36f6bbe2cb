/*
 * Keeps a rolling log of the latest 100 link-automation events in private SharedPreferences,
 * stored as one newline-separated string. record reads the whole list, appends a timestamped line
 * with the URL redacted, trims the oldest lines and writes it back, and dump returns the stored
 * string as is, or "" when nothing has been logged.
 */
package com.renlero.icebridge.automation;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.Date;
import java.util.Locale;

public final class LinkAutomationDiagnostics {
    private static final String PREFS = "link_automation_diagnostics";
    private static final String KEY_ENTRIES = "entries";
    private static final int MAX_ENTRIES = 100;

    private LinkAutomationDiagnostics() {
    }

    /**
     * Synchronized on the class so concurrent callers in this process do not lose each other's
     * entries during the read-modify-write; apply() saves the result asynchronously.
     */
    public static synchronized void record(
            Context context,
            String event,
            String url,
            String detail
    ) {
        if (context == null) {
            return;
        }
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String raw = prefs.getString(KEY_ENTRIES, "");
        ArrayDeque<String> entries = new ArrayDeque<>();
        if (!TextUtils.isEmpty(raw)) {
            for (String entry : raw.split("\\n")) {
                if (!TextUtils.isEmpty(entry)) {
                    entries.addLast(entry);
                }
            }
        }
        // The timestamp has no year and uses the device's default time zone.
        String time = new SimpleDateFormat("MM-dd HH:mm:ss", Locale.US).format(new Date());
        // safe() turns line breaks, also those of a decoded URL path, into spaces so each entry
        // stays one line, which the split above relies on.
        entries.addLast(time + " " + safe(event)
                + " url=" + safe(redactUrl(url))
                + (TextUtils.isEmpty(detail) ? "" : " detail=" + safe(detail)));
        // The oldest lines go first, so with 101 entries the first one is dropped and the newest
        // 100 remain.
        while (entries.size() > MAX_ENTRIES) {
            entries.removeFirst();
        }
        StringBuilder out = new StringBuilder();
        for (String entry : entries) {
            if (out.length() > 0) {
                out.append('\n');
            }
            out.append(entry);
        }
        prefs.edit().putString(KEY_ENTRIES, out.toString()).apply();
    }

    public static String dump(Context context) {
        if (context == null) {
            return "";
        }
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_ENTRIES, "");
    }

    private static String redactUrl(String rawUrl) {
        if (TextUtils.isEmpty(rawUrl)) {
            return "-";
        }
        try {
            Uri uri = Uri.parse(rawUrl);
            String scheme = uri.getScheme();
            String host = uri.getHost();
            if (TextUtils.isEmpty(scheme) || TextUtils.isEmpty(host)) {
                return "[invalid]";
            }
            // Keep scheme, host and a shortened path; any query is replaced by a marker.
            String path = uri.getPath() == null ? "" : uri.getPath();
            if (path.length() > 120) {
                path = path.substring(0, 120) + "?";
            }
            return scheme + "://" + host + path + (uri.getQuery() == null ? "" : "?[redacted]");
        } catch (Throwable ignored) {
            return "[invalid]";
        }
    }

    private static String safe(String value) {
        return value == null ? "" : value.replace('\n', ' ').replace('\r', ' ');
    }
}
