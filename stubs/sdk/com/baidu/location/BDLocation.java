/*
 * Stand-in for the Baidu location SDK's location (a device service, not to be had here).
 */
package com.baidu.location;

public class BDLocation {
	private String province;
	private double latitude;
	private double longitude;

	public BDLocation(String province, double latitude, double longitude) {
		this.province = province;
		this.latitude = latitude;
		this.longitude = longitude;
	}

	public String getProvince() {
		return province;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}
}
