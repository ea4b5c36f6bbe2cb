/*
 * Checks, under Robolectric, that an export writes one time-stamped text file into the cache's
 * diagnostic-logs folder and offers it through a chooser that wraps a read-granted SEND of a
 * FileProvider content URI. The text is read back through the content resolver, so the URI is
 * opened as a receiving app would open it. That text must hold the settings, the recorded events
 * with query strings redacted, and a root section. A second export, run with three 4000-line
 * LSPosed log files in the device folder, checks which lines remain when the root read stops
 * early.
 */
package com.renlero.icebridge.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import com.renlero.icebridge.automation.LinkAutomationDiagnostics;
import com.renlero.icebridge.host.AppStart;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Scanner;

@RunWith(RobolectricTestRunner.class)
public class DiagnosticLogExporterTest {
    @Test
    public void exportWritesTheLogFileAndSharesItThroughTheFileProvider() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The token in the query must not reach the log: below, the URL shows ?[redacted] in place
        // of the query, while the detail stays verbatim.
        LinkAutomationDiagnostics.record(app, "open_ok", "https://shop.example.com/item?token=secret", "target=com.example.shop");
        // Stored under the key auto_open_links and expected back in the log as
        // automaticOpenLinksEnabled=true.
        app.getSharedPreferences("preferences", 0).edit().putBoolean("auto_open_links", true).commit();

        // FileProvider keeps its roots in a static cache, which would otherwise still point at an
        // earlier test's cache folder.
        AppStart.clearFileProviderCache();
        Intent chooser = export(app);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        // Without the read grant, the app picked in the chooser could not open the content URI.
        assertTrue((share.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri uri = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        assertEquals("io.github.exampledev.icebridge.fileprovider", uri.getAuthority());

        File[] files = new File(app.getCacheDir(), "diagnostic-logs").listFiles();
        // Exactly one file, because only one export has run so far in this test's own cache
        // folder.
        assertEquals(1, files.length);
        assertTrue(files[0].getName().matches("icebridge-diagnostic-\\d{8}-\\d{6}\\.txt"));
        String text = read(app, uri);
        assertTrue(text, text.startsWith("Ice Bridge diagnostic log\n"));
        assertTrue(text, text.contains("automaticOpenLinksEnabled=true\n"));
        assertTrue(text, text.contains("open_ok url=https://shop.example.com/item?[redacted] detail=target=com.example.shop"));
        assertFalse(text, text.contains("secret"));
        // The root part ran through su; there are no LSPosed log files on this device.
        assertTrue(text, text.endsWith("(root) ---\n[no matching LSPosed Ice Bridge log lines found]\n"));

        // Logs past the 8000 kept lines (tail keeps 4000 of each file): the read stops, su dies
        // writing to the closed stream, and the lines read stay.
        File dir = new File(System.getenv("ICEBRIDGE_DEVICE_DIR"), "data/adb/lspd/log");
        // If ICEBRIDGE_DEVICE_DIR is unset, java.io.File takes the child path alone, so the folder
        // is made relative to the working directory.
        dir.mkdirs();
        String[] names = {"verbose_1", "verbose_2", "modules_1"};
        for (String name : names) {
            StringBuilder lines = new StringBuilder();
            // Three files of 4000 lines make 12000 lines, which is more than the 8000 that are
            // kept.
            for (int i = 1; i <= 4000; i++) lines.append("I/IceBridge: ").append(name).append(" line ").append(i).append('\n');
            Files.write(new File(dir, name + ".log").toPath(), lines.toString().getBytes(StandardCharsets.UTF_8));
        }
        try {
            text = read(app, export(app).<Intent>getParcelableExtra(Intent.EXTRA_INTENT)
                    .getParcelableExtra(Intent.EXTRA_STREAM));
        } finally {
            // Deleted even when the export throws, so the device folder is left with no LSPosed
            // logs for later runs.
            for (String name : names) new File(dir, name + ".log").delete();
        }
        assertTrue(text.contains("(root) ---\nI/IceBridge: verbose_1 line 1\n"));
        assertTrue(text.endsWith("I/IceBridge: verbose_2 line 4000\n"));
    }

    /** Starts an export and returns the chooser it opens. */
    private static Intent export(Application app) throws Exception {
        DiagnosticLogExporter.export(app);
        // The chooser may start only after background work posts its result, so the looper is
        // settled until a start is queued; after 60 settles an AssertionError ends the test.
        AppStart.settleUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
        return shadowOf(app).getNextStartedActivity();
    }

    private static String read(Application app, Uri uri) throws Exception {
        try (InputStream in = app.getContentResolver().openInputStream(uri)) {
            // The \A delimiter matches only at the start of input, so next() returns the whole
            // stream as one token.
            return new Scanner(in, StandardCharsets.UTF_8.name()).useDelimiter("\\A").next();
        }
    }
}
