/*
 * Like record holding a creation time and a fromId.
 */
package com.brivelin.model;

public class Like {
 
	public long created;
	public long fromId;
	
}
