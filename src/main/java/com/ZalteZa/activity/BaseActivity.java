package com.ZalteZa.activity;

import android.app.Activity;

/**
 * The activity every screen of the app's framework extends.
 */
public class BaseActivity extends Activity {
}
