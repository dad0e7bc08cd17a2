/*
 * Holds one string field that Gson fills by its JSON key.
 */
package com.brivelin.model;

/**
 * Gson-mapped from a push message's data; url is the page the alert opens.
 */
public class ErrorWeb {
	
	public String url;
	
}
