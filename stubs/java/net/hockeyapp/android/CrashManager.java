/*
 * Stand-in for the HockeyApp SDK (outside library): net.hockeyapp.android.CrashManager. No crash
 * reports are collected or sent.
 */
package net.hockeyapp.android;

import android.content.Context;

public class CrashManager {

	public static void register(Context context, String appIdentifier) {
	}
}
