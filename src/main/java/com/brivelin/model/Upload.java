/*
 * Pairs an Item with a sourceItemId for one upload.
 */
package com.brivelin.model;

public class Upload {
	
	public Item item;
	public String sourceItemId;
}
