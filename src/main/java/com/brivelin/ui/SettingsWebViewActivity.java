/*
 * Reads the title and the URL from extras keyed by SettingsFragment's constants. The title goes on
 * the action bar and the page loads in a full-screen WebView.
 */
package com.brivelin.ui;

import android.os.Bundle;
import android.webkit.WebView;

/**
 * Shows a settings page (help, privacy, terms) in a WebView, under its title.
 */
public class SettingsWebViewActivity extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setTitle(getIntent().getStringExtra(SettingsFragment.EXTRA_TITLE_NAME));

		WebView mWebView = new WebView(this);
		setContentView(mWebView);
		mWebView.loadUrl(getIntent().getStringExtra(SettingsFragment.EXTRA_URL));
	}
}
