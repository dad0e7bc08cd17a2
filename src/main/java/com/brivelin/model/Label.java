/*
 * Label ID and name; getIdLabelByName looks IDs up by name ignoring case.
 */
package com.brivelin.model;

public class Label {
	
	public long id;
	public String label;
	
}
