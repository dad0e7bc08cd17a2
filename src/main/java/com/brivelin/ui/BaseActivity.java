package com.brivelin.ui;

import com.actionbarsherlock.app.SherlockFragmentActivity;

/**
 * Base of the app's screens: an ActionBarSherlock activity that hosts support fragments.
 */
public class BaseActivity extends SherlockFragmentActivity {
}
