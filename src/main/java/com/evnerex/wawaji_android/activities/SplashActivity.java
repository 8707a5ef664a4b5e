/*
 * Opens MainActivity and finishes at once; the static active flag is true from this activity's
 * onCreate until its onDestroy.
 */
package com.evnerex.wawaji_android.activities;

import android.content.Intent;
import android.os.Bundle;

/**
 * The launcher: hands on to MainActivity, which checks the stored token itself, and finishes.
 */
public class SplashActivity extends BaseActivity {
    public static boolean active = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        active = true;
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        active = false;
    }
}
