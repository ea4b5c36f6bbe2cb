/*
 * Maps a launch URI to the package that should receive it. Non-web schemes go through a fixed
 * scheme table, while http and https go only through caller-supplied host mappings, because the
 * built-in host table is empty. Intents are examined through their data URI first and then through
 * a URL embedded in their extras, found by IntentUrlExtractor. An intent: URI is unwrapped to the
 * data it carries before the table lookup.
 */
package com.renlero.icebridge.android16;

import android.content.Intent;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class CustomSchemeTargetResolver {
    private static final Map<String, String> SCHEME_TO_PACKAGE;
    private static final Map<String, String> BUILT_IN_HOST_TO_PACKAGE =
            Collections.emptyMap();

    static {
        // LinkedHashMap keeps insertion order. Several schemes may share one package, and keys
        // must be lowercase because every lookup lowercases its input.
        Map<String, String> schemes = new LinkedHashMap<>();
        schemes.put("xhsdiscover", "com.xingin.xhs");
        schemes.put("alipays", "com.eg.android.AlipayGphone");
        schemes.put("alipay", "com.eg.android.AlipayGphone");
        schemes.put("instagram", "com.instagram.android");
        schemes.put("tg", "org.telegram.messenger");
        schemes.put("telegram", "org.telegram.messenger");
        schemes.put("vnd.youtube", "com.google.android.youtube");
        schemes.put("youtube", "com.google.android.youtube");
        schemes.put("twitter", "com.twitter.android");
        schemes.put("twitterauth", "com.twitter.android");
        schemes.put("x", "com.twitter.android");
        SCHEME_TO_PACKAGE = Collections.unmodifiableMap(schemes);
    }

    private CustomSchemeTargetResolver() {
    }

    public static String findTargetPackageForScheme(String scheme) {
        // Locale.ROOT keeps case folding independent of the device locale, e.g. "TG" always
        // becomes "tg".
        return scheme == null ? null : SCHEME_TO_PACKAGE.get(
                scheme.toLowerCase(Locale.ROOT));
    }

    public static String findTargetPackageForCustomScheme(String scheme) {
        // Web schemes are refused here so they never resolve through the scheme table, only
        // through host rules.
        if (scheme == null || "http".equalsIgnoreCase(scheme)
                || "https".equalsIgnoreCase(scheme)) {
            return null;
        }
        return findTargetPackageForScheme(scheme);
    }

    public static String findTargetPackageForCustomSchemeUri(Uri uri) {
        return uri == null ? null : findTargetPackageForCustomScheme(uri.getScheme());
    }

    public static Uri findCustomSchemeUri(Intent intent) {
        if (intent == null) {
            return null;
        }
        Uri direct = unwrapCustomSchemeUri(intent.getData());
        if (direct != null) {
            return direct;
        }
        String embedded = IntentUrlExtractor.findEmbeddedUrl(intent.getExtras());
        // Uri.parse accepts any string, so an extra that is not a URL simply fails the lookup in
        // unwrapCustomSchemeUri.
        return unwrapCustomSchemeUri(embedded == null ? null : Uri.parse(embedded));
    }

    private static Uri unwrapCustomSchemeUri(Uri uri) {
        if (uri == null) {
            return null;
        }
        if (findTargetPackageForCustomSchemeUri(uri) != null) {
            return uri;
        }
        // Only an intent: URI is unwrapped; any other unmapped scheme ends the search.
        if (!"intent".equalsIgnoreCase(uri.getScheme())) {
            return null;
        }
        try {
            Intent parsed = Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME);
            Uri parsedUri = parsed.getData();
            return parsedUri == null || findTargetPackageForCustomSchemeUri(parsedUri) == null
                    ? null : parsedUri;
        } catch (Throwable ignored) {
            return null;
        }
    }

    public static String findTargetPackageForUri(String scheme, String host) {
        // Without user mappings, an http or https URI always resolves to null here.
        return findTargetPackageForUri(scheme, host, null);
    }

    public static String findTargetPackageForUri(
            String scheme,
            String host,
            Map<String, String> userMappings) {
        if (scheme == null) {
            return null;
        }
        String normalizedScheme = scheme.toLowerCase(Locale.ROOT);
        // A null host becomes "" so that isHost can call endsWith without a null check.
        String normalizedHost = host == null ? "" : host.toLowerCase(Locale.ROOT);
        if (!"http".equals(normalizedScheme) && !"https".equals(normalizedScheme)) {
            return findTargetPackageForScheme(normalizedScheme);
        }
        return findHostMapping(normalizedHost, userMappings);
    }

    private static String findHostMapping(String host, Map<String, String> mappings) {
        if (mappings == null || mappings.isEmpty()) {
            return null;
        }
        // The first entry whose host matches wins, so the caller's map iteration order decides
        // between overlapping rules such as "example.com" and "m.example.com".
        for (Map.Entry<String, String> entry : mappings.entrySet()) {
            String expectedHost = entry.getKey();
            String pkg = entry.getValue();
            // Entries with a null host or package are skipped rather than ending the search.
            if (expectedHost != null && pkg != null && isHost(host, expectedHost)) {
                return pkg;
            }
        }
        return null;
    }

    public static List<String> findTargetPackagesForUri(
            String scheme,
            String host,
            Map<String, List<String>> userMappings) {
        if (scheme == null) {
            return Collections.emptyList();
        }
        String normalizedScheme = scheme.toLowerCase(Locale.ROOT);
        if (!"http".equals(normalizedScheme) && !"https".equals(normalizedScheme)) {
            String pkg = findTargetPackageForScheme(normalizedScheme);
            // A scheme maps to at most one package, so the list is either empty or a single
            // element.
            return pkg == null ? Collections.<String>emptyList() : Collections.singletonList(pkg);
        }
        String normalizedHost = host == null ? "" : host.toLowerCase(Locale.ROOT);
        return findHostCandidates(normalizedHost, userMappings);
    }

    public static String findFirstTargetPackageForUri(
            String scheme,
            String host,
            Map<String, List<String>> userMappings) {
        List<String> candidates = findTargetPackagesForUri(scheme, host, userMappings);
        return candidates.isEmpty() ? null : candidates.get(0);
    }

    private static List<String> findHostCandidates(
            String host,
            Map<String, List<String>> mappings) {
        if (mappings == null || mappings.isEmpty()) {
            return Collections.emptyList();
        }
        for (Map.Entry<String, List<String>> entry : mappings.entrySet()) {
            String expectedHost = entry.getKey();
            // An entry whose list is null or empty is passed over, which lets a later matching
            // entry supply the candidates.
            if (expectedHost != null && isHost(host, expectedHost)
                    && entry.getValue() != null && !entry.getValue().isEmpty()) {
                // The copy keeps later changes to the caller's list out of the result, and the
                // result cannot be modified.
                return Collections.unmodifiableList(new ArrayList<>(entry.getValue()));
            }
        }
        return Collections.emptyList();
    }

    public static Map<String, String> builtInHostMappings() {
        return BUILT_IN_HOST_TO_PACKAGE;
    }

    /**
     * User-facing summary of the rules. Its scheme list is written by hand and must be kept in
     * step with SCHEME_TO_PACKAGE.
     */
    public static String builtInRulesDescription() {
        return "HTTP(S) 域名：仅使用在线规则或手动添加规则。\n\n"
                + "自定义 Scheme：\n"
                + "• 小红书：xhsdiscover\n"
                + "• 支付宝：alipays、alipay\n"
                + "• Instagram：instagram\n"
                + "• Telegram：tg、telegram\n"
                + "• YouTube：vnd.youtube、youtube\n"
                + "• X：twitter、twitterauth、x";
    }

    private static boolean isHost(String actual, String expected) {
        // Matches the host itself or any subdomain: "m.example.com" matches "example.com", but
        // "notexample.com" does not, because a dot must precede the suffix.
        return expected.equals(actual) || actual.endsWith("." + expected);
    }

    public static String findTargetPackage(Intent intent) {
        if (intent == null) {
            return null;
        }
        Uri data = intent.getData();
        if (data != null) {
            // No user mappings are passed, so web data yields null here and only a mapped custom
            // scheme returns directly.
            String direct = findTargetPackageForUri(
                    data.getScheme(),
                    data.getHost());
            if (direct != null) {
                return direct;
            }
        }
        // Falls back to intent: unwrapping and the extras scan. The data URI is checked again
        // there, which matters when it is an intent: wrapper.
        Uri embedded = findCustomSchemeUri(intent);
        return embedded == null ? null : findTargetPackageForCustomSchemeUri(embedded);
    }
}
