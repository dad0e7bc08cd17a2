/*
 * Root object that BriveLinCentral stores as one JSON string.
 */
package com.brivelin.model;

import java.util.List;

public class Skeleton {
	public String accessToken;
	public Storage storage;
	public User user;
	public List<Source> sources;
}
