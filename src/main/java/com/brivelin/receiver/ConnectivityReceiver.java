/*
 * Base receiver for connectivity broadcasts. Every broadcast leads to one query of
 * ConnectivityManager, and subclasses receive three flags through onConnectivityEventReceived.
 */
package com.brivelin.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Reads the active network on each connectivity broadcast and passes on whether it is connected,
 * Wi-Fi and roaming.
 */
public abstract class ConnectivityReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		updateValues(context);
	}

	/**
	 * With no active network all three values are false.
	 */
	protected void updateValues(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = connectivityManager.getActiveNetworkInfo();
		// Each flag is tested on its own: a Wi-Fi network that is not yet connected gives isWifi
		// true and isConnected false.
		boolean isConnected = info != null && info.isConnected();
		boolean isWifi = info != null && info.getType() == ConnectivityManager.TYPE_WIFI;
		boolean isRoaming = info != null && info.isRoaming();
		onConnectivityEventReceived(isConnected, isWifi, isRoaming);
	}

	public abstract void onConnectivityEventReceived(boolean isConnected, boolean isWifi, boolean isRoaming);
}
