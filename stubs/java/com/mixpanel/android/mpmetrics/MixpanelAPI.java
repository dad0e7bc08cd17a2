/*
 * Stand-in for the Mixpanel Android library (outside library):
 * com.mixpanel.android.mpmetrics.MixpanelAPI. Events are not recorded or sent anywhere.
 */
package com.mixpanel.android.mpmetrics;

import android.content.Context;

import org.json.JSONObject;

public class MixpanelAPI {

	private MixpanelAPI() {
	}

	public static MixpanelAPI getInstance(Context context, String token) {
		// A new instance each call, while the library keeps one per token.
		return new MixpanelAPI();
	}

	public void track(String eventName, JSONObject properties) {
	}

	public void registerSuperProperties(JSONObject superProperties) {
	}

	public void flush() {
	}
}
