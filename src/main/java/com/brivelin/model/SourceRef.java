/*
 * Pairs a sourceId with a sourceItemId, as listed in Item sources.
 */
package com.brivelin.model;

public class SourceRef {
 
	public long sourceId;
	public String sourceItemId;
	
}
