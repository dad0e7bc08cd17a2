/*
 * Application entry point: on start it relaxes the main thread's StrictMode policy, initializes
 * BriveLinCentral, then publishes itself as a static instance. That instance serves two helpers:
 * an alert dialog builder driven by resource IDs, and a launcher that opens a web-view activity
 * from a JSON message. getInstance returns null until onCreate finishes.
 */
package com.brivelin.base;

import android.annotation.TargetApi;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.StrictMode;
import android.view.View;
import android.view.Window;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.brivelin.R;
import com.brivelin.model.ErrorWeb;
import com.brivelin.ui.AlertWebViewActivity;
import com.brivelin.ui.widgets.PFButton;
import com.brivelin.ui.widgets.PFTextView;
import com.brivelin.utils.MixPanelUtils;

public class BriveLinApplication extends Application{
	
	/* ---------- VARIABLES ---------- */
	private static BriveLinApplication sAppInstance;
	
	/* ---------- ONCREATE ---------- */
	
	@Override
	public void onCreate() {
		
		// super.onCreate() runs first, then preferences and the client ID load before anything
		// reads BriveLinCentral.
		super.onCreate();		
		setStrictMode();
		BriveLinCentral.getInstance().init(this);
		// Set last, after init, so getInstance and openWebView callers see a fully initialized
		// central store.
		sAppInstance = this;
	}
	
	/**
	 * Title 0 hides the title view. A null neutralClick installs a listener that only dismisses; a
	 * non-null one replaces it, so that listener must dismiss the dialog itself.
	 */
	public void onCreateDialog(Context context, int title, int body, int neutral, View.OnClickListener neutralClick) {

		final Dialog dialog = new Dialog(context);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		dialog.setContentView(R.layout.dialog_alert);
		dialog.setCancelable(true);
		
		// Logged only when the body is exactly the no-network string resource.
		if(body == R.string.login_alert_no_network) {
			MixPanelUtils.getInstance(this).trackMixPanelEvent("network_error_event", null);
		}

		PFTextView mTitle = (PFTextView) dialog.findViewById(R.id.dialog_title_text);
		if(title != 0)
			mTitle.setText(title);
		else
			mTitle.setVisibility(View.GONE);

		PFTextView mBody = (PFTextView) dialog.findViewById(R.id.dialog_body_text);
		mBody.setText(body);

		View.OnClickListener mNeutralClick = new View.OnClickListener() {
			public void onClick(View v) {
				if (dialog != null)
					dialog.dismiss();
			}
		};
		if(neutralClick != null)
			mNeutralClick = neutralClick;

		PFButton mNeutral = (PFButton) dialog.findViewById(R.id.dialog_button_neutral);
		
		mNeutral.setText(neutral);
		mNeutral.setOnClickListener(mNeutralClick);

		dialog.show();		
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void setStrictMode() {
		
		// Below Gingerbread nothing changes; otherwise the calling thread may touch disk and
		// network without StrictMode complaints.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
		{
	        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
	        								.permitDiskReads()
	        								.permitDiskWrites()
	        								.permitNetwork()
	        								.build());
		}
	}
	
	public void openWebView(JsonElement messagebody) {
			
		ErrorWeb response = new Gson().fromJson(messagebody, ErrorWeb.class);		
		Intent intent = new Intent(sAppInstance, AlertWebViewActivity.class);
		String sURL = response.url;
		
		// Required because the launch uses the application context, not an activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("extra_url", sURL);
		sAppInstance.startActivity(intent);
	}
	
	public static BriveLinApplication getInstance() {
		return sAppInstance;
	}
}
