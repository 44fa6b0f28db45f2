package com.talsatra.mytube.activity;

import android.support.v7.app.AppCompatActivity;

/**
 * Base of the app's screens that draw their own title bar (SettingsActivity).
 */
public class BaseActivity extends AppCompatActivity {
}
