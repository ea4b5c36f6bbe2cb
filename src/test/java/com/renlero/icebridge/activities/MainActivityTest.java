/*
 * Covers the entry path into the app and the main screen's rows. The first test starts with no
 * "first" flag stored in the "app_data" preferences. It follows the intent chain from MainActivity
 * to IntroActivity and back, building each activity from the recorded intent. The second test
 * stores the flag up front so the intro is skipped. It reads the engine status text, denies the
 * IceBox SDK permission and taps refresh to see the status change. It then taps each navigation
 * row in turn and checks which activity was started.
 */
package com.renlero.icebridge.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.renlero.icebridge.R;
import com.renlero.icebridge.host.AppStart;
import com.renlero.icebridge.host.ScreenText;
import com.renlero.icebridge.host.StandInDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The first launch through the intro, and the main screen. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Robolectric's application, used for preferences, strings and the permission shadow.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void firstLaunchGoesThroughIntroToMainScreen() throws Exception {
        // With no "first" flag stored, MainActivity finishes at once and starts the intro instead
        // of showing itself.
        MainActivity fresh = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(fresh.isFinishing());
        Intent intro = shadowOf(fresh).getNextStartedActivity();
        assertEquals(IntroActivity.class.getName(), intro.getComponent().getClassName());

        // The intro is built with the intent MainActivity recorded, as the system would deliver
        // it.
        IntroActivity introActivity = Robolectric.buildActivity(IntroActivity.class, intro).setup().get();
        introActivity.findViewById(R.id.button_next).performClick();
        // The default is true, so false here means the next button stored the flag as false.
        assertFalse(app.getSharedPreferences("app_data", Context.MODE_PRIVATE).getBoolean("first", true));
        assertEquals(MainActivity.class.getName(),
                shadowOf(introActivity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(introActivity.isFinishing());

        // A second MainActivity, now with the flag stored, stays open and starts nothing.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppStart.settle();
        assertFalse(main.isFinishing());
        assertNull(shadowOf(main).getNextStartedActivity());
        assertTrue(ScreenText.of(main).contains("桥接与自动化"));
    }

    @Test
    public void mainScreenShowsEngineStatusRefreshesAndOpensScreens() throws Exception {
        // Installed before the activity is built; with it in place the screen reports "已就绪" and
        // the IceBox mode description.
        StandInDevice.install();
        // Storing the flag as false makes MainActivity skip the intro and show its own rows.
        app.getSharedPreferences("app_data", Context.MODE_PRIVATE).edit().putBoolean("first", false).commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppStart.settle();
        List<String> shown = ScreenText.of(main);
        assertTrue(shown.toString(), shown.contains("已就绪"));
        assertTrue(shown.toString(), shown.contains(app.getString(R.string.status_description_icebox_mode)));

        // The refresh row re-reads the engine's status.
        shadowOf(app).denyPermissions("com.mirotra.icebox.SDK");
        assertTrue(ScreenText.tap(main.getWindow().getDecorView(), "刷新主页状态"));
        AppStart.settle();
        shown = ScreenText.of(main);
        assertTrue(shown.toString(), shown.contains("需要授权"));
        assertTrue(shown.toString(), shown.contains(app.getString(R.string.status_need_permission)));

        // A LinkedHashMap keeps the rows in this order, so the taps run top to bottom.
        Map<String, Class<?>> rows = new LinkedHashMap<>();
        rows.put("桥接与自动化", EnhanceModeActivity.class);
        rows.put("规则配置", RuleConfigActivity.class);
        rows.put("权限与解冻服务", PermissionActivity.class);
        rows.put("关于", AboutActivity.class);
        for (Map.Entry<String, Class<?>> row : rows.entrySet()) {
            // tap reports whether a view with that text was found; a row label that is not shown
            // fails here, with the label as the message.
            assertTrue(row.getKey(), ScreenText.tap(main.getWindow().getDecorView(), row.getKey()));
            AppStart.settle();
            // Each call consumes one recorded start, so every row is matched against the intent
            // its own tap started.
            Intent started = shadowOf(main).getNextStartedActivity();
            assertEquals(row.getKey(), row.getValue().getName(), started.getComponent().getClassName());
        }
    }
}
