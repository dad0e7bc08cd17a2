/*
 * Stand-in for the GCM client library (outside library): com.google.android.gcm.GCMRegistrar.
 * No push server is reached: register() asks nobody, and a device counts as registered once a
 * registration intent handled by GCMBaseIntentService has given it an id.
 */
package com.google.android.gcm;

import android.content.Context;

public final class GCMRegistrar {

	static volatile String registrationId;

	private GCMRegistrar() {
	}

	/**
	 * Any device will do for the stand-in.
	 */
	public static void checkDevice(Context context) {
	}

	/**
	 * The manifest is not checked by the stand-in.
	 */
	public static void checkManifest(Context context) {
	}

	public static boolean isRegistered(Context context) {
		return registrationId != null;
	}

	/**
	 * No server is called, so no registration reply follows.
	 */
	public static void register(Context context, String... senderIds) {
	}
}
