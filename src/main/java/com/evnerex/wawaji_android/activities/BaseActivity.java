/*
 * Registers each activity that extends it with the application object through addActivity, called
 * right after the framework's own onCreate.
 */
package com.evnerex.wawaji_android.activities;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;

import com.evnerex.wawaji_android.BaseApplication;

public class BaseActivity extends AppCompatActivity {
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((BaseApplication)getApplication()).addActivity(this);
    }
}
