/*
 * Loads the module through ModuleHostExample with its switch on or off, then passes intents
 * through the start hooks it installs and text through its copy hook, and compares what comes
 * back. An intent returned as the same instance went through untouched. A rewritten one is an
 * explicit start of BridgeActivity that carries the target package and the original intent.
 */
package com.renlero.icebridge.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.Intent;

import com.renlero.icebridge.BuildConfig;
import com.renlero.icebridge.android16.SystemServerPackageStateProbe;
import com.renlero.icebridge.activities.BridgeActivity;
import com.renlero.icebridge.host.ModuleHostExample;
import com.renlero.icebridge.host.StandInDevice;

import java.time.Duration;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

/** The module loaded by the host stand-in, driven through the hooks it installs. */
@RunWith(RobolectricTestRunner.class)
public class IceBridgeModuleTest {
    private static final String LINK = "https://shop.example.com/item/42";

    @Test
    public void switchesOnBridgeFrozenLinksFromInterceptorAndClipboard() throws Throwable {
        // true turns the module's switch on; every hook call below uses the class loader returned
        // here.
        ClassLoader systemServer = ModuleHostExample.loadModule(true);

        Intent bridge = ModuleHostExample.intercept(systemServer, ModuleHostExample.weChatLink(LINK));
        assertBridge(bridge, "wechat_webview");
        // The bridge's replay of the original carries its token and goes through unbridged, past
        // both start hooks, also once the 1.5 s duplicate window is over.
        Intent replay = bridge.getParcelableExtra("original_intent");
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        assertSame(replay, ModuleHostExample.intercept(systemServer, replay));
        assertSame(replay, ModuleHostExample.intercept(systemServer, replay));
        // A link whose target is not frozen is left alone.
        Intent video = ModuleHostExample.weChatLink("https://video.example.com/v/1");
        assertSame(video, ModuleHostExample.intercept(systemServer, video));

        // A browser's implicit start of the link goes to the recovery bridge.
        Intent recovery = ModuleHostExample.intercept(systemServer, ModuleHostExample.browserLink(LINK));
        assertEquals(BridgeActivity.class.getName(), recovery.getComponent().getClassName());
        assertTrue(recovery.getBooleanExtra("auto_bridged", false));
        assertEquals(StandInDevice.SHOP, recovery.getStringExtra("target_package"));
        assertEquals(LINK, ((Intent) recovery.getParcelableExtra("original_intent")).getDataString());

        // Copying the same link produces a bridge whose source is "clipboard".
        assertBridge(ModuleHostExample.copy(systemServer, LINK), "clipboard");
        // isXposedActive reports true once the module is loaded.
        assertEquals(true, ModuleHostExample.isXposedActive());
        // The package interface here takes its flags as a long; the hidden flag is read through it.
        assertTrue(SystemServerPackageStateProbe.create().getCapability().contains(";hidden=true;"));
    }

    @Test
    public void switchesOffLetStartsThrough() throws Throwable {
        ClassLoader systemServer = ModuleHostExample.loadModule(false);

        Intent link = ModuleHostExample.weChatLink(LINK);
        Intent started = ModuleHostExample.intercept(systemServer, link);
        // With the switch off, nothing is added: the same instance comes back, its extras are
        // still only rawUrl, and its component is still in the source package.
        assertSame(link, started);
        assertEquals(Collections.singleton("rawUrl"), started.getExtras().keySet());
        assertEquals("com.tencent.mm", started.getComponent().getPackageName());
        Intent browser = ModuleHostExample.browserLink(LINK);
        assertSame(browser, ModuleHostExample.intercept(systemServer, browser));
        // When off, the copy hook produces no bridge intent at all.
        assertNull(ModuleHostExample.copy(systemServer, LINK));
    }

    private static void assertBridge(Intent bridge, String source) {
        // Every bridge the module makes here is an explicit start of BridgeActivity in this app's
        // package, flagged as both auto and native bridged, with SHOP as its target and the hook
        // that made it as its source.
        assertEquals(new ComponentName(BuildConfig.APPLICATION_ID, BridgeActivity.class.getName()),
                bridge.getComponent());
        assertTrue(bridge.getBooleanExtra("auto_bridged", false));
        assertTrue(bridge.getBooleanExtra("native_auto_bridged", false));
        assertEquals(StandInDevice.SHOP, bridge.getStringExtra("target_package"));
        assertEquals(LINK, bridge.getStringExtra("native_link_url"));
        assertEquals(source, bridge.getStringExtra("native_bridge_source"));
    }
}
