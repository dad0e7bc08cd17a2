/*
 * Shows the web page named by the intent's "extra_url" extra in a full-screen WebView.
 */
package com.brivelin.ui;

import android.os.Bundle;
import android.webkit.WebView;

/**
 * Shows the page that a push alert carries, in a WebView.
 */
public class AlertWebViewActivity extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WebView mWebView = new WebView(this);
		setContentView(mWebView);
		mWebView.loadUrl(getIntent().getStringExtra("extra_url"));
	}
}
