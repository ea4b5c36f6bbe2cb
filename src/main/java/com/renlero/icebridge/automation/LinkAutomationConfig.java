/*
 * Reads link-automation settings from the app's private shared-preferences file. Each is* method
 * reads one boolean key and supplies its own default when the key is unset. customMappings parses
 * a free-text host=package list from the same file. Every call resolves preferences through the
 * application context, so any Context can be passed.
 */
package com.renlero.icebridge.automation;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public final class LinkAutomationConfig {
    /**
     * File name shared by every reader here; settings written under another name are not seen.
     */
    public static final String PREFS = "preferences";

    public static final String KEY_AUTO_OPEN = "auto_open_links";
    public static final String KEY_ONLY_FROZEN = "only_frozen_link_targets";
    public static final String KEY_BROWSER_FALLBACK = "link_browser_fallback";
    public static final String KEY_CLIPBOARD = "clipboard_auto_open";
    public static final String KEY_CUSTOM_MAPPINGS = "custom_url_mappings";
    public static final String KEY_HIDE_BRIDGE_FROM_RECENTS =
            "hide_bridge_from_recents";
    public static final String KEY_PAYMENT_SDK_BRIDGE = "payment_sdk_bridge";
    public static final String KEY_NATIVE_LINK_CAPTURE = "native_link_capture";

    private LinkAutomationConfig() {}

    public static boolean isNativeLinkCaptureEnabled(Context context) {
        return prefs(context).getBoolean(KEY_NATIVE_LINK_CAPTURE, false);
    }

    public static boolean isPaymentSdkBridgeEnabled(Context context) {
        // Defaults to on when unset, as do the only-frozen, browser-fallback and hide-from-recents
        // settings; the other three default to off.
        return prefs(context).getBoolean(KEY_PAYMENT_SDK_BRIDGE, true);
    }

    public static boolean isAutoOpenEnabled(Context context) {
        return prefs(context).getBoolean(KEY_AUTO_OPEN, false);
    }

    public static boolean isOnlyFrozenEnabled(Context context) {
        return prefs(context).getBoolean(KEY_ONLY_FROZEN, true);
    }

    public static boolean isBrowserFallbackEnabled(Context context) {
        return prefs(context).getBoolean(KEY_BROWSER_FALLBACK, true);
    }

    public static boolean isBridgeHiddenFromRecents(Context context) {
        return prefs(context).getBoolean(KEY_HIDE_BRIDGE_FROM_RECENTS, true);
    }

    public static boolean isClipboardEnabled(Context context) {
        return prefs(context).getBoolean(KEY_CLIPBOARD, false);
    }

    /**
     * Entries may be separated by commas, newlines or semicolons, and each is split on its first
     * equals sign. Hosts are trimmed and lowercased, packages are trimmed, invalid pairs are
     * dropped, and a later duplicate host replaces an earlier one. For example, "A.Test =
     * com.x.app; bad" gives a.test mapped to com.x.app.
     */
    public static Map<String, String> customMappings(Context context) {
        Map<String, String> result = new HashMap<>();
        String raw = prefs(context).getString(KEY_CUSTOM_MAPPINGS, "");
        // An unset or empty value yields an empty, modifiable map.
        if (TextUtils.isEmpty(raw)) return result;
        for (String line : raw.split("[,\\n;]")) {
            String[] parts = line.trim().split("=", 2);
            if (parts.length != 2) continue;
            String host = parts[0].trim().toLowerCase(Locale.ROOT);
            String packageName = parts[1].trim();
            if (isHost(host) && isPackage(packageName)) result.put(host, packageName);
        }
        return result;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static boolean isHost(String host) {
        // Lowercase letters, digits, dots and hyphens, starting and ending with a letter or digit,
        // so a port or path makes the host invalid.
        return host.matches("[a-z0-9](?:[a-z0-9.-]*[a-z0-9])?");
    }

    public static boolean isPackage(String packageName) {
        // Requires at least two dot-separated parts of letters, digits or underscores, so a bare
        // name such as app fails.
        return packageName != null && packageName.matches("[A-Za-z0-9_]+(?:\\.[A-Za-z0-9_]+)+");
    }
}
