/*
 * Helpers shared by the Robolectric tests. They start an ApiServer and point the app's API and
 * graph base URLs at it, create accounts through its HTTP API, and wait for background work. await
 * polls a condition while running the main looper, and it gives up with a test failure after 15
 * seconds. The other waits are built on it.
 */
package com.brivelin;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.widget.TextView;

import com.brivelin.base.BriveLinCentral;
import com.brivelin.model.Skeleton;
import com.brivelin.network.BriveLinRestClient;
import com.brivelin.network.http.RequestParams;
import com.brivelin.network.http.SyncHttpClient;
import com.brivelin.stubs.server.ApiServer;
import com.google.gson.Gson;
import com.google.gson.JsonElement;

import java.util.concurrent.Callable;

import org.robolectric.shadows.ShadowDialog;

/**
 * What the tests share: the stand-in API server that the app is pointed at, waiting for the app's
 * background work, and reading the dialog it shows.
 */
public final class TestSupport {

	private TestSupport() {}

	/** Starts the stand-in server on a free port of 127.0.0.1 and points the app's base URL at it. */
	public static ApiServer startServer() throws Exception {
		// Port 0 lets the system pick a free port, which is read back through getBaseUrl.
		ApiServer server = new ApiServer(0);
		server.start();
		BriveLinCentral.putString("api_base_url", server.getBaseUrl());
		BriveLinCentral.putString("graph_base_url", server.getBaseUrl());
		return server;
	}

	/** Signs a new account up on the server, as another device would; returns its Skeleton. */
	public static Skeleton signUp(ApiServer server, String email, String password, String firstName, String lastName) {
		RequestParams params = new RequestParams();
		params.put("email", email);
		params.put("password", password);
		params.put("firstName", firstName);
		params.put("lastName", lastName);
		// The sign-up is sent without a token. Any failed request fails the test through
		// client()'s override.
		return new Gson().fromJson(client(null).post(server.getBaseUrl() + "users", params), Skeleton.class);
	}

	/** Signs an account up and stores it in BriveLinCentral, as a sign-in on this device does. */
	public static Skeleton signIn(ApiServer server, String email) {
		Skeleton skeleton = signUp(server, email, "secret", "Ada", "Lo");
		// Stores the returned Skeleton in BriveLinCentral, and the app itself sends no request for
		// it.
		BriveLinCentral.getInstance().setData(skeleton);
		return skeleton;
	}

	/** A blocking client that fails the test on an error; with a token when one is given. */
	public static SyncHttpClient client(String token) {
		SyncHttpClient client = new SyncHttpClient() {
			@Override
			public String onRequestFailed(Throwable error, String content) {
				// Turns a failed request into an AssertionError on the calling thread.
				throw new AssertionError("request failed: " + content, error);
			}
		};
		if (token != null)
			client.addHeader("Authorization", "Bearer " + token);
		return client;
	}

	/** Runs the main looper until the condition holds, while background work goes on. */
	public static void await(String what, Callable<Boolean> condition) throws Exception {
		// The deadline is in wall time, so background threads get real time to work, and the 10 ms
		// sleep between rounds gives them the CPU.
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			// Boolean.TRUE.equals treats a null answer as not yet.
			if (Boolean.TRUE.equals(condition.call()))
				return;
			if (System.currentTimeMillis() > end)
				fail("timed out waiting for " + what);
			Thread.sleep(10);
		}
	}

	/** Waits until the app's requests are answered and their answers handled on the main thread. */
	public static void awaitAnswers() throws Exception {
		await("the answers", new Callable<Boolean>() {
			public Boolean call() {
				// Requests count as in flight while any thread's stack holds a frame of a class
				// whose name starts with BriveLinRestClient's.
				for (StackTraceElement[] stack : Thread.getAllStackTraces().values())
					for (StackTraceElement frame : stack)
						if (frame.getClassName().startsWith(BriveLinRestClient.class.getName()))
							return false;
				return true;
			}
		});
		// A final idle runs the callbacks that the finished requests posted to the main thread.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The message of the latest dialog that BriveLinApplication.onCreateDialog showed, or null. */
	public static String dialogBody() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Null when there is no dialog, when it is hidden, or when it lacks the body view.
		if (dialog == null || !dialog.isShowing() || dialog.findViewById(R.id.dialog_body_text) == null)
			return null;
		return ((TextView) dialog.findViewById(R.id.dialog_body_text)).getText().toString();
	}

	/** Waits for the dialog whose message is the given string resource. */
	public static void awaitDialog(final android.content.Context context, final int body) throws Exception {
		await("dialog " + context.getString(body), new Callable<Boolean>() {
			public Boolean call() {
				return context.getString(body).equals(dialogBody());
			}
		});
	}
}
