/*
 * Turns each GCM push into an in-app page: the "message" extra is parsed as a Status envelope and
 * its data is handed to the application, which opens the page. The other callbacks only log,
 * except unregistration, which tells ServerUtilities.
 */
package com.brivelin.gcm;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.gson.Gson;
import com.brivelin.base.BriveLinApplication;
import com.brivelin.model.Status;

/**
 * Handles GCM intents. A push message holds a Status JSON in its "message" extra; its data names
 * the page that openWebView shows.
 */
public class GCMIntentService extends GCMBaseIntentService {

	private static final String TAG = "GCMIntentService";

	public static final String EXTRA_MESSAGE = "message";

	@Override
	protected void onMessage(Context context, Intent intent) {
		// With no "message" extra Gson gets null and returns null, so the guard below also covers
		// a push without the extra.
		Status status = new Gson().fromJson(intent.getStringExtra(EXTRA_MESSAGE), Status.class);
		if (status != null && status.data != null) {
			BriveLinApplication.getInstance().openWebView(status.data);
		}
	}

	@Override
	protected void onRegistered(Context context, String registrationId) {
		// Registration is only logged here; nothing is sent from this method.
		Log.i(TAG, "Device registered: " + registrationId);
	}

	/**
	 * The server stops sending to the old id.
	 */
	@Override
	protected void onUnregistered(Context context, String registrationId) {
		ServerUtilities.unregister(context, registrationId);
	}

	@Override
	protected void onError(Context context, String errorId) {
		Log.e(TAG, "GCM error: " + errorId);
	}
}
