package com.brivelin.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.brivelin.base.BriveLinApplication;
import com.brivelin.service.SyncStorageService;

/**
 * The repeating alarm that sends SyncStorageService ACTION_RETRY while failed uploads wait.
 */
public class Alarms {

	private static final long RETRY_INTERVAL = AlarmManager.INTERVAL_HOUR;

	/**
	 * Registers the alarm only if it is not registered yet, so its schedule is not moved.
	 */
	public static void maybeRegisterRetryFailedAlarm() {
		Context context = BriveLinApplication.getInstance();
		if (getRetryIntent(context, PendingIntent.FLAG_NO_CREATE) == null) {
			AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + RETRY_INTERVAL,
					RETRY_INTERVAL, getRetryIntent(context, 0));
		}
	}

	public static void unregisterRetryFailedAlarm() {
		Context context = BriveLinApplication.getInstance();
		PendingIntent retryIntent = getRetryIntent(context, PendingIntent.FLAG_NO_CREATE);
		if (retryIntent != null) {
			AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			alarmManager.cancel(retryIntent);
			// Cancelled too, so FLAG_NO_CREATE finds no alarm afterwards.
			retryIntent.cancel();
		}
	}

	/**
	 * With FLAG_NO_CREATE it returns null when the alarm is not registered.
	 */
	private static PendingIntent getRetryIntent(Context context, int flags) {
		Intent intent = new Intent(context, SyncStorageService.class);
		intent.setAction(SyncStorageService.ACTION_RETRY);
		return PendingIntent.getService(context, 0, intent, flags | PendingIntent.FLAG_IMMUTABLE);
	}
}
