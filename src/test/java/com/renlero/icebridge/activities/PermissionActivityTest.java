/*
 * Exercises the permission page, where status rows come from the IceBox SDK permission and from
 * root checks that run su on a worker thread. Because of that worker thread, every read of the
 * screen goes through waitFor, which settles until the expected text appears. chooseMode opens the
 * work mode row, picks the other mode from the latest dialog, and checks the "work_mode" int in
 * the "settings" preferences. The permission test denies the SDK permission, refreshes, and
 * follows the request through a manual call to onRequestPermissionsResult. It then checks that
 * tapping the root row rechecks in place without starting another activity.
 */
package com.renlero.icebridge.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.view.View;

import com.renlero.icebridge.host.AppStart;
import com.renlero.icebridge.host.ScreenText;
import com.renlero.icebridge.host.StandInDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/** The permission page: permissions and work mode. */
@RunWith(RobolectricTestRunner.class)
public class PermissionActivityTest {
    /**
     * One permission name serves the shadow's deny and grant calls and the expected content of the
     * permission request.
     */
    private static final String SDK = "com.mirotra.icebox.SDK";
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void showsStatusesAndSwitchesWorkMode() throws Exception {
        StandInDevice.install();
        PermissionActivity activity = Robolectric.buildActivity(PermissionActivity.class).setup().get();
        // Waits for the ready text before reading, since the root check may not have finished when
        // setup returns.
        List<String> shown = waitFor(activity, "已授权，可用");
        assertTrue(shown.toString(), shown.contains("IceBox 模式"));
        assertTrue(shown.toString(), shown.containsAll(List.of("IceBox SDK 权限", "已授权", "未检测到激活状态")));
        // Exactly two rows read "已授权": the test expects both the SDK row and one other row
        // granted, not just one.
        assertEquals(2, shown.stream().filter("已授权"::equals).count());

        // Switches to Root and back: Root stores 1 and IceBox mode stores 0.
        chooseMode(activity, "IceBox 模式", "Root 模式", 1);
        chooseMode(activity, "Root 模式", "IceBox 模式", 0);
    }

    @Test
    public void refreshAndPermissionRequests() throws Exception {
        StandInDevice.install();
        PermissionActivity activity = Robolectric.buildActivity(PermissionActivity.class).setup().get();
        waitFor(activity, "已授权，可用");

        // The denial only shows up after the refresh tap makes the page check again.
        shadowOf(app).denyPermissions(SDK);
        assertTrue(ScreenText.tap(activity.getWindow().getDecorView(), "刷新状态"));
        waitFor(activity, "未授权，点击请求 IceBox SDK 权限");

        assertTrue(ScreenText.tap(activity.getWindow().getDecorView(), "未授权，点击请求 IceBox SDK 权限"));
        AppStart.settle();
        // The activity shadow records the last permission request, including its request code.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(List.of(SDK), List.of(request.requestedPermissions));
        shadowOf(app).grantPermissions(SDK);
        // Robolectric does not deliver permission results by itself, so the grant is made in the
        // shadow first and the callback is then called by hand with a matching result.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(waitFor(activity, "已授权，可用").contains("已授权"));

        // Root works through the su stand-in, so asking for it checks again instead of leaving.
        shadowOf(activity).clearNextStartedActivities();
        assertTrue(ScreenText.tap(activity.getWindow().getDecorView(), "Root 权限"));
        waitFor(activity, "已授权，可用");
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    private void chooseMode(PermissionActivity activity, String shown, String chosen, int workMode) throws Exception {
        assertTrue(ScreenText.tap(activity.getWindow().getDecorView(), shown));
        AppStart.settle();
        // The mode choices are in a dialog, so the tap looks in the latest dialog's views, not the
        // activity's.
        assertTrue(ScreenText.tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), chosen));
        AppStart.settle();
        // A default of -1 matches neither mode, so a missing key fails.
        assertEquals(workMode, app.getSharedPreferences("settings", Context.MODE_PRIVATE).getInt("work_mode", -1));
        assertTrue(ScreenText.of(activity).contains(chosen));
    }

    /** Settles until the page shows the text (root checks run su on a worker thread). */
    private static List<String> waitFor(PermissionActivity activity, String text) throws Exception {
        // Polls, settling between checks, until the text is on screen.
        AppStart.settleUntil(() -> ScreenText.of(activity).contains(text));
        return ScreenText.of(activity);
    }
}
