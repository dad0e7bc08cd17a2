package com.brivelin.model;

import java.util.List;

/**
 * BriveLinCentral lookups read these lists directly, so they must be non-null.
 */
public class User {
	
	public List<Device> devices;
	public String firstName;
	public String lastName;
	public String username;
	public long userId;
	public List<Service> services;
	public List<Label> labels;
	public String email;
	
}
