/*
 * Plain field holder for one item: content type, size and dimensions, timestamps, revision and
 * owner, plus nested likes, comments, label IDs, a Fingerprint and SourceRef entries.
 */
package com.brivelin.model;

public class Item {
	
	public String contentType;
	public int width;
	public int height;
	public long size;
	public long uploadedSize;
	public String type;
	public long modified;
	public long itemId;
	public long revision;
	public long ownerId;
	public String caption;
	public Like[] likes;
	public Comment[] comments;
	public long[] labels;
	public Fingerprint fingerprint;
	public boolean deleted;
	public SourceRef[] sources;
	public long created;
	public long uploaded;
	public String sourceItemId;
	
}
