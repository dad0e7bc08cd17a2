/*
 * Two string fields that Gson fills by their JSON key names.
 */
package com.brivelin.model;

/**
 * Gson-mapped camera tags of an item; a missing key leaves its field null.
 */
public class MetaTags {
	
	public String make;
	public String model;
	
}
