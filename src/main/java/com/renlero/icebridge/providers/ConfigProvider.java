/*
 * Exposes a config table to the system server only: every entry point first checks that the binder
 * caller's uid is the system uid and throws SecurityException otherwise. Writes arrive through
 * insert, which validates the values with ConfigProviderValueValidator, upserts each key inside
 * one database transaction and then notifies observers of URI. Reads go either through query,
 * which returns the raw AppConfig rows, or through call with the snapshot method, which packs flag
 * values, a shared preference, the frozen package names and online host rules into a Bundle.
 * delete and update change nothing and return 0.
 */
package com.renlero.icebridge.providers;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.Process;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.mirotra.icebox.sdk_client.IceBox;
import com.renlero.icebridge.SystemServerConfigContract;
import com.renlero.icebridge.automation.RuleConfigRepository;
import com.renlero.icebridge.databases.AppConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.litepal.LitePal;

public class ConfigProvider extends ContentProvider {
    public static final String TAG = "ConfigProvider";

    /**
     * Public content URI that uriMatcher accepts and that observers are notified on after each
     * successful insert.
     */
    public static final Uri URI = Uri.parse("content://" + SystemServerConfigContract.AUTHORITY + "/config");

    private static final String AUTHORITY = SystemServerConfigContract.AUTHORITY;
    private static final int MATCH_CODE = 200;
    /**
     * Packages probed one at a time when listing all installed applications throws, so the
     * snapshot can still report the frozen state of these targets.
     */
    private static final String[] LINK_TARGET_CANDIDATES = new String[] {
        "com.xingin.xhs", "com.sina.weibo", "com.zhihu.android",
        "com.twitter.android", "com.google.android.youtube",
        "com.instagram.android", "org.telegram.messenger",
        "com.eg.android.AlipayGphone", "tv.danmaku.bili"
    };

    private static UriMatcher uriMatcher;

    static {
        // Only the path "config" under the contract authority maps to MATCH_CODE; any other path
        // gives NO_MATCH, which query answers with null and insert with IllegalArgumentException.
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI(AUTHORITY, "config", MATCH_CODE);
    }

