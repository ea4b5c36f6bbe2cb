/*
 * Shows the bridge settings page: after the base activity's setup,
 * MiuixSecondaryScreens.installBridgeSettings fills this activity; the layout id returned is 0.
 */
package com.renlero.icebridge.activities;

import android.os.Bundle;

import com.renlero.icebridge.ui.MiuixSecondaryScreens;

public class BridgePreferencesActivity extends BaseActivity {
    @Override
    protected int getLayoutId() {
        return 0;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MiuixSecondaryScreens.installBridgeSettings(this);
    }
}
