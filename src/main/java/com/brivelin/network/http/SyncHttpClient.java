/*
 * Performs one blocking HTTP exchange per call through HttpURLConnection. request applies the
 * stored headers, writes an optional body and reads the answer from the input or error stream. It
 * then hands the text to StatusResponseHandler.readStatus. get, post and delete are shortcuts to
 * request. Subclasses implement onRequestFailed to learn why a call returned null.
 */
package com.brivelin.network.http;

import com.google.gson.JsonElement;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Blocking API requests, for worker threads. Each returns the data of the answer's Status
 * envelope; on any failure it calls onRequestFailed with the error (see StatusResponseHandler for
 * the exceptions) and the answer's text, if any, and returns null.
 */
public abstract class SyncHttpClient {

	/**
	 * HttpURLConnection timeouts are in milliseconds: 10 s to connect and 30 s between reads.
	 */
	private static final int CONNECT_TIMEOUT = 10000;
	private static final int READ_TIMEOUT = 30000;

	/**
	 * Header order follows the first addHeader call for each name.
	 */
	private final Map<String, String> headers = new LinkedHashMap<String, String>();

	/**
	 * The header is sent with every later request; adding a name again replaces its value.
	 */
	public void addHeader(String name, String value) {
		headers.put(name, value);
	}

	public JsonElement get(String url) {
		return request("GET", url, null, null, null);
	}

	public JsonElement get(String url, RequestParams params) {
		// Params are appended as a query string, for example "url?email=a%40b". Empty params leave
		// a trailing "?".
		return request("GET", url + "?" + params, null, null, null);
	}

	public JsonElement post(String url, RequestParams params) {
		return request("POST", url, params.toString().getBytes(), "application/x-www-form-urlencoded", null);
	}

	public JsonElement delete(String url) {
		return request("DELETE", url, null, null, null);
	}

	/**
	 * request ignores the returned string and always returns null after calling this.
	 */
	public abstract String onRequestFailed(Throwable error, String content);

	/**
	 * Sends the request with the headers added so far and a body when there is one; BriveLinRestClient
	 * sends its requests through here too.
	 */
	public JsonElement request(String method, String url, byte[] body, String contentType, String contentEncoding) {
		// Stays null if the failure comes before the answer is read, so onRequestFailed then gets
		// null content.
		String content = null;
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			try {
				// Method, timeouts and headers must be set before getOutputStream or
				// getResponseCode, which open the connection.
				connection.setRequestMethod(method);
				connection.setConnectTimeout(CONNECT_TIMEOUT);
				connection.setReadTimeout(READ_TIMEOUT);
				for (Map.Entry<String, String> header : headers.entrySet()) {
					connection.setRequestProperty(header.getKey(), header.getValue());
				}
				// Without a body no Content-Type is sent, which is the case for GET and DELETE
				// here.
				if (body != null) {
					connection.setDoOutput(true);
					connection.setRequestProperty("Content-Type", contentType);
					if (contentEncoding != null) connection.setRequestProperty("Content-Encoding", contentEncoding);
					OutputStream out = connection.getOutputStream();
					out.write(body);
					out.close();
				}
				// Error statuses come with an envelope too, on the error stream.
				InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				// getErrorStream can return null when the server sent no body. content is then the
				// empty string, which readStatus rejects.
				if (in != null) {
					byte[] buffer = new byte[8192];
					for (int n; (n = in.read(buffer)) != -1;) {
						bytes.write(buffer, 0, n);
					}
					in.close();
				}
				content = bytes.toString("UTF-8");
			}
			finally {
				// The connection is released even when writing or reading throws.
				connection.disconnect();
			}
			// Parsing happens after the connection is closed. An exception it throws lands in the
			// same catch, together with the text it failed on.
			return StatusResponseHandler.readStatus(content);
		}
		catch (Exception e) {
			onRequestFailed(e, content);
			return null;
		}
	}
}
