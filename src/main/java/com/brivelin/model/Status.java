package com.brivelin.model;

import com.google.gson.JsonElement;

/*
 * Convert JSON to Object 
 */
public class Status {	

	public String version;
	public int status;
	
	public String msg;
	/**
	 * Left as raw JSON for callers to convert, as openWebView does.
	 */
	public JsonElement data;
}
