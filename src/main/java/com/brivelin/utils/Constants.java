package com.brivelin.utils;

/**
 * Values shared across screens.
 */
public class Constants {

	/**
	 * Read permissions asked at every Facebook login: the email prefills sign-up, the photos are a
	 * source.
	 */
	public static final String[] APP_FACEBOOK_PERMISSIONS = { "email", "user_photos" };
}
