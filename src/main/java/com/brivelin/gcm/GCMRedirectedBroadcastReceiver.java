package com.brivelin.gcm;

import android.content.Context;

import com.google.android.gcm.GCMBroadcastReceiver;

/**
 * Points GCM delivery at GCMIntentService in this subpackage instead of the default class name.
 */
public class GCMRedirectedBroadcastReceiver extends GCMBroadcastReceiver {
    /**
     * Gets the class name of the intent service that will handle GCM messages.
     */
    @Override
    protected String getGCMIntentServiceClassName(Context context) {
        return GCMIntentService.class.getCanonicalName();
    }
}
