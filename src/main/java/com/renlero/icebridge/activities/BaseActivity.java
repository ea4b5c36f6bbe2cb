/*
 * Shared base activity for the app's screens. onCreate asks the subclass for a layout resource
 * through getLayoutId, after super.onCreate has run. Every permission result is passed on to Util,
 * so an IceBox permission request started from any subclass reaches its waiting callbacks.
 */
package com.renlero.icebridge.activities;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.renlero.icebridge.utils.Util;

/**
 * Base of every activity. A non-zero getLayoutId is set as the content view in onCreate; screens
 * built with Compose return 0 and set their content themselves.
 */
public abstract class BaseActivity extends AppCompatActivity {
    protected abstract int getLayoutId();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int layoutId = getLayoutId();
        if (layoutId != 0) {
            setContentView(layoutId);
        }
    }

    /**
     * Forwards permission results to Util, which requests the IceBox permission from any activity.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Runs after the framework's own handling. Util ignores every request code but its own, so
        // a subclass's other requests are left to that subclass.
        Util.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
