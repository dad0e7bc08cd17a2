package com.brivelin.utils;

import android.content.Context;

import com.mixpanel.android.mpmetrics.MixpanelAPI;

import org.json.JSONObject;

/**
 * Sends the app's analytics events to Mixpanel through one shared MixpanelAPI.
 */
public class MixPanelUtils {

	private static final String MIXPANEL_TOKEN = "YOUR_MIXPANEL_TOKEN";

	private static MixPanelUtils sInstance;

	private final MixpanelAPI mMixpanel;

	private MixPanelUtils(Context context) {
		mMixpanel = MixpanelAPI.getInstance(context, MIXPANEL_TOKEN);
	}

	/**
	 * Built once on the application context, so an activity passed in is not kept.
	 */
	public static synchronized MixPanelUtils getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new MixPanelUtils(context.getApplicationContext());
		}
		return sInstance;
	}

	public void trackMixPanelEvent(String event, JSONObject properties) {
		mMixpanel.track(event, properties);
	}

	/**
	 * The properties are sent with every later event.
	 */
	public void addSuperProperties(JSONObject properties) {
		mMixpanel.registerSuperProperties(properties);
	}

	public void flushAll() {
		mMixpanel.flush();
	}
}
