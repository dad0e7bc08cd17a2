/*
 * Collects form or query parameters in insertion order and renders them URL-encoded. Putting a key
 * again replaces its value in place.
 */
package com.brivelin.network.http;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Request parameters in the order they were put; toString gives them URL-encoded, as a query
 * string for GET or a form body for POST.
 */
public class RequestParams {

	private final Map<String, String> params = new LinkedHashMap<String, String>();

	public void put(String key, String value) {
		params.put(key, value);
	}

	@Override
	public String toString() {
		StringBuilder s = new StringBuilder();
		try {
			for (Map.Entry<String, String> param : params.entrySet()) {
				if (s.length() > 0) s.append('&');
				// URLEncoder turns a space into "+" and "@" into "%40", so put("email", "a b@c")
				// renders as "email=a+b%40c". Pairs are joined with "&".
				s.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=');
				// A null value is sent as an empty one.
				if (param.getValue() != null) s.append(URLEncoder.encode(param.getValue(), "UTF-8"));
			}
		}
		catch (UnsupportedEncodingException e) {
			// Every JVM must support UTF-8, so this branch only turns the checked exception into
			// an unchecked one.
			throw new RuntimeException(e);
		}
		return s.toString();
	}
}
