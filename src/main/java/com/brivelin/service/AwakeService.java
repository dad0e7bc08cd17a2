/*
 * Base class for services that must keep running while the screen is off. It takes a wake lock
 * when the service is created and releases it when the service is destroyed.
 */
package com.brivelin.service;

import android.app.Service;
import android.content.Context;
import android.os.PowerManager;

/**
 * A Service that keeps the CPU awake with a partial wake lock from onCreate to onDestroy.
 */
public abstract class AwakeService extends Service {

	private PowerManager.WakeLock mWakeLock;

	@Override
	public void onCreate() {
		super.onCreate();
		PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// The tag holds the subclass name, so each service's lock is told apart in wake-lock
		// listings.
		mWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "brivelin:" + getClass().getSimpleName());
		mWakeLock.acquire();
	}

	@Override
	public void onDestroy() {
		// Wake locks are reference-counted by default; this single release matches the single
		// acquire in onCreate.
		mWakeLock.release();
		super.onDestroy();
	}
}
