/*
 * Sends each API call to the server without blocking the caller. Every public method builds its
 * path and form parameters and passes them to send. send reads the base URL and the bearer token
 * on the caller's thread, then runs a SyncHttpClient request on the shared executor. It posts the
 * result back to the main looper. A shared counter, calls, ties each request to the session it was
 * sent in, and reset starts a new session.
 */
package com.brivelin.network;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.reflect.TypeToken;
import com.brivelin.base.BriveLinCentral;
import com.brivelin.model.Skeleton;
import com.brivelin.model.Source;
import com.brivelin.network.http.RequestParams;
import com.brivelin.network.http.StatusResponseHandler;
import com.brivelin.network.http.SyncHttpClient;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.HttpEntity;

/**
 * Asynchronous client of the API. Each call runs its request on a worker thread and hands the
 * answer to its StatusResponseHandler on the main thread. The API address is the setting
 * "api_base_url" (runs point it at a local server), by default the product's API; the bearer
 * token is the one of the stored user.
 */
public class BriveLinRestClient {

	private static final String BASE_URL = "https://api.app-site.example/";

	/**
	 * A cached pool starts threads as needed, so requests run side by side and their answers can
	 * arrive in any order. reset replaces this pool.
	 */
	private static ExecutorService executor = Executors.newCachedThreadPool();

	/**
	 * Raised by reset, so answers to requests sent before it are dropped.
	 */
	private static volatile int calls = 0;

	/**
	 * Plain concatenation, so the base must end with "/". Example: a base ending in "/" plus
	 * "users/5/labels".
	 */
	public static String getAbsoluteUrl(String relativeUrl) {
		return BriveLinCentral.getString("api_base_url", BASE_URL) + relativeUrl;
	}

	/**
	 * Signs in with e-mail and password; the answer is the Skeleton with a new access token.
	 */
	public static void auth(Context context, String email, String password, StatusResponseHandler responseHandler) {
		// The sign-in and sign-up calls start from device, so clientId and deviceName come first
		// in the form body.
		RequestParams params = device(context);
		params.put("email", email);
		params.put("password", password);
		send("POST", "auth", params, null, responseHandler);
	}

	/**
	 * Signs in with a service account (provider and its user id); the answer is the Skeleton.
	 */
	public static void login(Context context, String serviceName, String serviceUserId, String accessToken, String vanityName,
			String fullName, StatusResponseHandler responseHandler) {
		RequestParams params = device(context);
		params.put("serviceName", serviceName);
		params.put("serviceUserId", serviceUserId);
		params.put("accessToken", accessToken);
		params.put("vanityName", vanityName);
		params.put("fullName", fullName);
		send("POST", "auth/service", params, null, responseHandler);
	}

	public static void signup(Context context, String email, String password, String firstName, String lastName,
			StatusResponseHandler responseHandler) {
		RequestParams params = device(context);
		params.put("email", email);
		params.put("password", password);
		params.put("firstName", firstName);
		params.put("lastName", lastName);
		send("POST", "users", params, null, responseHandler);
	}

	public static void resetPassword(String email, StatusResponseHandler responseHandler) {
		RequestParams params = new RequestParams();
		params.put("email", email);
		send("POST", "password/reset", params, null, responseHandler);
	}

	/**
	 * Links a service account to the user; the answer is the User.
	 */
	public static void addService(String serviceName, String serviceUserId, String accessToken, String vanityName,
			String fullName, String applicationId, StatusResponseHandler responseHandler) {
		RequestParams params = new RequestParams();
		params.put("serviceName", serviceName);
		params.put("serviceUserId", serviceUserId);
		params.put("accessToken", accessToken);
		params.put("vanityName", vanityName);
		params.put("fullName", fullName);
		params.put("applicationId", applicationId);
		send("POST", user("services"), params, null, responseHandler);
	}

	public static void deleteService(long serviceId, StatusResponseHandler responseHandler) {
		// With neither params nor entity, send passes a null body, so the DELETE goes out with no
		// body and no Content-Type.
		send("DELETE", user("services/" + serviceId), null, null, responseHandler);
	}

	/**
	 * Has the API bring the user's sources in line with the linked services and stores them.
	 */
	public static void refreshSources() {
		// An empty RequestParams gives an empty, non-null form body, so this POST is still sent
		// with a form Content-Type.
		send("POST", user("sources/refresh"), new RequestParams(), null, new StatusResponseHandler() {

			@Override
			public void onSuccess(JsonElement data) {
				// Only the sources of the stored Skeleton are replaced; the whole Skeleton is then
				// stored again.
				Skeleton skeleton = BriveLinCentral.getInstance().getData();
				// The TypeToken carries the generic List<Source> type, which a plain class literal
				// cannot carry because of erasure.
				skeleton.sources = new Gson().fromJson(data, new TypeToken<List<Source>>() {}.getType());
				BriveLinCentral.getInstance().setData(skeleton);
			}

			@Override
			public void onFailure(Throwable error) {
				// A failed refresh leaves the stored sources as they were; the error is only
				// printed.
				error.printStackTrace();
			}
		});
	}

