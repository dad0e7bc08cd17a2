/*
 * Device record; BriveLinCentral matches clientId against the local ANDROID_ID to find deviceId.
 */
package com.brivelin.model;

public class Device {
	
	public String name;
	public long deviceId;
	public String model;
	public String itemType;
	public String clientId;
	public String deviceType;
	public String pushToken;
	public boolean pushEnabled;
	
}