    private void notifyChange() {
        // A null observer argument means no registered observer is excluded from the notification.
        getContext().getContentResolver().notifyChange(URI, null);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(@NonNull Uri uri, @Nullable String[] projection, @Nullable String selection, @Nullable String[] selectionArgs, @Nullable String sortOrder) {
        // The caller check runs before URI matching, so a non-system caller gets SecurityException
        // even for an unknown URI.
        enforceSystemServerCaller();
        if (uriMatcher.match(uri) == MATCH_CODE) {
            Log.i(TAG, "query");
            try {
                // Returns a cursor over every AppConfig column; projection, selection and sort
                // arguments are not applied.
                return LitePal.findBySQL("select * from AppConfig");
            } catch (Exception e) {
                Log.w(TAG, "query failed: " + e.getClass().getSimpleName(), e);
                return null;
            }
        } else
            return null;
    }

    @Nullable
    @Override
    public String getType(@NonNull Uri uri) {
        enforceSystemServerCaller();
        return null;
    }

    @Nullable
    @Override
    public Uri insert(@NonNull Uri uri, @Nullable ContentValues values) {
        enforceSystemServerCaller();
        if (uriMatcher.match(uri) != MATCH_CODE)
            throw new IllegalArgumentException("Unsupported config URI: " + uri);
        // Validation runs before the transaction opens, so a rejected key, value type or size
        // throws IllegalArgumentException without touching the database.
        Map<String, String> entries = sanitizeValues(values);
        SQLiteDatabase db = null;
        boolean transactionOpen = false;
        try {
            db = LitePal.getDatabase();
            db.beginTransaction();
            // Set only after beginTransaction returns, so finally never calls endTransaction for a
            // transaction that was not started.
            transactionOpen = true;
            for (Map.Entry<String, String> entry : entries.entrySet()) {
                AppConfig config = new AppConfig(entry.getKey(), entry.getValue());
                // The "key = ?" condition updates the row with that key if one exists and inserts
                // otherwise; writing auto_open_links=true twice leaves one row whose value is "1".
                config.saveOrUpdate("key = ?", entry.getKey());
            }
            // endTransaction in finally commits only if this line was reached; an exception from
            // any entry skips it and the transaction is rolled back.
            db.setTransactionSuccessful();
        } catch (Throwable error) {
            Log.w(TAG, "insert failed: " + error.getClass().getSimpleName(), error);
            // Any Throwable, including the validator-free database errors, reaches the caller as
            // IllegalStateException with the original as its cause.
            throw new IllegalStateException("Unable to persist config update", error);
        } finally {
            if (transactionOpen && db != null) {
                db.endTransaction();
            }
        }
        Log.i(TAG, "insert count=" + entries.size());
        // Reached only after a successful commit; a failed insert has already thrown.
        notifyChange();
        return uri;
    }

    static Map<String, String> sanitizeValues(ContentValues values) {
        // Null or empty values are rejected here; the validator repeats the same check on the
        // entry set.
        if (values == null || values.size() == 0)
            throw new IllegalArgumentException("Config values must not be empty");
        return ConfigProviderValueValidator.sanitizeEntries(values.valueSet());
    }

    @Override
    public int delete(@NonNull Uri uri, @Nullable String selection, @Nullable String[] selectionArgs) {
        enforceSystemServerCaller();
        return 0;
    }

    @Override
    public int update(@NonNull Uri uri, @Nullable ContentValues values, @Nullable String selection, @Nullable String[] selectionArgs) {
        enforceSystemServerCaller();
        return 0;
    }

    @Nullable
    @Override
    public Bundle call(@NonNull String method, @Nullable String arg, @Nullable Bundle extras) {
        enforceSystemServerCaller();
        // Any other method name returns null rather than throwing.
        if (!"get_system_server_snapshot".equals(method))
            return null;
        Bundle result = new Bundle();
        // Put before the try, so the schema version is present even when the snapshot is
        // unavailable.
        result.putInt("schema_version", SystemServerConfigContract.SCHEMA_VERSION);
        try {
            Map<String, String> configValues = new HashMap<>();
            List<AppConfig> configs = LitePal.findAll(AppConfig.class);
            for (AppConfig config : configs) {
                if (config != null && config.getKey() != null)
                    configValues.put(config.getKey(), config.getValue());
            }
            // Values are stored as "1" or "0"; a missing key takes the fallback, which is true
            // only for payment_sdk_bridge and false for the other three flags.
            boolean xhsRecovery = configEnabled(configValues, "xhs_resolve_recovery", false);
            boolean autoOpen = configEnabled(configValues, "auto_open_links", false);
            boolean captureNativeLinks = configEnabled(configValues, "native_link_capture", false);
            boolean paymentBridge = configEnabled(configValues, "payment_sdk_bridge", true);
            result.putBoolean("xhs_resolve_recovery", xhsRecovery);
            result.putBoolean("auto_open_links", autoOpen);
            result.putBoolean("native_link_capture", captureNativeLinks);
            result.putBoolean("payment_sdk_bridge", paymentBridge);
            // Read from the shared preferences file "preferences", not from the AppConfig table.
            boolean clipboardAutoOpen = getContext().getApplicationContext()
                .getSharedPreferences("preferences", Context.MODE_PRIVATE)
                .getBoolean("clipboard_auto_open", false);
            result.putBoolean("clipboard_auto_open", clipboardAutoOpen);
            List<String> frozenPackages = queryFrozenPackages();
            result.putStringArray("frozen_packages", frozenPackages.toArray(new String[0]));
            result.putStringArray("online_host_rules", RuleConfigRepository.systemServerEntries(getContext()));
            result.putString("snapshot_status", "ok");
        } catch (Throwable error) {
            // Keys already put before the failure stay in the bundle; "ok" is only written after
            // the last value, so a failure leaves status "unavailable" plus the exception's simple
            // name.
            String name = error.getClass().getSimpleName();
            Log.w(TAG, "system-server snapshot unavailable: " + name, error);
            result.putString("snapshot_status", "unavailable");
            result.putString("snapshot_error", name);
        }
        return result;
    }

    /**
     * Duplicates collapse in the set, and the returned order follows HashSet iteration, so it is
     * not defined; a null context yields an empty list.
     */
    private List<String> queryFrozenPackages() {
        Set<String> frozen = new HashSet<>();
        Context context = getContext();
        if (context == null)
            return new ArrayList<>(frozen);
        try {
            // These flags also list disabled packages and packages not installed for this user;
            // addIfFrozen filters the latter out.
            List<ApplicationInfo> installed = context.getPackageManager()
                .getInstalledApplications(
                    PackageManager.MATCH_DISABLED_COMPONENTS | PackageManager.GET_UNINSTALLED_PACKAGES);
            for (ApplicationInfo info : installed)
                addIfFrozen(frozen, info);
            Log.i(TAG, "frozen snapshot source=enumeration count=" + frozen.size());
        } catch (Throwable error) {
            Log.w(TAG, "frozen snapshot enumeration denied: " + error.getClass().getSimpleName());
            // Fallback when enumeration throws: each candidate is looked up by name, and lookup
            // failures are skipped so one missing package does not stop the rest.
            for (String packageName : LINK_TARGET_CANDIDATES) {
                try {
                    ApplicationInfo info = context.getPackageManager().getApplicationInfo(packageName,
                        PackageManager.MATCH_DISABLED_COMPONENTS | PackageManager.GET_UNINSTALLED_PACKAGES);
                    addIfFrozen(frozen, info);
                } catch (Throwable ignored) {
                    // Candidate is not installed for this user.
                }
            }
            Log.i(TAG, "frozen snapshot source=candidates count=" + frozen.size()
                + " candidates=" + Arrays.toString(LINK_TARGET_CANDIDATES));
        }
        return new ArrayList<>(frozen);
    }

    /**
     * Only the exact string "1" is true: "true" or "0" gives false, while a missing key or a null
     * value gives the fallback.
     */
    private static boolean configEnabled(Map<String, String> values, String key, boolean fallback) {
        String value = values == null ? null : values.get(key);
        return value == null ? fallback : "1".equals(value);
    }

    private void addIfFrozen(Set<String> frozen, ApplicationInfo info) {
        if (info == null || info.packageName == null)
            return;
        // Entries returned only because of GET_UNINSTALLED_PACKAGES lack FLAG_INSTALLED and are
        // dropped before IceBox is asked.
        if ((info.flags & ApplicationInfo.FLAG_INSTALLED) == 0) {
            Log.i(TAG, "frozen snapshot skipped uninstalled package=" + info.packageName);
            return;
        }
        int state = IceBox.getAppEnabledSetting(info);
        // Any IceBox state other than the default counts as frozen.
        if (state != PackageManager.COMPONENT_ENABLED_STATE_DEFAULT)
            frozen.add(info.packageName);
    }

    private boolean isSystemServerCaller() {
        // True only when the uid of the binder transaction being served equals the fixed system
        // uid.
        return Binder.getCallingUid() == Process.SYSTEM_UID;
    }

    private void enforceSystemServerCaller() {
        if (!isSystemServerCaller())
            throw new SecurityException("ConfigProvider is restricted to system_server");
    }
}
