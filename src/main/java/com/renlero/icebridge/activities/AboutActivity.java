/*
 * Shows the about page: once the base activity has set up, MiuixSecondaryScreens.installAbout
 * fills this activity; no layout id is supplied.
 */
package com.renlero.icebridge.activities;

import android.os.Bundle;

import com.renlero.icebridge.ui.MiuixSecondaryScreens;

public class AboutActivity extends BaseActivity {
    @Override
    protected int getLayoutId() {
        return 0;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MiuixSecondaryScreens.installAbout(this);
    }
}
