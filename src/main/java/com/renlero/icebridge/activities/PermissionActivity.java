/*
 * Shows permission status and re-queries root status in onCreate, on every resume and after each
 * permission request; the status callback redraws the page, and choosing a work mode redraws it
 * directly.
 */
package com.renlero.icebridge.activities;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;

import com.renlero.icebridge.engines.RootCommandRunner;
import com.renlero.icebridge.ui.MiuixSecondaryScreens;
import com.renlero.icebridge.utils.Util;

public class PermissionActivity extends BaseActivity {
    @Override
    protected int getLayoutId() {
        return 0;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        render();
        refreshPermissionStatus();
    }

    @Override
    protected void onResume() {
        super.onResume();
        refreshPermissionStatus();
    }

    private void render() {
        MiuixSecondaryScreens.installPermissionStatus(this);
    }

    public void refreshPermissionStatus() {
        RootCommandRunner.refreshStatus(status -> {
            // The callback may arrive after the user has left, so redrawing is skipped for a
            // finishing or destroyed activity.
            if (!isFinishing() && !isDestroyed()) {
                render();
            }
        });
    }

    public void requestRootPermission() {
        // If root is reported unavailable, the user is sent to the system app-management settings
        // and no re-check is made.
        if (RootCommandRunner.getStatus() == RootCommandRunner.Status.NOT_AVAILABLE) {
            startActivity(new Intent(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS));
            return;
        }
        refreshPermissionStatus();
    }

    public void requestIceBoxPermission() {
        Util.requestPermission(this, list -> refreshPermissionStatus());
    }

    public void selectWorkMode(int workMode) {
        // The mode is saved under "work_mode" in the "settings" preferences, and the page is then
        // redrawn without a new status query.
        getSharedPreferences("settings", MODE_PRIVATE)
                .edit()
                .putInt("work_mode", workMode)
                .apply();
        render();
    }

}
