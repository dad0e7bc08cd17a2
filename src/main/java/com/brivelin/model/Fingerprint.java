/*
 * Pairs a numeric algorithm code with a string value, used by Item.
 */
package com.brivelin.model;

public class Fingerprint {
	
	public long algorithm;
	public String value;
	
	
}
