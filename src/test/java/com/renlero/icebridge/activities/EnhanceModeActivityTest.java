/*
 * Drives the bridge and automation settings screen under Robolectric by tapping switches by their
 * visible text. After each tap it checks that the change landed in two places: the "preferences"
 * SharedPreferences file and the LitePal AppConfig table, which stores "1" or "0". Every test gets
 * a fresh activity from open(). Every tap is followed by AppStart.settle(), so switch listeners
 * and the dependent switches have finished before anything is read. The second test also registers
 * an app task with the ActivityManager shadow, so the recents switch has a task whose excluded
 * flag can be read back.
 */
package com.renlero.icebridge.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;

import com.renlero.icebridge.databases.AppConfig;
import com.renlero.icebridge.host.AppStart;
import com.renlero.icebridge.host.ScreenText;
import com.renlero.icebridge.services.ClipboardLinkService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.litepal.LitePal;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppTask;

import java.util.Collections;

/** The bridge and automation settings screen. */
@RunWith(RobolectricTestRunner.class)
public class EnhanceModeActivityTest {
    /**
     * Robolectric's application for the running test; all preference and service checks go through
     * it.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The same preferences file the screen writes to, read by assertStored and by the direct
     * checks.
     */
    private final SharedPreferences prefs = app.getSharedPreferences("preferences", Context.MODE_PRIVATE);

    @Test
    public void switchesPersistAndBridgeRulesTheDependants() throws Exception {
        View screen = open().getWindow().getDecorView();

        // Native capture needs the bridge and auto-open, and turns them on.
        ScreenText.tap(screen, "内置链接捕获");
        // Without this settle, the dependent switches may not have been written yet when
        // assertStored reads them.
        AppStart.settle();
        assertStored("native_link_capture", true);
        assertStored("xhs_resolve_recovery", true);
        assertStored("auto_open_links", true);

        // The bridge off turns auto-open, native capture and payment off.
        ScreenText.tap(screen, "启用链接桥接");
        AppStart.settle();
        assertStored("xhs_resolve_recovery", false);
        assertStored("auto_open_links", false);
        assertStored("native_link_capture", false);
        assertStored("payment_sdk_bridge", false);

        // Enhance mode is read from the config table (default on).
        ScreenText.tap(screen, "启用增强模式");
        AppStart.settle();
        assertStored("enhance_mode_enabled", false);

        ScreenText.tap(screen, "跳转失败时回退浏览器");
        AppStart.settle();
        // Only the preference is checked here, so no AppConfig row is required for this key. With
        // a default of true, false is returned only when false was actually stored.
        assertEquals(false, prefs.getBoolean("link_browser_fallback", true));
    }

    @Test
    public void clipboardRecentsAndDiagnosticExport() throws Exception {
        prefs.edit().putBoolean("hide_bridge_from_recents", false).commit();
        ActivityManager.AppTask task = ShadowAppTask.newInstance();
        shadowOf(app.getSystemService(ActivityManager.class)).setAppTasks(Collections.singletonList(task));
        View screen = open().getWindow().getDecorView();

        ScreenText.tap(screen, "剪贴板链接自动打开");
        AppStart.settle();
        assertStored("clipboard_auto_open", true);
        // Reads the service intent the application shadow recorded after the clipboard switch, and
        // expects its component to be ClipboardLinkService.
        assertEquals(ClipboardLinkService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());

        ScreenText.tap(screen, "不在最近任务中显示 IceBridge");
        AppStart.settle();
        assertTrue(prefs.getBoolean("hide_bridge_from_recents", false));
        assertTrue(shadowOf(task).isExcludedFromRecents());

        AppStart.clearFileProviderCache();
        ScreenText.tap(screen, "导出诊断日志");
        // The export finishes later than one settle, so this polls until some activity start has
        // been recorded, and only then reads it as a chooser.
        AppStart.settleUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(app).getNextStartedActivity().getAction());
    }

    private EnhanceModeActivity open() throws InterruptedException {
        // setup() runs the activity through create, start and resume, so its views exist before
        // the settle.
        EnhanceModeActivity activity = Robolectric.buildActivity(EnhanceModeActivity.class).setup().get();
        AppStart.settle();
        return activity;
    }

    private void assertStored(String key, boolean value) {
        // The default is the opposite of the expected value, so a missing key fails. For example,
        // expecting true with no key stored reads false.
        assertEquals(key, value, prefs.getBoolean(key, !value));
        // Looks up the first config row with this key. A missing row fails the next assertion with
        // the key as its message.
        AppConfig row = LitePal.where("key = ?", key).findFirst(AppConfig.class);
        assertNotNull(key, row);
        // The table stores booleans as text: true must be "1" and false must be "0".
        assertEquals(key, value ? "1" : "0", row.getValue());
    }
}
