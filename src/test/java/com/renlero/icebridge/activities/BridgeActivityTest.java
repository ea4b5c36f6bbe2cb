/*
 * Robolectric tests that open BridgeActivity with different link intents after
 * StandInDevice.install and let AppStart.settle run the pending work. They then check which apps
 * stay frozen, which activity was started, whether the activity finishes and, on the native path,
 * which events LinkAutomationDiagnostics recorded. recovery and nativeBridge build the two kinds
 * of bridge intent around an embedded original_intent, and plain view intents exercise the chooser
 * path.
 */
package com.renlero.icebridge.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;

import com.renlero.icebridge.BuildConfig;
import com.renlero.icebridge.automation.LinkAutomationDiagnostics;
import com.renlero.icebridge.host.AppStart;
import com.renlero.icebridge.host.ScreenText;
import com.renlero.icebridge.host.StandInDevice;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class BridgeActivityTest {
    /**
     * After StandInDevice.install both SHOP and MALL handle this URL, which is why the first test
     * is offered two choices.
     */
    private static final String URL = "https://shop.example.com/item/42";
    private static final String WECHAT = "com.tencent.mm";
    private static final String WECHAT_WEBVIEW = "com.tencent.mm.plugin.webview.ui.tools.MMWebViewUI";

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        StandInDevice.install();
    }

    /**
     * setClass replaces any component on the intent so it always reaches BridgeActivity. settle
     * runs the work queued during setup before the test asserts anything.
     */
    private Activity open(Intent intent) throws InterruptedException {
        Activity activity = Robolectric.buildActivity(BridgeActivity.class,
                intent.setClass(app, BridgeActivity.class)).setup().get();
        AppStart.settle();
        return activity;
    }

    private static Intent view(String url) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    }

    /** The bridge intent as the module's recovery path builds it. */
    private static Intent recovery(String target, Intent original) {
        // play_store false makes the bridge relaunch the original intent; the recovery test later
        // sets it to true.
        return view(URL).putExtra("auto_bridged", true).putExtra("target_package", target)
                .putExtra("original_intent", original).putExtra("play_store", false);
    }

    /** The bridge intent as the module's native interceptor builds it for a WeChat web view link. */
    private static Intent nativeBridge(String target, Intent original) {
        // Both flags are false in every native test here, and native_link_url repeats the data
        // URL.
        return view(URL).putExtra("auto_bridged", true).putExtra("native_auto_bridged", true)
                .putExtra("native_direct_intent", false).putExtra("native_prewarm_only", false)
                .putExtra("native_bridge_source", "wechat_webview").putExtra("source_package", WECHAT)
                .putExtra("target_package", target).putExtra("native_link_url", URL)
                .putExtra("original_intent", original);
    }

    private static Intent wechatLink() {
        // The component and native_replay_token are what the permission-denied test expects to get
        // back on the replayed intent.
        return view(URL).setComponent(new ComponentName(WECHAT, WECHAT_WEBVIEW))
                .putExtra("rawUrl", URL).putExtra("native_replay_token", "token-1");
    }

    @Test
    public void linkWithSeveralFrozenHandlersOffersGridThenThawsAndStartsTheChosenOne() throws Exception {
        Activity activity = open(view(URL));

        assertTrue(ScreenText.ofDialog().toString(), ScreenText.ofDialog().contains("选择打开方式"));
        assertTrue(ScreenText.ofDialog().containsAll(Arrays.asList("shop", "mall")));
        assertNull(shadowOf(activity).getNextStartedActivity());
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // Selects mall in the grid and then confirms. The assertions below show that only the
        // chosen app is thawed while shop stays frozen.
        assertTrue(ScreenText.tap(dialog, "mall"));
        AppStart.settle();
        assertTrue(ScreenText.tap(dialog, "确定"));
        AppStart.settle();

        assertFalse(StandInDevice.isFrozen(StandInDevice.MALL));
        assertTrue(StandInDevice.isFrozen(StandInDevice.SHOP));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(new ComponentName(StandInDevice.MALL, StandInDevice.MALL + ".LinkActivity"),
                started.getComponent());
        assertEquals(URL, started.getDataString());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void linkWithOneHandlerStartsItAtOnceAndWithNoneToasts() throws Exception {
        // The only handler of news.example.com, so no dialog appears and it is started directly.
        StandInDevice.installLinkTarget("com.example.news", "news.example.com", true);
        Activity one = open(view("https://news.example.com/a"));
        assertTrue(ScreenText.ofDialog().isEmpty());
        assertFalse(StandInDevice.isFrozen("com.example.news"));
        assertEquals("com.example.news", shadowOf(one).getNextStartedActivity().getComponent().getPackageName());
        assertTrue(one.isFinishing());

        // Apps that are not frozen are listed only while "show_enable_app" is on.
        app.getSharedPreferences("preferences", Context.MODE_PRIVATE).edit()
                .putBoolean("show_enable_app", false).commit();
        // With that setting off, no listed app handles this host, so BridgeActivity starts
        // nothing, shows a toast and finishes.
        Activity none = open(view("https://video.example.com/v/1"));
        assertEquals("没有可以打开此链接的冻结应用", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(none).getNextStartedActivity());
        assertTrue(none.isFinishing());
    }

    @Test
    public void recoveryBridgeThawsTargetAndRelaunchesTheSanitisedOriginal() throws Exception {
        // The original carries a URI grant flag, a plain string extra and a nested Intent extra,
        // so the test can see which of them survive the relaunch.
        Intent original = view(URL)
                .setComponent(new ComponentName(StandInDevice.SHOP, StandInDevice.SHOP + ".LinkActivity"))
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                .putExtra("ref", "chat").putExtra("nested", new Intent("x"));
        Activity activity = open(recovery(StandInDevice.SHOP, original));

        assertFalse(StandInDevice.isFrozen(StandInDevice.SHOP));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(original.getComponent(), started.getComponent());
        assertEquals(URL, started.getDataString());
        assertEquals("chat", started.getStringExtra("ref"));
        assertFalse(started.hasExtra("nested"));
        // The relaunch keeps only NEW_TASK and CLEAR_TOP, so the original's URI grant flag is
        // gone.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP, started.getFlags());
        assertTrue(activity.isFinishing());

        // play_store: the thawed app's own launcher activity is started instead.
        ComponentName home = new ComponentName(StandInDevice.MALL, StandInDevice.MALL + ".Home");
        // A launcher activity is registered so that the play_store path has something to start
        // once MALL is thawed.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(home);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(home, launcher);
        Activity store = open(recovery(StandInDevice.MALL, view(URL)).putExtra("play_store", true));
        assertFalse(StandInDevice.isFrozen(StandInDevice.MALL));
        assertEquals(home, shadowOf(store).getNextStartedActivity().getComponent());
    }

    @Test
    public void recoveryBridgeRefusesOwnOrInvalidTargets() throws Exception {
        // The three cases are a target equal to this app, a target that is not a full package
        // name, and an original addressed to this app itself.
        Intent[] refused = {
                recovery(BuildConfig.APPLICATION_ID, view(URL)),
                recovery("shop", view(URL)),
                recovery(StandInDevice.SHOP, view(URL).setPackage(BuildConfig.APPLICATION_ID)),
        };
        for (Intent intent : refused) {
            Activity activity = open(intent);
            assertNull(shadowOf(activity).getNextStartedActivity());
            assertTrue(activity.isFinishing());
        }
        // None of the three refused intents thaws SHOP, although the third names it as the target.
        assertTrue(StandInDevice.isFrozen(StandInDevice.SHOP));
    }

    @Test
    public void nativeBridgeValidatesThawsLaunchesAndRecords() throws Exception {
        // The native path starts the target by package, through setPackage, instead of through an
        // explicit component, and without NEW_TASK.
        Activity activity = open(nativeBridge(StandInDevice.SHOP, wechatLink()));

        assertFalse(StandInDevice.isFrozen(StandInDevice.SHOP));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(StandInDevice.SHOP, started.getPackage());
        assertEquals(URL, started.getDataString());
        assertEquals(0, started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
        assertTrue(activity.isFinishing());
        String log = LinkAutomationDiagnostics.dump(app);
        // Each event name is matched with its surrounding spaces or its trailing url=, so a longer
        // event that merely contains the name does not count.
        for (String event : new String[]{" native_bridge url=", " native_thaw_ok ", " native_resolve_ok ",
                " native_open_ok "}) {
            assertTrue(event + " in " + log, log.contains(event));
        }
    }

    @Test
    public void nativeBridgeRejectsBadPayloadsWithoutThawing() throws Exception {
        // No original intent at all.
        Activity missing = open(nativeBridge(StandInDevice.SHOP, null));
        assertNull(shadowOf(missing).getNextStartedActivity());
        assertTrue(LinkAutomationDiagnostics.dump(app).contains("native_bridge_fail url=" + URL + " detail=INVALID_PAYLOAD"));

        // A "WeChat" link that did not come from WeChat's web view: rejected, the source is replayed.
        Intent forged = view(URL).setComponent(new ComponentName("com.example.evil", "com.example.evil.Web"));
        Activity rejected = open(nativeBridge(StandInDevice.SHOP, forged));
        assertTrue(LinkAutomationDiagnostics.dump(app).contains("native_boundary_rejected"));
        assertEquals(forged.getComponent(), shadowOf(rejected).getNextStartedActivity().getComponent());
        assertTrue(rejected.isFinishing());

        // Neither rejected case thaws SHOP or logs a thaw.
        assertTrue(StandInDevice.isFrozen(StandInDevice.SHOP));
        assertFalse(LinkAutomationDiagnostics.dump(app).contains("native_thaw_ok"));
    }

    @Test
    public void nativeBridgeReplaysTheSourceWhenThePermissionIsDenied() throws Exception {
        // Denies the SDK permission so that BridgeActivity asks for it. The test then delivers a
        // denial by hand, which BaseActivity forwards to Util.
        shadowOf(app).denyPermissions("com.mirotra.icebox.SDK");
        Activity activity = open(nativeBridge(StandInDevice.SHOP, wechatLink()));
        // Uses the request code that Robolectric recorded for the last request, so the result
        // matches Util's own code.
        activity.onRequestPermissionsResult(
                shadowOf(activity).getLastRequestedPermission().requestCode,
                new String[]{"com.mirotra.icebox.SDK"}, new int[]{PackageManager.PERMISSION_DENIED});
        AppStart.settle();

        assertTrue(StandInDevice.isFrozen(StandInDevice.SHOP));
        String log = LinkAutomationDiagnostics.dump(app);
        assertTrue(log, log.contains("native_bridge_fail url=" + URL + " detail=PERMISSION_DENIED"));
        // On denial the source link is replayed to the WECHAT web view with its replay token
        // intact, and SHOP stays frozen.
        Intent replayed = shadowOf(activity).getNextStartedActivity();
        assertEquals(new ComponentName(WECHAT, WECHAT_WEBVIEW), replayed.getComponent());
        assertEquals("token-1", replayed.getStringExtra("native_replay_token"));
        assertTrue(activity.isFinishing());
    }
}
