/*
 * Pulls a launch URL out of an Intent even when it is hidden in extras, nested bundles,
 * percent-encoding or the intent's own URI form. extractUrl is the core step: it accepts only
 * values starting with a supported scheme, stripping marker prefixes such as "S.url=" and decoding
 * up to three times. findEmbeddedUrl walks the extras with a per-call ScanState that bounds depth
 * and key count and skips bundles already seen. findHttpUrl and promoteToData build on both.
 */
package com.renlero.icebridge.android16;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Set;

public final class IntentUrlExtractor {
    /**
     * Longer values are rejected before and after each unwrapping step, which bounds the decoding
     * work.
     */
    private static final int MAX_VALUE_LENGTH = 8192;
    private static final int MAX_BUNDLE_DEPTH = 8;
    private static final int MAX_SCAN_NODES = 256;

    private static final String[] MARKERS = {
            "S.rawUrl=",
            "S.url=",
            "rawUrl=",
            "url="
    };

    private IntentUrlExtractor() {
    }

    /**
     * Promote a Bundle URL into normal Intent data without mutating the caller's object.
     */
    public static Intent promoteToData(Intent source) {
        // An intent that already has data, or has no usable embedded URL, is returned as the same
        // instance.
        if (source == null || source.getData() != null) {
            return source;
        }
        String embedded = findEmbeddedUrl(source.getExtras());
        if (isEmpty(embedded)) {
            return source;
        }
        Intent copy = new Intent(source);
        copy.setData(Uri.parse(embedded));
        return copy;
    }

    public static String findHttpUrl(Intent intent) {
        if (intent == null) {
            return null;
        }
        Uri data = intent.getData();
        // Intent data is checked first, so a URL there beats any extra.
        String fromData = data == null ? null : extractHttpUrl(data.toString());
        if (fromData != null) {
            return fromData;
        }

        String[] stringKeys = {
                "rawUrl",
                "url",
                Intent.EXTRA_TEXT
        };
        for (String key : stringKeys) {
            String fromString = extractHttpUrl(intent.getStringExtra(key));
            if (fromString != null) {
                return fromString;
            }
        }

        // The nested scan may return a non-web URL, which extractHttpUrl then drops; this step
        // does not look at a later web URL in the same bundle.
        String fromBundle = extractHttpUrl(findEmbeddedUrl(intent.getExtras()));
        if (fromBundle != null) {
            return fromBundle;
        }
        try {
            // The intent URI form carries string extras as "S.key=value" with encoded values, so
            // the marker and decoding steps in extractUrl can still recover a URL from it.
            return extractHttpUrl(intent.toUri(Intent.URI_INTENT_SCHEME));
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Scans the extras, including nested bundles, for the first supported URL value.
     */
    public static String findEmbeddedUrl(Bundle extras) {
        return findEmbeddedUrl(extras, 0, new ScanState());
    }

    private static final class ScanState {
        /**
         * Bundles are compared by identity, not equals, so a bundle that can be reached twice,
         * including through a cycle, is scanned only once.
         */
        private final Set<Bundle> visited =
                Collections.newSetFromMap(new IdentityHashMap<Bundle, Boolean>());
        private int nodes;

        boolean visit(Bundle bundle) {
            if (!visited.add(bundle)) {
                return false;
            }
            return true;
        }

        boolean consumeNode() {
            // The count is shared across all nested levels. Once 256 keys have been consumed every
            // level stops, so the 257th key anywhere ends the scan.
            nodes++;
            return nodes <= MAX_SCAN_NODES;
        }
    }

    public static String extractHttpUrl(String rawValue) {
        String value = extractUrl(rawValue);
        if (value == null
                || (!value.startsWith("http://") && !value.startsWith("https://"))) {
            return null;
        }
        return value;
    }

    private static String findEmbeddedUrl(Bundle bundle, int depth, ScanState scanState) {
        // depth starts at 0, so at most nine levels are scanned.
        if (bundle == null || depth > MAX_BUNDLE_DEPTH || !scanState.visit(bundle)) {
            return null;
        }
        Iterator<String> keys = bundle.keySet().iterator();
        while (keys.hasNext() && scanState.consumeNode()) {
            String key = keys.next();
            Object value;
            try {
                // A get that throws, for instance on a value that cannot be unparcelled, skips
                // only that key.
                value = bundle.get(key);
            } catch (Throwable ignored) {
                continue;
            }
            if (value instanceof Bundle) {
                // The first non-empty result, in key iteration order, wins and ends the whole
                // scan.
                String nested = findEmbeddedUrl((Bundle) value, depth + 1, scanState);
                if (!isEmpty(nested)) {
                    return nested;
                }
                continue;
            }
            if (!(value instanceof String)) {
                continue;
            }
            String url = extractUrl((String) value);
            if (!isEmpty(url)) {
                return url;
            }
        }
        return null;
    }

    public static String extractUrl(String rawValue) {
        if (isEmpty(rawValue) || rawValue.length() > MAX_VALUE_LENGTH) {
            return null;
        }
        String value = rawValue.trim();
        for (int depth = 0; depth < 3; depth++) {
            // A supported URL is kept whole, so a url= parameter in its own query is not a marker.
            if (isSupportedUrl(value)) {
                return value;
            }
            String marked = extractMarkedValue(value);
            if (marked != null) {
                value = marked.trim();
            }
            if (value.length() > MAX_VALUE_LENGTH) {
                return null;
            }
            if (isSupportedUrl(value)) {
                return value;
            }
            String decoded = decodeComponent(value);
            // When decoding changes nothing, or fails on a malformed escape, further rounds would
            // repeat the same work, so the loop stops.
            if (decoded.equals(value)) {
                break;
            }
            value = decoded.trim();
        }
        // After three rounds the value may still be encoded; it is accepted only if it already
        // starts with a supported scheme.
        return value.length() > MAX_VALUE_LENGTH || !isSupportedUrl(value) ? null : value;
    }

    private static String decodeComponent(String value) {
        try {
            // URLDecoder also turns "+" into a space.
            return URLDecoder.decode(value, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException ignored) {
        }
        return value;
    }

    private static String extractMarkedValue(String value) {
        // Markers are tried in array order, and the first one present anywhere in the value wins,
        // not the one at the earliest position.
        for (String marker : MARKERS) {
            int index = value.indexOf(marker);
            if (index >= 0) {
                String result = value.substring(index + marker.length());
                int delimiter = result.indexOf(';');
                // The value ends at the next ';'. A ';' directly after the marker does not cut, so
                // the rest is kept; when no marker is found, the input is returned unchanged.
                return delimiter > 0 ? result.substring(0, delimiter) : result;
            }
        }
        return value;
    }

    private static boolean isEmpty(String value) {
        return value == null || value.length() == 0;
    }

    private static boolean isSupportedUrl(String value) {
        return !isEmpty(value)
                && (value.startsWith("http://")
                        || value.startsWith("https://")
                        || value.startsWith("market://")
                        || value.startsWith("intent://")
                        || value.startsWith("alipay://")
                        || value.startsWith("alipays://")
                        || value.startsWith("alipayqr://")
                        || value.startsWith("alipayauth://")
                        || value.startsWith("alipayre://"));
    }
}
