/*
 * Converts the text of an API answer into either its data or a typed exception. It also declares
 * the two callbacks that BriveLinRestClient invokes on the main thread with that outcome.
 * readStatus is package-private, and SyncHttpClient calls it after each request.
 */
package com.brivelin.network.http;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.brivelin.model.Status;

/**
 * Callback of an API request. Every answer of the API is a Status envelope {version, status, msg,
 * data}; the HTTP response code repeats the status. The status codes:
 *
 * 200 STATUS_OK                   success, data holds the result
 * 460 STATUS_USER_NO_MATCH        e-mail and password do not match   - UserNoMatchException
 * 461 STATUS_UNKNOWN_USER         no user with that e-mail or service account - UnkwonUserException
 * 462 STATUS_ALREADY_USER         the e-mail is already signed up     - AlreadyUserException
 * 463 STATUS_STORAGE_VIOLATION    the service account belongs to another user - StorageViolationException
 * 464 STATUS_LABEL_ALREADY_EXISTS the user already has that label     - LabelAlreadyExistsException
 *
 * Any other status (400 bad request, 401 not signed in, 404 not found, ...), an answer that is no
 * envelope and a failed connection reach onFailure as a plain Exception.
 */
public abstract class StatusResponseHandler {

	/**
	 * These values are compared with the envelope's status field, not with the HTTP code.
	 */
	public static final int STATUS_OK = 200;
	public static final int STATUS_USER_NO_MATCH = 460;
	public static final int STATUS_UNKNOWN_USER = 461;
	public static final int STATUS_ALREADY_USER = 462;
	public static final int STATUS_STORAGE_VIOLATION = 463;
	public static final int STATUS_LABEL_ALREADY_EXISTS = 464;

	public abstract void onSuccess(JsonElement data);

	public abstract void onFailure(Throwable error);

	/**
	 * Returns the data of a success envelope, or throws the exception its status stands for.
	 */
	static JsonElement readStatus(String content) throws Exception {
		Status status = new Gson().fromJson(content, Status.class);
		// Gson gives null when the content holds no JSON value, such as an empty error body.
		if (status == null) {
			throw new Exception("Empty answer");
		}
		// Example: status 464 with msg "exists" throws LabelAlreadyExistsException("exists").
		// Status 500 with msg "oops" throws Exception("500 oops").
		switch (status.status) {
			case STATUS_OK:
				return status.data;
			case STATUS_USER_NO_MATCH:
				throw new UserNoMatchException(status.msg);
			case STATUS_UNKNOWN_USER:
				throw new UnkwonUserException(status.msg);
			case STATUS_ALREADY_USER:
				throw new AlreadyUserException(status.msg);
			case STATUS_STORAGE_VIOLATION:
				throw new StorageViolationException(status.msg);
			case STATUS_LABEL_ALREADY_EXISTS:
				throw new LabelAlreadyExistsException(status.msg);
			default:
				throw new Exception(status.status + " " + status.msg);
		}
	}

	/**
	 * Each exception only carries the server's msg. Separate types let a handler tell the cases
	 * apart with instanceof on the error it receives.
	 */
	public static class UserNoMatchException extends Exception {
		public UserNoMatchException(String msg) {
			super(msg);
		}
	}

	public static class UnkwonUserException extends Exception {
		public UnkwonUserException(String msg) {
			super(msg);
		}
	}

	public static class AlreadyUserException extends Exception {
		public AlreadyUserException(String msg) {
			super(msg);
		}
	}

	public static class StorageViolationException extends Exception {
		public StorageViolationException(String msg) {
			super(msg);
		}
	}

	public static class LabelAlreadyExistsException extends Exception {
		public LabelAlreadyExistsException(String msg) {
			super(msg);
		}
	}
}
