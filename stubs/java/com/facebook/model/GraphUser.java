/*
 * Stand-in for the Facebook Android SDK 3 (outside library): com.facebook.model.GraphUser, a
 * Graph user read from its map of Graph fields ("id", "name", "first_name", "last_name",
 * "username", "email", ...).
 */
package com.facebook.model;

import java.util.Map;

/**
 * A class here, while the SDK's GraphUser is an interface extending GraphObject.
 */
public class GraphUser {

	private final Map<String, Object> map;

	public GraphUser(Map<String, Object> map) {
		this.map = map;
	}

	public String getId() {
		return getString("id");
	}

	public String getName() {
		return getString("name");
	}

	public String getFirstName() {
		return getString("first_name");
	}

	public String getLastName() {
		return getString("last_name");
	}

	public String getUsername() {
		return getString("username");
	}

	public Map<String, Object> asMap() {
		return map;
	}

	private String getString(String key) {
		Object value = map.get(key);
		return value == null ? null : value.toString();
	}
}
