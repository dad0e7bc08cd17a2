/*
 * Batch of Items with min and max bounds for revision, created, modified and uploaded values, plus
 * Storage.
 */
package com.brivelin.model;

public class Revision {
 
	public long maxModified;
	public long minRevision;
	public Item[] items;
	public long minUploaded;
	public long minModified;
	public long maxUploaded;
	public long maxRevision;
	public long maxCreated;
	public long minCreated;
	public Storage storage;
	
}
