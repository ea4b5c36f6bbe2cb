/*
 * Sends NativeLinkReceiver explicit capture broadcasts and reads LinkAutomationDiagnostics to see
 * which ones reached the automation controller. A capture for user 10 must leave no trace, and one
 * for user 0 must be logged with its URL and source.
 */
package com.renlero.icebridge.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import com.renlero.icebridge.BuildConfig;
import com.renlero.icebridge.automation.LinkAutomationDiagnostics;
import com.renlero.icebridge.host.AppStart;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NativeLinkReceiverTest {
    /** The broadcast as the module sends a captured link for user 0. */
    private static Intent capture(String source) {
        // The explicit component is needed to reach the unexported receiver.
        return new Intent(NativeLinkReceiver.ACTION_NATIVE_LINK_CAPTURED)
                .setComponent(new ComponentName(BuildConfig.APPLICATION_ID, NativeLinkReceiver.class.getName()))
                .putExtra("url", "https://shop.example.com/item/42").putExtra("source", source)
                .putExtra("source_package", "com.tencent.mm").putExtra("source_activity", "com.tencent.mm.ui.LauncherUI")
                .putExtra("user_id", 0).putExtra("captured_at", 1L);
    }

    @Test
    public void systemCaptureReachesAutomationOthersAreIgnored() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Only the system (and the app) reach an unexported receiver.
        assertFalse(app.getPackageManager().getReceiverInfo(new ComponentName(BuildConfig.APPLICATION_ID,
                NativeLinkReceiver.class.getName()), 0).exported);
        app.sendBroadcast(capture("other_user").putExtra("user_id", 10));
        AppStart.settle();
        // An empty dump shows the user-10 capture was dropped before anything was logged.
        assertEquals("", LinkAutomationDiagnostics.dump(app));

        // No binder call runs in onReceive, so the calling uid is the app's own, as on a device.
        app.sendBroadcast(capture("from_system"));
        AppStart.settle();
        String log = LinkAutomationDiagnostics.dump(app);
        // Auto-open is off by default, so the controller records why it skipped.
        assertTrue(log, log.contains("url=https://shop.example.com/item/42 detail=AUTO_OPEN_DISABLED source=from_system"));
        // The dropped capture still leaves no entry after a later capture has been logged.
        assertTrue(log, !log.contains("other_user"));
    }
}
