/*
 * Stand-in for the Facebook Android SDK 3 (outside library): com.facebook.SessionState.
 */
package com.facebook;

/**
 * Fewer states than the SDK's enum, which also has OPENING and OPENED_TOKEN_UPDATED.
 */
public enum SessionState {
	CREATED,
	OPENED,
	CLOSED_LOGIN_FAILED,
	CLOSED;

	public boolean isOpened() {
		return this == OPENED;
	}
}
