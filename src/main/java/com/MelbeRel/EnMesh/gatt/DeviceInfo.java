/*
 * Holds one device's Wi-Fi SSID, password, location, label and enabled flag, read through getters
 * only; no shown code changes a value after construction.
 */
package com.MelbeRel.EnMesh.gatt;

public class DeviceInfo {
	private String ssid;
	private String password;
	private String location;
	private String label;
	private boolean enabled;

	/**
	 * Leaves every string null and enabled false.
	 */
	public DeviceInfo() {
	}

	public DeviceInfo(String ssid, String password, String location, String label, boolean enabled) {
		this.ssid = ssid;
		this.password = password;
		this.location = location;
		this.label = label;
		this.enabled = enabled;
	}

	public String getSsid() {
		return ssid;
	}

	public String getPassword() {
		return password;
	}

	public String getLocation() {
		return location;
	}

	public String getLabel() {
		return label;
	}

	public boolean isEnabled() {
		return enabled;
	}

}
