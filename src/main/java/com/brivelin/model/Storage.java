/*
 * Head revision number with used and total space counts.
 */
package com.brivelin.model;

public class Storage {
	
	public long headRevision;
	public long usedSpace;
	public long totalSpace;
	
}
