/*
 * Decides whether a WebView main-frame GET navigation should be captured, and to which target,
 * using a map of host rules. inspect() normalizes the URL and rejects schemes other than http(s),
 * empty hosts, and URLs that carry payment, login or redirect markers. It then takes the target of
 * the longest matching rule key. A map shared by all callers suppresses repeats of the same
 * package, class and URL that arrive within 500 ms. redactForLog() separately cuts a URL down to
 * its scheme, host and shortened path for logging.
 */
package com.renlero.icebridge.android16;

import java.net.URI;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** WebView main-frame navigation capture policy. */
public final class WebViewCapturePolicy {
    public static final long CACHE_MILLIS = 3000L;
    public static final long EVENT_DEDUPLICATION_MILLIS = 500L;
    private static final int MAX_URL_LENGTH = 8192;
    /**
     * Maps each dedup key to the time of the last inspect() call that reached the dedup step; it
     * is shared by every call, whatever the thread.
     */
    private static final Map<String, Long> RECENT = new ConcurrentHashMap<>();

    private WebViewCapturePolicy() {}

    public static final class Navigation {
        public final boolean capture;
        public final String url;
        public final String host;
        public final String target;
        public final String reason;

        private Navigation(boolean capture, String url, String host, String target, String reason) {
            this.capture = capture; this.url = url; this.host = host; this.target = target; this.reason = reason;
        }

        static Navigation capture(String url, String host, String target) {
            return new Navigation(true, url, host, target, "matched");
        }

        static Navigation skip(String url, String reason) {
            return new Navigation(false, url, null, null, reason);
        }
    }

    /**
     * The checks run in a fixed order, and each rejection returns skip with a reason. Only a URL
     * that passes every check and finds a rule ever touches RECENT.
     */
    public static Navigation inspect(String packageName, String className, String rawUrl,
            boolean mainFrame, boolean isGetRequest, Map<String, ?> rules) {
        String url = normalize(rawUrl);
        // Skips made before the URL is parsed keep rawUrl rather than the normalized form.
        if (!mainFrame || !isGetRequest || url == null) return Navigation.skip(rawUrl, "not-main-get-or-invalid");
        URI uri;
        try { uri = URI.create(url); } catch (Throwable ignored) { return Navigation.skip(rawUrl, "malformed"); }
        String scheme = lower(uri.getScheme());
        String host = lower(uri.getHost());
        if ((!"http".equals(scheme) && !"https".equals(scheme)) || host == null || host.isEmpty()) {
            return Navigation.skip(url, "unsupported-scheme-or-host");
        }
        if (containsSensitive(url.toLowerCase(Locale.ROOT))) return Navigation.skip(url, "sensitive-navigation");
        String target = findTarget(host, rules);
        if (target == null) return Navigation.skip(url, "rule-miss");
        // mainFrame is always true at this point, so the suffix is always "main".
        String key = safe(packageName) + "|" + safe(className) + "|" + url + "|" + (mainFrame ? "main" : "sub");
        long now = System.currentTimeMillis();
        // put records the current time even for a duplicate, so repeats spaced under 500 ms apart
        // stay suppressed. Events at 0, 400 and 800 ms give one capture.
        Long previous = RECENT.put(key, now);
        if (previous != null && now - previous < EVENT_DEDUPLICATION_MILLIS) return Navigation.skip(url, "duplicate");
        // Pruning starts only after the map passes 256 entries, and then drops entries older than
        // 2000 ms, so the map does not grow without limit and is not scanned on every call.
        if (RECENT.size() > 256) {
            RECENT.entrySet().removeIf(entry -> now - entry.getValue() > 2000L);
        }
        return Navigation.capture(url, host, target);
    }

    public static String redactForLog(String value) {
        if (value == null) return "-";
        String trimmed = value.trim();
        if (trimmed.isEmpty()) return "-";
        try {
            URI uri = URI.create(trimmed);
            String scheme = uri.getScheme();
            String host = uri.getHost();
            if (scheme == null || host == null || host.isEmpty()) return "[invalid]";
            String path = uri.getPath() == null ? "" : uri.getPath();
            // A path over 120 characters is cut to 120 plus a marker. Query content is replaced by
            // a placeholder, and the fragment and user info are dropped.
            if (path.length() > 120) path = path.substring(0, 120) + "?";
            return scheme + "://" + host + path + (uri.getQuery() == null ? "" : "?[redacted]");
        } catch (Throwable ignored) { return "[invalid]"; }
    }

    public static String normalize(String value) {
        if (value == null) return null;
        String trimmed = value.trim();
        // An empty URL, or one longer than 8192 characters, gives null, which inspect() treats
        // like a non-main-frame request.
        if (trimmed.isEmpty() || trimmed.length() > MAX_URL_LENGTH) return null;
        String lower = trimmed.toLowerCase(Locale.ROOT);
        // The prefix checks ignore case, but the trimmed string is returned with its original
        // case.
        if (lower.startsWith("intent:") || lower.startsWith("market:") || lower.startsWith("alipay:")
                || lower.startsWith("alipays:") || lower.startsWith("alipayqr:") || lower.startsWith("file:")
                || lower.startsWith("javascript:") || lower.startsWith("data:")) return null;
        return trimmed;
    }

    /**
     * These are plain substring tests on the whole lowercased URL, so a path part matches wherever
     * it appears. A query name counts only when it directly follows "?" or "&".
     */
    private static boolean containsSensitive(String lower) {
        String[] pathParts = {"/payment", "/pay/", "/oauth", "/auth", "/callback", "/redirect", "/return", "/order", "/login"};
        for (String part : pathParts) if (lower.contains(part)) return true;
        String[] query = {"payment=", "pay=", "oauth=", "auth=", "callback=", "redirect=", "redirect_uri=",
            "return_url=", "order=", "login=", "payment_id=", "order_id="};
        for (String part : query) if (lower.contains("?" + part) || lower.contains("&" + part)) return true;
        return false;
    }

    /**
     * The longest matching key wins: for host "m.shop.example.com", the key "shop.example.com"
     * beats "example.com". A suffix match needs a dot boundary, so "badexample.com" does not match
     * "example.com". For a list value, the first non-blank string is used. A key with no usable
     * value changes neither best nor bestLen, and between keys of equal length the first one
     * iterated wins.
     */
    private static String findTarget(String host, Map<String, ?> rules) {
        if (rules == null || rules.isEmpty()) return null;
        String best = null; int bestLen = -1;
        for (Map.Entry<String, ?> entry : rules.entrySet()) {
            String key = lower(entry.getKey());
            if (key == null || key.isEmpty()) continue;
            boolean match = host.equals(key) || host.endsWith("." + key);
            if (!match || key.length() <= bestLen) continue;
            Object value = entry.getValue();
            if (value instanceof String && !((String) value).trim().isEmpty()) {
                best = ((String) value).trim(); bestLen = key.length();
            } else if (value instanceof Iterable) {
                for (Object item : (Iterable<?>) value) {
                    if (item instanceof String && !((String) item).trim().isEmpty()) {
                        best = ((String) item).trim(); bestLen = key.length(); break;
                    }
                }
            }
        }
        return best;
    }

    private static String lower(String value) { return value == null ? null : value.toLowerCase(Locale.ROOT); }
    private static String safe(String value) { return value == null ? "" : value; }
}
