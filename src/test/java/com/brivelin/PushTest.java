/*
 * Drives one push alert through the app. A broadcast with the GCM receive action and the app's
 * category must reach a receiver that starts GCMIntentService. The test then runs that service
 * itself with the recorded intent and waits for it to start an activity. Finally it checks that
 * the activity is AlertWebViewActivity and that its WebView loads the URL taken from the message's
 * data.
 */
package com.brivelin;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.brivelin.gcm.GCMIntentService;
import com.brivelin.ui.AlertWebViewActivity;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A push alert, from the GCM receiver the manifest declares to the page it opens.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

	@Test
	public void aPushAlertOpensThePageItCarries() throws Exception {
		final Application app = RuntimeEnvironment.getApplication();
		String url = "http://127.0.0.1:1/alerts/7";
		// The message extra is the JSON envelope the service parses; only data.url is checked
		// afterwards.
		app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory("com.brivelin")
				.putExtra("message", "{\"version\":\"1\",\"status\":200,\"msg\":\"OK\",\"data\":{\"url\":\"" + url + "\"}}"));
		// Idling the main looper delivers the broadcast, so the receiver's service start is
		// recorded before the next line reads it.
		shadowOf(Looper.getMainLooper()).idle();

		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(GCMIntentService.class.getName(), started.getComponent().getClassName());
		// Robolectric does not run started services by itself, so the service is created here and
		// handed the recorded intent, with flags 0 and start id 1.
		Robolectric.buildService(GCMIntentService.class, started).create().startCommand(0, 1);
		// The test waits through TestSupport.await instead of checking at once, so the activity
		// start need not happen within startCommand.
		TestSupport.await("the alert page", new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(app).peekNextStartedActivity() != null;
			}
		});

		Intent alert = shadowOf(app).getNextStartedActivity();
		assertEquals(AlertWebViewActivity.class.getName(), alert.getComponent().getClassName());
		AlertWebViewActivity page = Robolectric.buildActivity(AlertWebViewActivity.class, alert).setup().get();
		// The WebView is taken as the first child of the content view, so the activity must set it
		// as its whole content.
		WebView web = (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(url, shadowOf(web).getLastLoadedUrl());
	}
}
