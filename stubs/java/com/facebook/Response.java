/*
 * Stand-in for the Facebook Android SDK 3 (outside library): com.facebook.Response. The callers
 * read nothing from it.
 */
package com.facebook;

/**
 * Empty, while the SDK's Response has getGraphObject and getError.
 */
public class Response {
}
