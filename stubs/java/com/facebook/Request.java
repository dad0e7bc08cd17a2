/*
 * Stand-in for the Facebook Android SDK 3 (outside library): com.facebook.Request. The /me
 * request answers with the user who opened the session, without reaching any server.
 */
package com.facebook;

import com.facebook.model.GraphUser;

public class Request {

	private final Session session;
	private final GraphUserCallback callback;

	private Request(Session session, GraphUserCallback callback) {
		this.session = session;
		this.callback = callback;
	}

	public static Request newMeRequest(Session session, GraphUserCallback callback) {
		return new Request(session, callback);
	}

	/**
	 * Each callback runs later on the main thread. A session that is not open gets a null user,
	 * as a failed request would.
	 */
	public static void executeBatchAsync(Request... requests) {
		for (final Request request : requests) {
			Session.runOnMainThread(new Runnable() {
				public void run() {
					GraphUser user = (request.session != null && request.session.isOpened()) ? request.session.getUser() : null;
					// The Response here is always empty, whereas the SDK's Response carries the
					// reply's graph object and any error.
					request.callback.onCompleted(user, new Response());
				}
			});
		}
	}

	public interface GraphUserCallback {
		void onCompleted(GraphUser user, Response response);
	}
}
