/*
 * Plain field holder for a comment's text, creation time and fromId.
 */
package com.brivelin.model;

public class Comment {
	
	public String content;
	public long created;
	public long fromId;
	
}
