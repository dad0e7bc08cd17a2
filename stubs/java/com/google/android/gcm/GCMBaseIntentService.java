/*
 * Stand-in for the GCM client library (outside library): com.google.android.gcm.GCMBaseIntentService.
 * Dispatches a received message to onMessage and a registration reply to onRegistered,
 * onUnregistered or onError, as its extras say.
 */
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public abstract class GCMBaseIntentService extends IntentService {

	public static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
	public static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";

	protected GCMBaseIntentService() {
		super("GCMIntentService");
	}

	protected abstract void onMessage(Context context, Intent intent);

	protected abstract void onError(Context context, String errorId);

	protected abstract void onRegistered(Context context, String registrationId);

	protected abstract void onUnregistered(Context context, String registrationId);

	@Override
	protected final void onHandleIntent(Intent intent) {
		Context context = getApplicationContext();
		String action = intent.getAction();
		if (ACTION_RECEIVE.equals(action)) {
			onMessage(context, intent);
		} else if (ACTION_REGISTRATION.equals(action)) {
			String error = intent.getStringExtra("error");
			if (error != null) {
				// No backoff retry here on SERVICE_NOT_AVAILABLE, unlike the library.
				onError(context, error);
			} else if (intent.getStringExtra("unregistered") != null) {
				// The old id goes to onUnregistered, so the server can drop it.
				String oldId = GCMRegistrar.registrationId;
				GCMRegistrar.registrationId = null;
				onUnregistered(context, oldId);
			} else {
				// Kept only in a static field, whereas the library saves the id in shared
				// preferences.
				GCMRegistrar.registrationId = intent.getStringExtra("registration_id");
				onRegistered(context, GCMRegistrar.registrationId);
			}
		}
	}
}
