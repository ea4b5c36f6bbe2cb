/*
 * Sends LinkRecoveryReceiver explicit broadcasts shaped like the module's recovery request, and
 * judges the outcome only by whether SHOP and MALL, both frozen in setUp, get thawed. One
 * well-formed request must thaw its target, while requests whose URL, target, user or source do
 * not match are dropped.
 */
package com.renlero.icebridge.receivers;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;

import com.renlero.icebridge.BuildConfig;
import com.renlero.icebridge.host.AppStart;
import com.renlero.icebridge.host.StandInDevice;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LinkRecoveryReceiverTest {
    private static final String URL = "https://shop.example.com/item/42";

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The checks after each send depend on install leaving SHOP and MALL frozen.
        StandInDevice.install();
    }

    /** The broadcast as the module's frozen-link recovery sends it for user 0. */
    private static Intent request(String target, String originalUrl) {
        // The original link points at the component of the package named in source_package, which
        // is one of the two places the receiver accepts.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(URL))
                .setComponent(new ComponentName("com.tencent.mm", "com.tencent.mm.ui.LauncherUI"));
        // The explicit component is what lets the broadcast reach the unexported receiver.
        return new Intent(LinkRecoveryReceiver.ACTION_RECOVER_LINK)
                .setComponent(new ComponentName(BuildConfig.APPLICATION_ID, LinkRecoveryReceiver.class.getName()))
                .putExtra("target_package", target).putExtra("original_intent", link)
                .putExtra("auto_open", true).putExtra("play_store", false)
                .putExtra("source_package", "com.tencent.mm").putExtra("user_id", 0)
                .putExtra("original_url", originalUrl);
    }

    /** As the module's frozen-link recovery sends it for an implicit link: no source package. */
    private static Intent implicitRequest() {
        Intent request = request(StandInDevice.SHOP, URL)
                .putExtra("original_intent", new Intent(Intent.ACTION_VIEW, Uri.parse(URL)));
        // The implicit link has no component, so no source package is sent with it.
        request.removeExtra("source_package");
        return request;
    }

    private void send(Intent intent) throws InterruptedException {
        app.sendBroadcast(intent);
        // Waits for the receiver's asynchronous work, so the frozen state is final by the time it
        // is checked.
        AppStart.settle();
    }

    @Test
    public void systemRequestThawsTheTarget() throws Exception {
        // No binder call runs in onReceive, so the calling uid is the app's own, as on a device.
        send(implicitRequest());
        assertFalse(StandInDevice.isFrozen(StandInDevice.SHOP));
    }

    @Test
    public void otherSendersAndUnboundPayloadsAreIgnored() throws Exception {
        // Other apps cannot send to it: only the system (and the app) reach an unexported receiver.
        assertFalse(app.getPackageManager().getReceiverInfo(new ComponentName(BuildConfig.APPLICATION_ID,
                LinkRecoveryReceiver.class.getName()), 0).exported);
        // The original intent must carry exactly the reported URL, and point only at source or target.
        send(request(StandInDevice.SHOP, URL + "/"));
        // The link still points at the com.tencent.mm component, which is neither this claimed
        // source nor the MALL target.
        send(request(StandInDevice.MALL, URL).putExtra("source_package", "com.example.video"));
        // Another user's request.
        send(request(StandInDevice.SHOP, URL).putExtra("user_id", 10));
        // A source that is reported must be a package name.
        send(implicitRequest().putExtra("source_package", "not a package"));

        // Every request above was dropped, so both packages stay frozen.
        assertTrue(StandInDevice.isFrozen(StandInDevice.SHOP));
        assertTrue(StandInDevice.isFrozen(StandInDevice.MALL));
    }
}
