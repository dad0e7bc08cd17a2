/*
 * Holds a package-private static unregister hook taking a context and registration ID.
 */
package com.brivelin.gcm;

import android.content.Context;

public final class ServerUtilities {
	static void unregister(final Context context, final String registrationId) {
	}
}
