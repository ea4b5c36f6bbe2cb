/*
 * Defines the keys and schema for a configuration snapshot that a content provider call returns as
 * a Bundle, and turns that Bundle into a Snapshot value. parse reads each key with a fallback
 * default and passes the raw values to parseValues. parseValues checks the bundle's presence, then
 * the schema version, then the status, before it builds either an available or an unavailable
 * Snapshot. An unavailable Snapshot keeps only a reason string in status, and all of its flags are
 * false.
 */
package com.renlero.icebridge;

import android.os.Bundle;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public final class SystemServerConfigContract {

    /**
     * Joins the application id with a fixed suffix, giving
     * "io.github.exampledev.icebridge.providers.ConfigProvider" for the id declared in
     * BuildConfig.
     */
    public static final String AUTHORITY = BuildConfig.APPLICATION_ID + ".providers.ConfigProvider";
    public static final String METHOD_GET_SNAPSHOT = "get_system_server_snapshot";

    public static final String KEY_SCHEMA_VERSION = "schema_version";
    public static final String KEY_SNAPSHOT_STATUS = "snapshot_status";
    public static final String KEY_SNAPSHOT_ERROR = "snapshot_error";
    public static final String KEY_XHS_RECOVERY = "xhs_resolve_recovery";
    public static final String KEY_AUTO_OPEN_LINKS = "auto_open_links";
    public static final String KEY_NATIVE_LINK_CAPTURE = "native_link_capture";
    public static final String KEY_CLIPBOARD_AUTO_OPEN = "clipboard_auto_open";
    public static final String KEY_PAYMENT_SDK_BRIDGE = "payment_sdk_bridge";
    public static final String KEY_FROZEN_PACKAGES = "frozen_packages";
    public static final String KEY_ONLINE_HOST_RULES = "online_host_rules";

    /**
     * A snapshot is accepted only when its schema_version equals this exactly. Any other value is
     * rejected as "schema-invalid", including the 0 that parse reads when the key is absent.
     */
    public static final int SCHEMA_VERSION = 6;
    public static final String STATUS_OK = "ok";
    public static final String STATUS_UNAVAILABLE = "unavailable";

    private SystemServerConfigContract() {
    }

    /**
     * A null bundle passes a null version, so it is reported as "null-snapshot" rather than
     * "schema-invalid". The Bundle defaults differ by key: a missing payment_sdk_bridge reads as
     * true, while the other booleans read as false.
     */
    public static Snapshot parse(Bundle result) {
        if (result == null) {
            return parseValues(null, null, null, false, false, false, false, true, null, null);
        }
        return parseValues(
                result.getInt(KEY_SCHEMA_VERSION, 0),
                result.getString(KEY_SNAPSHOT_STATUS),
                result.getString(KEY_SNAPSHOT_ERROR),
                result.getBoolean(KEY_XHS_RECOVERY, false),
                result.getBoolean(KEY_AUTO_OPEN_LINKS, false),
                result.getBoolean(KEY_NATIVE_LINK_CAPTURE, false),
                result.getBoolean(KEY_CLIPBOARD_AUTO_OPEN, false),
                result.getBoolean(KEY_PAYMENT_SDK_BRIDGE, true),
                result.getStringArray(KEY_FROZEN_PACKAGES),
                result.getStringArray(KEY_ONLINE_HOST_RULES)
        );
    }

    /**
     * Takes a boxed Integer so that null can stand for "no bundle at all". The flag and array
     * arguments are used only when all three checks pass.
     */
    static Snapshot parseValues(
            Integer schemaVersion,
            String status,
            String error,
            boolean recoveryEnabled,
            boolean autoOpenLinks,
            boolean nativeLinkCapture,
            boolean clipboardAutoOpen,
            boolean paymentSdkBridge,
            String[] frozenPackages,
            String[] onlineHostRules
    ) {
        if (schemaVersion == null) {
            return Snapshot.unavailable("null-snapshot");
        }
        if (schemaVersion != SCHEMA_VERSION) {
            return Snapshot.unavailable("schema-invalid");
        }
        if (!STATUS_OK.equals(status)) {
            // A non-empty error wins over the status. With status "unavailable" and a null error,
            // the reason is "unavailable". With a null status and an empty error, the reason is
            // "status-missing".
            String reason = (error == null || error.isEmpty())
                    ? (status == null ? "status-missing" : status)
                    : error;
            return Snapshot.unavailable(reason);
        }
        return Snapshot.available(
                recoveryEnabled,
                autoOpenLinks,
                nativeLinkCapture,
                clipboardAutoOpen,
                paymentSdkBridge,
                frozenPackages,
                onlineHostRules
        );
    }

    /**
     * Built only through the available and unavailable factories, so the available field is true
     * exactly when the status is STATUS_OK.
     */
    public static final class Snapshot {
        public final boolean available;
        public final boolean recoveryEnabled;
        public final boolean autoOpenLinks;
        public final boolean nativeLinkCapture;
        public final boolean clipboardAutoOpen;
        public final boolean paymentSdkBridge;
        public final Set<String> frozenPackages;
        public final String[] onlineHostRules;
        public final String status;

        private Snapshot(
                boolean available,
                boolean recoveryEnabled,
                boolean autoOpenLinks,
                boolean nativeLinkCapture,
                boolean clipboardAutoOpen,
                boolean paymentSdkBridge,
                String status,
                Set<String> frozenPackages,
                String[] onlineHostRules
        ) {
            this.available = available;
            this.recoveryEnabled = recoveryEnabled;
            this.autoOpenLinks = autoOpenLinks;
            this.nativeLinkCapture = nativeLinkCapture;
            this.clipboardAutoOpen = clipboardAutoOpen;
            this.paymentSdkBridge = paymentSdkBridge;
            this.status = status;
            this.frozenPackages = frozenPackages;
            // A null rule array becomes an empty array, so readers can loop over it without a null
            // check.
            this.onlineHostRules = onlineHostRules == null ? new String[0] : onlineHostRules;
        }

        private static Snapshot available(
                boolean recoveryEnabled,
                boolean autoOpenLinks,
                boolean nativeLinkCapture,
                boolean clipboardAutoOpen,
                boolean paymentSdkBridge,
                String[] frozenPackages,
                String[] onlineHostRules
        ) {
            // The LinkedHashSet keeps first-seen order and drops duplicates. null and "" entries
            // are removed after insertion, so ["a", "", "a", null, "b"] yields {a, b}.
            Set<String> packages = new LinkedHashSet<>();
            if (frozenPackages != null) {
                packages.addAll(Arrays.asList(frozenPackages));
                packages.remove(null);
                packages.remove("");
            }
            return new Snapshot(
                    true,
                    recoveryEnabled,
                    autoOpenLinks,
                    nativeLinkCapture,
                    clipboardAutoOpen,
                    paymentSdkBridge,
                    STATUS_OK,
                    Collections.unmodifiableSet(packages),
                    onlineHostRules
            );
        }

        /**
         * paymentSdkBridge is false here as well, although parse falls back to true for that key
         * when the bundle does not contain it.
         */
        private static Snapshot unavailable(String status) {
            return new Snapshot(
                    false,
                    false,
                    false,
                    false,
                    false,
                    false,
                    status,
                    Collections.emptySet(),
                    new String[0]
            );
        }
    }
}
