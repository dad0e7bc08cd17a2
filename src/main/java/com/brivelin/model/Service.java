/*
 * Linked service entry; getService finds it by serviceName, and the profile picture URL uses
 * serviceUserId when valid.
 */
package com.brivelin.model;

public class Service {
	
	public long serviceId;
	public String serviceUserId;
	public String serviceName;
	public String vanityName;
	public String itemType;
	public String applicationId;
	public String fullName;
	public boolean valid;
	
}
