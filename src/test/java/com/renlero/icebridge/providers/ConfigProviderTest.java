/*
 * Calls ConfigProvider through the ContentResolver, with ShadowBinder setting the caller's uid.
 * Inserts store one row per key and query returns those rows. The snapshot call merges the rows
 * with saved rules, preferences and the frozen packages into a Bundle, which
 * SystemServerConfigContract.parse turns into a Snapshot. Only SYSTEM_UID may call, and a batch
 * with any bad entry is refused as a whole.
 */
package com.renlero.icebridge.providers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Process;

import com.renlero.icebridge.SystemServerConfigContract;
import com.renlero.icebridge.SystemServerConfigContract.Snapshot;
import com.renlero.icebridge.automation.RuleConfigRepository;
import com.renlero.icebridge.host.StandInDevice;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;

/** ConfigProvider as the manifest registers it, called as system_server would. */
@RunWith(RobolectricTestRunner.class)
public class ConfigProviderTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = app.getContentResolver();

    @Test
    public void servesRowsAndSnapshotToSystemServer() {
        // install leaves SHOP and MALL frozen and VIDEO not, and the snapshot's frozen list
        // reflects that.
        StandInDevice.install();
        RuleConfigRepository.save(app, Collections.singletonMap(StandInDevice.SHOP, "shop.example.com"));
        app.getSharedPreferences("preferences", Context.MODE_PRIVATE).edit()
                .putBoolean("clipboard_auto_open", true).commit();
        // Set before the first provider call; any other uid, even the app's own, gets
        // SecurityException.
        ShadowBinder.setCallingUid(Process.SYSTEM_UID);
        ContentValues first = new ContentValues();
        first.put("auto_open_links", true);
        first.put("native_link_capture", "1");
        // Booleans and strings are both accepted, and insert answers with the provider URI itself.
        assertEquals(ConfigProvider.URI, resolver.insert(ConfigProvider.URI, first));
        ContentValues second = new ContentValues();
        second.put("auto_open_links", false);
        // A later insert replaces only the keys it names: auto_open_links becomes "0" while
        // native_link_capture keeps "1" from the first batch, and each stays a single row.
        resolver.insert(ConfigProvider.URI, second);
        Map<String, String> expected = new HashMap<>();
        expected.put("auto_open_links", "0");
        expected.put("native_link_capture", "1");
        assertEquals(expected, rows());

        Snapshot snapshot = SystemServerConfigContract.parse(
                resolver.call(ConfigProvider.URI, SystemServerConfigContract.METHOD_GET_SNAPSHOT, null, null));
        assertTrue(snapshot.available);
        assertFalse(snapshot.autoOpenLinks);
        assertTrue(snapshot.nativeLinkCapture);
        // clipboardAutoOpen comes from the "preferences" file, not from a provider row.
        assertTrue(snapshot.clipboardAutoOpen);
        // Neither of these two fields was written here, so they show the snapshot's values when
        // unset.
        assertTrue(snapshot.paymentSdkBridge);
        assertFalse(snapshot.recoveryEnabled);
        assertTrue(snapshot.frozenPackages.containsAll(Arrays.asList(StandInDevice.SHOP, StandInDevice.MALL)));
        assertFalse(snapshot.frozenPackages.contains(StandInDevice.VIDEO));
        // Host rules are flattened into "host=package" strings.
        assertTrue(Arrays.asList(snapshot.onlineHostRules).contains("shop.example.com=" + StandInDevice.SHOP));
    }

    @Test
    public void refusesOtherCallersAndInvalidValues() {
        ContentValues valid = new ContentValues();
        valid.put("auto_open_links", true);
        ShadowBinder.setCallingUid(Process.myUid());
        assertThrows(SecurityException.class, () -> resolver.insert(ConfigProvider.URI, valid));
        assertThrows(SecurityException.class, () -> resolver.query(ConfigProvider.URI, null, null, null, null));
        assertThrows(SecurityException.class, () -> resolver.call(ConfigProvider.URI,
                SystemServerConfigContract.METHOD_GET_SNAPSHOT, null, null));

        ShadowBinder.setCallingUid(Process.SYSTEM_UID);
        assertRejected("Config values must not be empty", new ContentValues());
        ContentValues unknownKey = new ContentValues(valid);
        unknownKey.put("evil_key", "1");
        assertRejected("Unsupported config key", unknownKey);
        ContentValues number = new ContentValues(valid);
        number.put("native_link_capture", 1);
        // An Integer is refused, even though the string "1" is accepted for the same key.
        assertRejected("Unsupported config value type", number);
        ContentValues tooLarge = new ContentValues(valid);
        // 32 * 1024 + 1 = 32769 characters, one past 32 KiB.
        tooLarge.put("custom_mappings", new String(new char[32 * 1024 + 1]).replace('\0', 'x'));
        assertRejected("Config value is too large", tooLarge);
        ContentValues tooMany = new ContentValues(valid);
        // With the valid entry this makes 33 values; the keys are also unknown, yet the count is
        // what gets reported, so the count is checked first.
        for (int i = 0; i < 32; i++) {
            tooMany.put("key" + i, "1");
        }
        assertRejected("Too many config values", tooMany);
        // A rejected batch writes nothing, not even its valid entries.
        assertEquals(Collections.emptyMap(), rows());
    }

    @Test
    public void parseTurnsBadSnapshotsIntoUnavailable() {
        // A null Bundle parses to an unavailable snapshot with status "null-snapshot".
        assertEquals("null-snapshot", SystemServerConfigContract.parse(null).status);
        Bundle bundle = new Bundle();
        // Schema version 5 is refused with status "schema-invalid" and every field cleared, even
        // though the bundle says ok and lists a frozen package.
        bundle.putInt(SystemServerConfigContract.KEY_SCHEMA_VERSION, 5);
        bundle.putString(SystemServerConfigContract.KEY_SNAPSHOT_STATUS, "ok");
        bundle.putBoolean(SystemServerConfigContract.KEY_AUTO_OPEN_LINKS, true);
        bundle.putStringArray(SystemServerConfigContract.KEY_FROZEN_PACKAGES, new String[] {StandInDevice.SHOP});
        Snapshot wrongSchema = SystemServerConfigContract.parse(bundle);
        assertFalse(wrongSchema.available);
        assertEquals("schema-invalid", wrongSchema.status);
        assertFalse(wrongSchema.autoOpenLinks);
        assertTrue(wrongSchema.frozenPackages.isEmpty());

        // Version 6 is accepted; the status then comes from the error key if present, otherwise
        // from the status key, otherwise it is "status-missing".
        bundle.putInt(SystemServerConfigContract.KEY_SCHEMA_VERSION, 6);
        bundle.putString(SystemServerConfigContract.KEY_SNAPSHOT_STATUS, "unavailable");
        bundle.putString(SystemServerConfigContract.KEY_SNAPSHOT_ERROR, "SQLiteException");
        Snapshot failed = SystemServerConfigContract.parse(bundle);
        assertFalse(failed.available);
        assertEquals("SQLiteException", failed.status);
        // An unavailable snapshot reports paymentSdkBridge as false, unlike the available one
        // above.
        assertFalse(failed.paymentSdkBridge);
        bundle.remove(SystemServerConfigContract.KEY_SNAPSHOT_ERROR);
        assertEquals("unavailable", SystemServerConfigContract.parse(bundle).status);
        bundle.remove(SystemServerConfigContract.KEY_SNAPSHOT_STATUS);
        assertEquals("status-missing", SystemServerConfigContract.parse(bundle).status);
    }

    private void assertRejected(String message, ContentValues values) {
        // Compares the exact message, so each case proves which check refused the batch.
        assertEquals(message, assertThrows(IllegalArgumentException.class,
                () -> resolver.insert(ConfigProvider.URI, values)).getMessage());
    }

    private Map<String, String> rows() {
        Map<String, String> rows = new HashMap<>();
        // A null projection returns all columns; each row carries "key" and "value", and a
        // repeated key fails the test.
        try (Cursor cursor = resolver.query(ConfigProvider.URI, null, null, null, null)) {
            while (cursor.moveToNext()) {
                String key = cursor.getString(cursor.getColumnIndexOrThrow("key"));
                assertFalse("duplicate row " + key, rows.containsKey(key));
                rows.put(key, cursor.getString(cursor.getColumnIndexOrThrow("value")));
            }
        }
        return rows;
    }
}