	/**
	 * On logout: requests not yet sent are dropped, and no handler hears of an earlier request.
	 */
	public static void reset() {
		// The counter goes up before the pool is swapped, so answers already posted to the main
		// looper see the new value and are dropped.
		calls++;
		executor.shutdownNow();
		// A pool that has been shut down rejects new tasks, so later calls to send need this fresh
		// one.
		executor = Executors.newCachedThreadPool();
	}

	public static void addLabel(String label, StatusResponseHandler responseHandler) {
		RequestParams params = new RequestParams();
		params.put("label", label);
		send("POST", user("labels"), params, null, responseHandler);
	}

	/**
	 * Adds the labels to the item; the answer is the Item with all its labels.
	 */
	public static void addLabelToItem(List<Long> labels, long itemId, StatusResponseHandler responseHandler) {
		RequestParams params = new RequestParams();
		// The ids go in a single parameter as a comma list, for example "3,7,12".
		params.put("labels", join(labels));
		send("POST", user("images/" + itemId + "/labels"), params, null, responseHandler);
	}

	public static void getItemMetatags(long itemId, StatusResponseHandler responseHandler) {
		send("GET", user("images/" + itemId + "/metatags"), null, null, responseHandler);
	}

	/**
	 * Shares the items by the given way ("email") with the address.
	 */
	public static void shareItems(String type, List<Long> items, String to, StatusResponseHandler responseHandler) {
		RequestParams params = new RequestParams();
		params.put("type", type);
		params.put("items", join(items));
		params.put("to", to);
		send("POST", user("share"), params, null, responseHandler);
	}

	/**
	 * Posts the metadata of new items ({"uploads": [Upload]}); the answer is the Upload list with
	 * the server's items.
	 */
	public static void postItemMeta(HttpEntity entity, StatusResponseHandler responseHandler) {
		send("POST", user("images"), null, entity, responseHandler);
	}

	private static String user(String path) {
		// Reads the stored user's id on every call, so each path follows the user signed in at
		// that moment. Example: userId 5 and "labels" give "users/5/labels".
		return "users/" + BriveLinCentral.getInstance().getData().user.userId + "/" + path;
	}

	/**
	 * The device a sign-in comes from; its photos get their own source.
	 */
	private static RequestParams device(Context context) {
		RequestParams params = new RequestParams();
		params.put("clientId", BriveLinCentral.getUID(context));
		params.put("deviceName", BriveLinCentral.getModel());
		return params;
	}

	/**
	 * An empty list gives an empty string. The comma goes before every id but the first.
	 */
	private static String join(List<Long> ids) {
		StringBuilder s = new StringBuilder();
		for (Long id : ids) {
			if (s.length() > 0) s.append(',');
			s.append(id);
		}
		return s.toString();
	}

	/**
	 * The body is the entity when there is one, else the params as a form.
	 */
	private static void send(final String method, String relativeUrl, final RequestParams params, final HttpEntity entity,
			final StatusResponseHandler responseHandler) {
		// Saves the session number at send time; the answer is passed on only if no reset has
		// happened since.
		final int call = calls;
		final String url = getAbsoluteUrl(relativeUrl);
		// URL and token are taken now, on the caller's thread, so a later change of user does not
		// alter a request already queued.
		final String token = BriveLinCentral.isEmptyToken() ? null : BriveLinCentral.getInstance().getData().accessToken;

		executor.execute(new Runnable() {

			@Override
			public void run() {
				// A one-element array lets the anonymous client below record its error for the
				// code after request returns.
				final Throwable[] error = new Throwable[1];
				SyncHttpClient client = new SyncHttpClient() {

					@Override
					public String onRequestFailed(Throwable e, String content) {
						error[0] = e;
						return null;
					}
				};
				// The sign-in calls run before a token exists, so they go out without an
				// Authorization header.
				if (token != null) client.addHeader("Authorization", "Bearer " + token);

				JsonElement data = null;
				try {
					if (entity != null) {
						// The entity is written into memory so SyncHttpClient gets a byte array.
						// Its own Content-Type and Content-Encoding are kept, with JSON as the
						// default type.
						ByteArrayOutputStream body = new ByteArrayOutputStream();
						entity.writeTo(body);
						data = client.request(method, url, body.toByteArray(),
								entity.getContentType() != null ? entity.getContentType().getValue() : "application/json",
								entity.getContentEncoding() != null ? entity.getContentEncoding().getValue() : null);
					}
					else {
						// URL-encoded text is plain ASCII, so the platform charset used by
						// getBytes does not change it. Null params mean no body.
						data = client.request(method, url, params != null ? params.toString().getBytes() : null,
								"application/x-www-form-urlencoded", null);
					}
				}
				catch (IOException e) {
					// Only writeTo can throw here; request catches its own failures and reports
					// them through onRequestFailed.
					error[0] = e;
				}

				final JsonElement result = data;
				// Callbacks run on the main thread, so handlers may touch views.
				new Handler(Looper.getMainLooper()).post(new Runnable() {

					@Override
					public void run() {
						if (call != calls) return;
						// A success can carry null when the envelope has no data.
						if (error[0] == null) responseHandler.onSuccess(result);
						else responseHandler.onFailure(error[0]);
					}
				});
			}
		});
	}
}
