/*
 * Stand-in for the Facebook Android SDK 3 (outside library): com.facebook.Session. No sign-in
 * service is reached. An open ends as cancelled unless a test has set a signed-in user with
 * setSignedInUser; then the session opens with a token made from that user's id.
 */
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;

import com.facebook.model.GraphUser;

import java.util.List;

public class Session {

	private static Session activeSession;
	private static GraphUser signedInUser;

	private final String applicationId;
	private SessionState state = SessionState.CREATED;
	private String accessToken;
	private GraphUser user;

	private Session(String applicationId) {
		this.applicationId = applicationId;
	}

	/**
	 * Test hook: the Facebook user who signs in at the next open. Null (the default) makes every
	 * open end as cancelled by the user.
	 */
	public static void setSignedInUser(GraphUser user) {
		signedInUser = user;
	}

	public static Session getActiveSession() {
		return activeSession;
	}

	public static void setActiveSession(Session session) {
		activeSession = session;
	}

	public final String getApplicationId() {
		return applicationId;
	}

	public final String getAccessToken() {
		return accessToken;
	}

	public final SessionState getState() {
		return state;
	}

	public final boolean isOpened() {
		return state.isOpened();
	}

	final GraphUser getUser() {
		return user;
	}

	/**
	 * Opens with the signed-in user, or closes as cancelled when there is none. The callback runs
	 * later on the main thread, as after the real login screen.
	 */
	public final void openForRead(final OpenRequest request) {
		runOnMainThread(new Runnable() {
			public void run() {
				if (signedInUser != null) {
					user = signedInUser;
					accessToken = "fb-token-" + user.getId();
					state = SessionState.OPENED;
				} else {
					state = SessionState.CLOSED_LOGIN_FAILED;
				}
				request.callback.call(Session.this, state, null);
			}
		});
	}

	/**
	 * Unlike the SDK, no status callback hears of the close and no cached token is cleared.
	 */
	public final void closeAndClearTokenInformation() {
		user = null;
		accessToken = null;
		state = SessionState.CLOSED;
	}

	/**
	 * No login screen is ever started, so no result belongs to this session.
	 */
	public final boolean onActivityResult(Activity currentActivity, int requestCode, int resultCode, Intent data) {
		return false;
	}

	static void runOnMainThread(Runnable runnable) {
		new Handler(Looper.getMainLooper()).post(runnable);
	}

	public interface StatusCallback {
		public void call(Session session, SessionState state, Exception exception);
	}

	public static final class Builder {

		private String applicationId;

		/**
		 * The context is ignored, while the SDK's builder reads the application id from the app's
		 * manifest metadata when none is set.
		 */
		public Builder(Context context) {
		}

		public Builder setApplicationId(String applicationId) {
			this.applicationId = applicationId;
			return this;
		}

		public Session build() {
			return new Session(applicationId);
		}
	}

	public static class OpenRequest {

		private StatusCallback callback;

		/**
		 * The SDK keeps the activity or fragment to start its login screen from; here both are
		 * ignored.
		 */
		public OpenRequest(Activity activity) {
		}

		public OpenRequest(Fragment fragment) {
		}

		public final OpenRequest setCallback(StatusCallback statusCallback) {
			this.callback = statusCallback;
			return this;
		}

		/**
		 * Nobody is asked for permissions here, so they are not kept.
		 */
		public final OpenRequest setPermissions(List<String> permissions) {
			return this;
		}
	}
}
