/*
 * First-run screen. It inflates activity_intro through BaseActivity, and its button marks the
 * intro as seen in the private app_data preferences, opens MainActivity and finishes itself so
 * that Back does not return here.
 */
package com.renlero.icebridge.activities;

import android.content.Intent;
import android.os.Bundle;

import com.renlero.icebridge.R;

/**
 * Shown once, on the first launch. Its button stores first=false, which MainActivity checks, and
 * opens the main screen.
 */
public class IntroActivity extends BaseActivity {
    @Override
    protected int getLayoutId() {
        return R.layout.activity_intro;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        findViewById(R.id.button_next).setOnClickListener(v -> {
            getSharedPreferences("app_data", MODE_PRIVATE)
                    .edit()
                    .putBoolean("first", false)
                    .apply();
            // apply updates the in-memory preferences at once and writes to disk later, so the
            // MainActivity started next already reads the new value.
            startActivity(new Intent(this, MainActivity.class));
            finish();
        });
    }
}
