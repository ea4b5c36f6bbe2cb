/*
 * Routes launch on a stored first-run flag: on a first launch it opens the intro and closes
 * itself, otherwise it initializes the bridge and then installs the main screen.
 */
package com.renlero.icebridge.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.renlero.icebridge.R;
import com.renlero.icebridge.ui.MiuixMainScreen;
import com.renlero.icebridge.utils.BridgeUtil;

public class MainActivity extends BaseActivity {
    @Override
    protected int getLayoutId() {
        return R.layout.activity_main;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SharedPreferences sharedPreferences = getSharedPreferences("app_data", MODE_PRIVATE);
        // A missing key defaults to true, so it counts as a first launch; nothing here ever sets
        // the flag to false.
        boolean first = sharedPreferences.getBoolean("first", true);
        if (first) {
            startActivity(new Intent(this, IntroActivity.class));
            finish();
        } else {
            init();
            MiuixMainScreen.install(this);
        }
    }

    private void init() {
        BridgeUtil.init(this);
    }
}
