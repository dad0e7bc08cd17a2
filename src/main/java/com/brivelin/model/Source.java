/*
 * Source description: numeric ID, type, icon, name and description text.
 */
package com.brivelin.model;

public class Source {

	public long id;
	public String type;
	public String icon;
	public String name;
	public String description;	
	
}
