/*
 * Stand-in for the GCM client library (outside library): com.google.android.gcm.GCMBroadcastReceiver.
 * Hands each received intent on to the app's GCM intent service.
 */
package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GCMBroadcastReceiver extends BroadcastReceiver {

	@Override
	public final void onReceive(Context context, Intent intent) {
		intent.setClassName(context, getGCMIntentServiceClassName(context));
		// Started without the wake lock the library takes before starting the service.
		context.startService(intent);
	}

	/**
	 * Subclasses name another service; the default is GCMIntentService in the app's package.
	 */
	protected String getGCMIntentServiceClassName(Context context) {
		return context.getPackageName() + ".GCMIntentService";
	}
}
