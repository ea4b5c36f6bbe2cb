/*
 * Checks a ContentValues entry set before it is stored: at most 32 entries, keys only from a fixed
 * writable set and no longer than 64 characters, and values only of type String or Boolean, with
 * Booleans turned into "1" or "0" and strings capped at 32 * 1024 characters. sanitizeEntries
 * returns an unmodifiable map in the entry set's iteration order; a broken rule throws
 * IllegalArgumentException and nothing is returned.
 */
package com.renlero.icebridge.providers;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

final class ConfigProviderValueValidator {
    private static final int MAX_INSERT_VALUES = 32;
    /**
     * 32 * 1024 = 32768 characters as counted by String.length, which counts UTF-16 units rather
     * than bytes.
     */
    private static final int MAX_CONFIG_VALUE_LENGTH = 32 * 1024;
    /**
     * Every key in WRITABLE_CONFIG_KEYS is at most 24 characters, so this limit only rejects keys
     * the set lookup would reject anyway.
     */
    private static final int MAX_CONFIG_KEY_LENGTH = 64;
    private static final Set<String> WRITABLE_CONFIG_KEYS = Collections.unmodifiableSet(
        new HashSet<>(Arrays.asList(
            "xhs_resolve_recovery",
            "auto_open_links",
            "native_link_capture",
            "clipboard_auto_open",
            "payment_sdk_bridge",
            "module_debug_logging",
            "enhance_mode_enabled",
            "custom_mappings",
            "custom_url_mappings",
            "bridge_config",
            "config",
            "hide_bridge_from_recents",
            "only_frozen_link_targets",
            "link_browser_fallback"
        )));

    private ConfigProviderValueValidator() {
    }

    static Map<String, String> sanitizeEntries(Set<Map.Entry<String, Object>> valueSet) {
        if (valueSet == null || valueSet.isEmpty())
            throw new IllegalArgumentException("Config values must not be empty");
        // Counted before any entry is inspected, so 33 entries fail even if every key is valid.
        if (valueSet.size() > MAX_INSERT_VALUES)
            throw new IllegalArgumentException("Too many config values");

        Map<String, String> entries = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : valueSet) {
            if (entry == null || !isAllowedKey(entry.getKey()))
                throw new IllegalArgumentException("Unsupported config key");
            String value = normalizeValue(entry.getValue());
            if (value.length() > MAX_CONFIG_VALUE_LENGTH)
                throw new IllegalArgumentException("Config value is too large");
            entries.put(entry.getKey(), value);
        }
        return Collections.unmodifiableMap(entries);
    }

    static boolean isAllowedKey(String key) {
        return key != null
            && key.length() <= MAX_CONFIG_KEY_LENGTH
            && WRITABLE_CONFIG_KEYS.contains(key);
    }

    /**
     * Boolean false becomes "0"; null, Integer and every other type throw, so an integer 1 must be
     * sent as Boolean true or the string "1".
     */
    static String normalizeValue(Object value) {
        if (value instanceof String)
            return (String) value;
        if (value instanceof Boolean)
            return ((Boolean) value) ? "1" : "0";
        throw new IllegalArgumentException("Unsupported config value type");
    }
}
